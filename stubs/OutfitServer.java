// Stand-in for the outfit server, which can't be had here: a small working replacement that serves
// what HeuteWorker calls from files in a folder, on loopback.
//   java stubs/OutfitServer.java PORT TOKEN FOLDER
// GET /api/heute answers FOLDER/heute.json, GET /bild?p=NAME answers FOLDER/NAME and any other
// GET /PATH answers FOLDER/PATH (404 when missing). Every request needs TOKEN, as the X-Stil-Token
// header or the t parameter (else 401). Files carry an ETag of their bytes; a matching
// If-None-Match gets 304. Each request is printed with its status.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public final class OutfitServer {

    /** Starts the server on PORT (0: any free one) of the loopback address. */
    public static void main(String[] args) throws IOException {
        String token = args[1];
        Path ordner = Path.of(args[2]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", austausch -> {
            try (austausch) {
                antworten(austausch, token, ordner);
            }
        });
        server.start();
        System.out.println("Outfit server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Answers one request and prints it with its status. */
    private static void antworten(HttpExchange austausch, String token, Path ordner) throws IOException {
        byte[] inhalt = null;
        int status = pruefen(austausch, token);
        String pfad = austausch.getRequestURI().getPath();
        if (status == 200) {
            Path datei = switch (pfad) {
                case "/api/heute" -> ordner.resolve("heute.json");
                case "/bild" -> ordner.resolve(parameter(austausch).getOrDefault("p", ""));
                default -> ordner.resolve(pfad.substring(1));
            };
            if (Files.isRegularFile(datei)) {
                inhalt = Files.readAllBytes(datei);
                String etag = "\"" + etag(inhalt) + "\"";
                austausch.getResponseHeaders().set("ETag", etag);
                if (etag.equals(austausch.getRequestHeaders().getFirst("If-None-Match"))) status = 304;
            } else {
                status = 404;
            }
        }
        System.out.println(austausch.getRequestMethod() + " " + austausch.getRequestURI() + " " + status);
        if (status != 200) {
            austausch.sendResponseHeaders(status, -1);
            return;
        }
        austausch.getResponseHeaders().set("Content-Type",
                pfad.equals("/api/heute") ? "application/json; charset=utf-8" : "application/octet-stream");
        austausch.sendResponseHeaders(200, inhalt.length);
        austausch.getResponseBody().write(inhalt);
    }

    /** 200 for a GET that carries the token, as the X-Stil-Token header or the t parameter. */
    private static int pruefen(HttpExchange austausch, String token) {
        if (!"GET".equals(austausch.getRequestMethod())) return 405;
        boolean erlaubt = token.equals(austausch.getRequestHeaders().getFirst("X-Stil-Token"))
                || token.equals(parameter(austausch).get("t"));
        return erlaubt ? 200 : 401;
    }

    private static Map<String, String> parameter(HttpExchange austausch) {
        Map<String, String> parameter = new HashMap<>();
        String abfrage = austausch.getRequestURI().getRawQuery();
        if (abfrage != null) {
            for (String paar : abfrage.split("&")) {
                String[] teile = paar.split("=", 2);
                parameter.put(dekodieren(teile[0]), teile.length > 1 ? dekodieren(teile[1]) : "");
            }
        }
        return parameter;
    }

    private static String dekodieren(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String etag(byte[] inhalt) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(inhalt), 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
