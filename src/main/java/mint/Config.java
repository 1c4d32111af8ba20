package mint;

/**
 * Settings given by the host app: the send callback, debug mode and the endpoint URL.
 */
class Config {

	/**
	 * Receives each NetSender response and crashes reported by CrashHandler; may be null.
	 */
	static SendCallback sendCallback;

	/**
	 * Debug mode: info messages are logged and send failures print their stack trace.
	 */
	static boolean debug;

	/**
	 * URL given to EndpointBuilder, kept as given.
	 */
	static String url;

	/**
	 * Static state: the last URL set here applies to every later send.
	 */
	static void setUrl(String url) {
		Config.url = url;
	}
}
