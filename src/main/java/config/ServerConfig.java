package config;

/**
 * The guide server's address: one setting that the API, image and audio URLs all read. While it
 * is unset, each URL keeps the host the code names for it.
 */
public class ServerConfig {

    /**
     * Null means the named hosts apply; static, so it lasts for the whole process only.
     */
    private static String server;

    /**
     * Points the app at another server, for example "http://127.0.0.1:8089"; null restores the
     * named hosts.
     */
    public static void setServer(String address) {
        server = address;
    }

    public static String getServer(String namedHost) {
        // Paths are appended with a leading "/", so an address set here should have no trailing
        // slash.
        return server != null ? server : namedHost;
    }

    /**
     * The URL a place's QR code holds, without its "?id=" part.
     */
    public static String getCodeUrl() {
        return getServer("https://guides-api.example") + "/admin/qr";
    }
}
