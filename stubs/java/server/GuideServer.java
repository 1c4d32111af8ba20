// Stand-in for the guide server: its HTTP API (/admin/admin/api/<service>, services "qr" and
// "acercade") and its media (/admin/images/{articulos,clientes,categorias,tags}/ and
// /admin/audioguias/). It answers from its own data file, server/guide-data.json, and the request,
// and serves a generated placeholder PNG or WAV for each image or audio file that data names, and a
// one-page PDF for each document link on the server ("http://guide-server/admin/...", answered with
// the address the request came to).
// It listens on the loopback address only. Alone: java server.GuideServer <port>.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class GuideServer {
    private static final String API = "/admin/admin/api/";
    /** JSON keys whose values name a media file, and the folder the app loads each from. */
    private static final Map<String, String> MEDIA_KEYS = Map.of(
            "icono_mapa", "images/clientes", "cat_image", "images/categorias", "cat_image2", "images/categorias",
            "cat_image3", "images/categorias", "icon", "images/tags", "audio", "audioguias");
    private static final String SELF = "http://guide-server";

    private static JsonObject data;
    private static final Set<String> media = new HashSet<>();
    private static byte[] png;
    private static byte[] wav;
    private static byte[] pdf;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("GuideServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free one (see getAddress()). */
    public static synchronized HttpServer start(int port) throws IOException {
        if (data == null) {
            load();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, GuideServer::api);
        server.createContext("/admin/images/", GuideServer::media);
        server.createContext("/admin/audioguias/", GuideServer::media);
        server.createContext("/admin/docs/", GuideServer::media);
        server.start();
        return server;
    }

    private static void load() throws IOException {
        try (Reader in = new InputStreamReader(GuideServer.class.getResourceAsStream("guide-data.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, JsonObject.class);
        }
        JsonObject base = data.getAsJsonObject("articulo_base");
        for (Map.Entry<String, JsonElement> place : data.getAsJsonObject("places").entrySet()) {
            JsonObject answer = place.getValue().getAsJsonObject();
            JsonArray articles = new JsonArray();
            for (JsonElement given : answer.getAsJsonArray("articulos")) {
                JsonObject article = base.deepCopy();
                given.getAsJsonObject().entrySet().forEach(e -> article.add(e.getKey(), e.getValue()));
                articles.add(article);
            }
            answer.add("articulos", articles);
            collectMedia(answer);
            for (JsonElement image : answer.getAsJsonArray("articulos_imagenes")) {
                media.add("images/articulos/" + image.getAsJsonObject().get("id").getAsString());
            }
            for (JsonElement image : answer.getAsJsonArray("info_imagenes")) {
                media.add("images/clientes/" + image.getAsJsonObject().get("id").getAsString());
            }
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D9A));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(0xF2C14E));
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        // Half a second of a 440 Hz tone, 8 kHz mono 16-bit.
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, out);
        wav = out.toByteArray();
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>"};
        StringBuilder doc = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", doc.length()));
            doc.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
        }
        int start = doc.length();
        pdf = doc.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n")
                .toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void collectMedia(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(GuideServer::collectMedia);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                String folder = MEDIA_KEYS.get(e.getKey());
                if (folder != null && e.getValue().isJsonPrimitive() && !e.getValue().getAsString().isEmpty()) {
                    media.add(folder + "/" + e.getValue().getAsString());
                }
                collectMedia(e.getValue());
            }
        } else if (element.isJsonPrimitive() && element.getAsString().startsWith(SELF + "/admin/")) {
            media.add(element.getAsString().substring((SELF + "/admin/").length()));
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        JsonObject places = data.getAsJsonObject("places");
        JsonObject answer;
        if (service.equals("qr")) {
            // The qr parameter is the scanned URL, which ends in ?id=<place code>.
            String qr = params.getOrDefault("qr", "");
            String code = query(qr.contains("?") ? qr.substring(qr.indexOf('?') + 1) : "").get("id");
            if (code == null || !places.has(code)) {
                answer = status(false);
                JsonObject error = new JsonObject();
                error.addProperty("error", "url");
                error.addProperty("msg", "El código no corresponde a ninguna guía.");
                error.addProperty("reason", "-3");
                answer.getAsJsonArray("errors").add(error);
            } else {
                answer = places.getAsJsonObject(code).deepCopy();
                status(true).entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
            }
        } else if (service.equals("acercade")) {
            answer = status(true);
            answer.add("acercade", places.getAsJsonObject(data.get("default").getAsString()).get("acercade"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
        send(exchange, "application/json; charset=utf-8", answer.toString().replace(SELF, self).getBytes(StandardCharsets.UTF_8));
    }

    private static void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/admin/".length());
        if (!media.contains(name)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (name.startsWith("audioguias/")) {
            send(exchange, "audio/wav", wav);
        } else if (name.startsWith("docs/")) {
            send(exchange, "application/pdf", pdf);
        } else {
            send(exchange, "image/png", png);
        }
    }

    private static JsonObject status(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", success);
        answer.add("errors", new JsonArray());
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
