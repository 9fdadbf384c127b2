/*
 * Stand-in for the wallpaper server, which can't be had here. On 127.0.0.1 it serves, at /index.php,
 * the XML list that MainActivity.LoadWallpapersTask reads, built from a folder that holds one
 * sub-folder per category, and the image files themselves ("thumb_" ones too) at /<category>/<file>.
 * Run on its own: java stubs/test/wallpaperserver/WallpaperServer.java <folder> <port>
 */
package wallpaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WallpaperServer {
    /** The paths asked for, in order. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private final Path folder;
    private final HttpServer http;

    public WallpaperServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/index.php";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        Path file = folder.resolve(path.substring(1)).normalize();
        byte[] body;
        if (path.equals("/index.php")) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            body = list().getBytes(StandardCharsets.UTF_8);
        } else if (file.startsWith(folder) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One category element per sub-folder, one wallpaper element per image, indented one per line. */
    private String list() throws IOException {
        String base = address().replace("index.php", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wallpapers>\n");
        for (Path category : sorted(folder, Files::isDirectory)) {
            String name = category.getFileName().toString();
            xml.append("  <category name=\"").append(escape(name)).append("\">\n");
            for (Path image : sorted(category, f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith("thumb_"))) {
                String link = base + encode(name) + "/" + encode(image.getFileName().toString());
                xml.append("    <wallpaper link=\"").append(escape(link)).append("\"/>\n");
            }
            xml.append("  </category>\n");
        }
        return xml.append("</wallpapers>\n").toString();
    }

    private static List<Path> sorted(Path dir, Predicate<Path> filter) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(filter).sorted().collect(Collectors.toList());
        }
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        WallpaperServer server = new WallpaperServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at " + server.address());
    }
}
