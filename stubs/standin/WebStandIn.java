package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the web servers the app reaches over the internet: the internet check pages, the
 * online manual and FAQ PDFs, the app-list server with its images, and the news site. One HTTP
 * server on 127.0.0.1:80, told apart by the Host header; the host names reach it through the
 * JVM's hosts file (stubs/hosts, system property jdk.net.hosts.file). Another host is added with
 * {@link #addHost}. Its files live in stubs/web/.
 */
public class WebStandIn {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static final Path FILES = Paths.get("stubs", "web");
    private static HttpServer server;

    /**
     * Starts the server once per JVM with the hosts below; later calls do nothing. Each test
     * sandbox loads this class anew, so a system property marks the server as started.
     */
    public static synchronized void start() {
        if (server != null || System.getProperty("web.standin.started") != null) return;
        HttpHandler check = x -> send(x, 200, "text/html", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
        addHost("gateway.example", check);
        addHost("gwapp.vendor.example", check);
        addHost("manuals.example", x -> sendPdf(x, "/manual/man_a01_", Map.of("enu", "Online manual", "jpn",
                "Online manual (Japanese)", "fra", "Online manual (French)", "esp", "Online manual (Spanish)")));
        addHost("www.vendor.example", x -> sendPdf(x, "/en/support/imsg/digicamera/info/",
                Map.of("distributors_list_local", "List of distributors")));
        addHost("applist.example", WebStandIn::appList);
        addHost("news.example", x -> sendFile(x, "news"));
        FirmwareServer.register();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", x -> {
            try {
                String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                HttpHandler h = HOSTS.get(host);
                if (System.getProperty("web.standin.offline") != null) {
                    x.close();  // no answer at all, as when the internet is out of reach
                } else if (h == null) {
                    send(x, 404, "text/plain", new byte[0]);
                } else {
                    h.handle(x);
                }
            } catch (Exception e) {
                e.printStackTrace();
                x.close();
            }
        });
        server.start();
        System.setProperty("web.standin.started", "true");
    }

    /** Serves the given host name (which must also be in stubs/hosts) with the handler. */
    public static void addHost(String host, HttpHandler handler) {
        HOSTS.put(host, handler);
    }

    /** While off, every request is dropped unanswered. */
    public static void setOnline(boolean online) {
        if (online) System.clearProperty("web.standin.offline");
        else System.setProperty("web.standin.offline", "true");
    }

    public static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    /** A file under stubs/web/DIR by the request path ("/" is index.html), or 404. */
    static void sendFile(HttpExchange x, String dir) throws IOException {
        String path = x.getRequestURI().getPath();
        Path file = FILES.resolve(dir).resolve((path.equals("/") ? "index.html" : path.substring(1))).normalize();
        if (!file.startsWith(FILES.resolve(dir)) || !Files.isRegularFile(file)) {
            send(x, 404, "text/plain", new byte[0]);
        } else {
            String name = file.getFileName().toString();
            send(x, 200, name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png" : "image/jpeg",
                    Files.readAllBytes(file));
        }
    }

    /** PREFIX + name + ".pdf" for the names given, each a one-page PDF with its title. */
    static void sendPdf(HttpExchange x, String prefix, Map<String, String> titles) throws IOException {
        String path = x.getRequestURI().getPath();
        String name = path.startsWith(prefix) && path.endsWith(".pdf")
                ? path.substring(prefix.length(), path.length() - 4) : null;
        if (name == null || !titles.containsKey(name)) {
            send(x, 404, "text/plain", new byte[0]);
        } else {
            send(x, 200, "application/pdf", pdf(titles.get(name)));
        }
    }

    /** A one-page PDF showing the text. */
    public static byte[] pdf(String text) {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        String content = "BT /F1 24 Tf 72 760 Td (" + text.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        objects[3] = "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The app-list server. POST: the form fields app, category (1 = every category, 0 = the
     * categories of the asking app), os and lang pick rows of stubs/web/applist/catalogue.tsv
     * (the language's rows, or the English ones when it has none); the answer is the JSON list.
     * Every app is free: nothing is bought, so nothing is checked. GET: the images.
     */
    static void appList(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) {
            sendFile(x, "applist");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(FILES.resolve("applist/catalogue.tsv"))) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 13) continue;
            boolean category = "1".equals(form.get("category")) || f[0].equals(form.get("app"));
            if (category && f[2].equals(form.get("os"))) rows.add(f);
        }
        String asked = form.getOrDefault("lang", "en");
        String lang = rows.stream().anyMatch(f -> f[3].equals(asked)) ? asked : "en";
        Map<String, StringBuilder> categories = new LinkedHashMap<>();
        for (String[] f : rows) {
            if (!f[3].equals(lang)) continue;
            StringBuilder apps = categories.computeIfAbsent(f[1], k -> new StringBuilder());
            apps.append(apps.length() == 0 ? "" : ",").append("{\"appname\":").append(quote(f[5]))
                    .append(",\"appid\":").append(quote(f[6])).append(",\"description\":").append(quote(f[7]))
                    .append(",\"release\":").append(quote(f[8])).append(",\"price\":").append(f[9])
                    .append(",\"downloadurl\":").append(quote(f[10]))
                    .append(",\"imageurl\":").append(quote("http://applist.example/" + f[11]))
                    .append(",\"iconurl\":").append(quote("http://applist.example/" + f[12]))
                    .append(",\"sortnum\":").append(f[4]).append('}');
        }
        StringBuilder json = new StringBuilder("{\"category\":[");
        int sortnum = 0;
        for (Map.Entry<String, StringBuilder> c : categories.entrySet()) {
            json.append(sortnum == 0 ? "" : ",").append("{\"categoryname\":").append(quote(c.getKey()))
                    .append(",\"sortnum\":").append(++sortnum).append(",\"application\":[").append(c.getValue()).append("]}");
        }
        send(x, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
