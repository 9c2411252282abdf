/*
 * Stand-in for the catalog server at http://sync.example/calc/catalog/, which can't be had here.
 * The JVM that runs the MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>); it answers by the servlet name at the end of the request's path.
 * Each user (form field usr) has a folder <folder>/<usr>/ with one file a sheet, named as the
 * sheet: the 6-byte version record (short, int version), then the sheet. The password is not
 * checked: sign-in is not rebuilt.
 *
 * Start: java stubs/CatalogServer.java <port> <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class CatalogServer {
    private static final HexFormat HEX = HexFormat.of();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File root = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        System.out.println("Catalog server stand-in on 127.0.0.1:" + port + ", sheets in " + root.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        String reply;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            reply = "OK " + answer(path.substring(path.lastIndexOf('/') + 1), new File(root, form.get("usr")), form);
        } catch (Exception e) {
            reply = "ERROR " + e.getMessage();
        }
        System.out.println(exchange.getRequestURI() + " -> " + (reply.length() > 60 ? reply.substring(0, 60) + "..." : reply));
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String answer(String servlet, File userDir, Map<String, String> form) throws IOException {
        switch (servlet) {
        case "catalogdownload.asp": {
            String[] names = userDir.list();
            if (names == null) names = new String[0];
            Arrays.sort(names);
            ByteArrayOutputStream catalog = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(catalog);
            dos.writeShort(names.length);
            for (String name : names) {
                dos.writeUTF(name);
                dos.writeInt(ByteBuffer.wrap(Files.readAllBytes(new File(userDir, name).toPath())).getInt(2));
            }
            return HEX.formatHex(catalog.toByteArray());
        }
        case "fileupload.asp": {
            byte[] data = HEX.parseHex(form.getOrDefault("data", ""));
            if (data.length < 6) throw new IOException("sheet <" + form.get("sheet") + "> has no version record");
            ByteBuffer sheet = ByteBuffer.wrap(data);
            sheet.putInt(2, ((sheet.getInt(2) >> 16) + 1) << 16);
            userDir.mkdirs();
            Files.write(new File(userDir, form.get("sheet")).toPath(), data);
            return "";
        }
        case "filedownload.asp": {
            File sheet = new File(userDir, form.get("sheet"));
            if (!sheet.isFile()) throw new IOException("no sheet <" + form.get("sheet") + "> on the server");
            return HEX.formatHex(Files.readAllBytes(sheet.toPath()));
        }
        default:
            throw new IOException("unknown servlet " + servlet);
        }
    }
}
