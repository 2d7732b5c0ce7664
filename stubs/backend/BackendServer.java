// Stand-in for the app's backend server (not available): finds the video address behind a link.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run with {@code java stubs/backend/BackendServer.java <port>}; it listens on 127.0.0.1.
 * GET /video?url=<link> answers 200 {"video": address} or 406 {"msg": reason}. The app reaches it
 * as its HTTP proxy, so absolute request URIs (http://backend.example/video?url=...) work too.
 */
public class BackendServer {
    private static final int MAX_PAGE_BYTES = 4 * 1024 * 1024;
    private static final Pattern VIDEO_ADDRESS =
            Pattern.compile("[^\\s\"'<>()]+\\.(?:mp4|m3u8)(?:[?#][^\\s\"'<>()]*)?(?=[\\s\"'<>()]|$)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("backend stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " app-version=" + exchange.getRequestHeaders().getFirst("app-version")
                + " imei=" + exchange.getRequestHeaders().getFirst("imei"));
        try {
            if (!"GET".equals(exchange.getRequestMethod())
                    || !"/video".equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "msg", "not found");
                return;
            }
            String link = queryParameter(exchange.getRequestURI().getRawQuery(), "url");
            if (link == null || link.isEmpty()) {
                reply(exchange, 406, "msg", "缺少链接");
                return;
            }
            String video;
            try {
                video = findVideo(link);
            } catch (IOException | IllegalArgumentException e) {
                reply(exchange, 406, "msg", "链接拉取失败: " + e.getMessage());
                return;
            }
            if (video == null) {
                reply(exchange, 406, "msg", "该链接中没有找到视频");
            } else {
                reply(exchange, 200, "video", video);
            }
        } finally {
            exchange.close();
        }
    }

    /** The video's address, or null when the link leads to a page without one. */
    static String findVideo(String link) throws IOException {
        URL url = new URL(link);
        for (int redirects = 0; ; redirects++) {
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
                throw new IOException("不支持的链接 " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    if (redirects >= 10) {
                        throw new IOException("too many redirects");
                    }
                    url = new URL(url, location);
                    continue;
                }
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase();
                if (type.startsWith("video/") || type.contains("mpegurl")) {
                    return url.toString();
                }
                String body = readText(connection.getInputStream());
                if (body.startsWith("#EXTM3U")) {
                    return url.toString();
                }
                Matcher m = VIDEO_ADDRESS.matcher(body);
                return m.find() ? new URL(url, m.group().replace("&amp;", "&")).toString() : null;
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String queryParameter(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String key, String value) throws IOException {
        StringBuilder json = new StringBuilder("{\"").append(key).append("\":\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        byte[] body = json.append("\"}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
