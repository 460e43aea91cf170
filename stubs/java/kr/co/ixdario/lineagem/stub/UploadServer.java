package kr.co.ixdario.lineagem.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the photo upload server, which can't be had here (not the real service). A loopback
 * HTTP server taking BossDataStore's multipart POST: it stores the "file" part under dir/KEY/NAME,
 * keeps the other form fields by KEY, and answers 200 with the KEY it made for that upload, or 400
 * when the request holds no file (no "file" part, or an empty one).
 */
public class UploadServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public final File dir;
    public final Map<String, Map<String, String>> fields = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UploadServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        String fileName = null;
        String fileData = "";
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(part);
            if (head < 0 || !m.find() || m.start() > head) continue;
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            if (m.group(3) == null) {
                form.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (m.group(1).equals("file")) {
                fileName = new File(m.group(3)).getName();
                fileData = value;
            }
        }
        if (fileName == null || fileData.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String key = UUID.randomUUID().toString();
        File stored = new File(dir, key + "/" + fileName);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), fileData.getBytes(StandardCharsets.ISO_8859_1));
        form.put("User-Agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        fields.put(key, form);
        byte[] reply = key.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
