/*
 * A small working stand-in for the form server that baseUrl points at, which can't be had: logs in
 * with the credential (login.do?action=login), stores the "files" parts uploaded to fileupload and
 * serves a stored file by its id (updownfile.do?action=downByApp). Everything lives in memory.
 * Run: java stubs/server/cn/renvodor/formserver/FormServer.java 8080
 */
package cn.renvodor.formserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one local HttpServer whose three handlers share two in-memory maps keyed by the same random
 * 32-hex-digit id: names holds file names and files holds the bytes, and store fills both. Login
 * accepts any POST with action=login and a non-empty body, answering a fresh random accessID that
 * neither upload nor download checks. Upload splits a multipart body on its boundary and stores
 * each part named "files" that has a filename. Download serves the bytes for fileId when
 * action=downByApp, and otherwise answers 404.
 */
public class FormServer {
    private final HttpServer server;
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("form server at " + start(Integer.parseInt(args[0])).baseUrl());
    }

    /** Starts on 127.0.0.1 at port (0: any free port). */
    public static FormServer start(int port) throws IOException {
        return new FormServer(port);
    }

    private FormServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/system/mobileapp/jsp/login.do", this::login);
        server.createContext("/fileupload", this::upload);
        server.createContext("/common/updownfile/jsp/updownfile.do", this::download);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a file as an upload does; returns its id. */
    public String store(String fileName, byte[] data) {
        String id = UUID.randomUUID().toString().replace("-", "");
        names.put(id, fileName);
        files.put(id, data);
        return id;
    }

    private void login(HttpExchange ex) throws IOException {
        String credential = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()) || !"login".equals(param(ex, "action")) || credential.isEmpty()) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        String accessId = UUID.randomUUID().toString();
        send(ex, 200, "application/json", ("{\"accessID\":\"" + accessId + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Each multipart part named "files" with a filename is stored; answers [{"id": …}, …]. */
    private void upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder answer = new StringBuilder("[");
        // The body is preceded by "\r\n" so that the first delimiter looks like the others.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(all, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)content-disposition:.*\\bname=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                if (name.find() && name.group(1).equals("files") && file.find()) {
                    String id = store(file.group(1), Arrays.copyOfRange(all, headersEnd + 4, next));
                    answer.append(answer.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\"}");
                }
            }
            at = next;
        }
        send(ex, 200, "application/json", answer.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        String id = String.valueOf(param(ex, "fileId"));
        byte[] data = "downByApp".equals(param(ex, "action")) ? files.get(id) : null;
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition",
                "attachment; filename*=UTF-8''" + URLEncoder.encode(names.get(id), "UTF-8").replace("+", "%20"));
        send(ex, 200, "application/octet-stream", data);
    }

    private static String param(HttpExchange ex, String key) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
