/*
 * Stand-in for the station's web server (apps.radio-station.example, cdn.radio-station.example),
 * for tests and the start command. The surefire argLine points those names at this machine
 * (stubs/station/hosts) and trusts target/station.p12, the certificate that build-res.sh makes.
 * It serves the files in stubs/station by name, a live stream with ICY metadata whose title comes
 * from titles.txt, one a connection in turn, the artist lookup and its images (art.png), and it
 * records every request.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StationServer {
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Path DIR = Path.of("stubs/station");
    private static HttpsServer server;
    private static int streams;

    public static void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "station".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/station.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        InetAddress host = InetAddress.getByName("apps.radio-station.example");
        server = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StationServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        Path file = DIR.resolve(path.substring(path.lastIndexOf('/') + 1));
        byte[] answer;
        if (path.startsWith("/apps/streams/")) {
            List<String> titles = titles();
            exchange.getResponseHeaders().set("icy-metaint", "1024");
            // Each connection gets a fixed-length answer, 1024 zero bytes, one metadata block with
            // the next title from titles.txt, 1024 more zero bytes and an empty block, and then
            // the response ends, whereas a live ICY stream keeps sending audio with a metadata
            // block after every icy-metaint bytes.
            answer = stream(titles.get(streams++ % titles.size()));
        } else if (path.equals("/api")) {
            answer = artist(exchange.getRequestURI().getQuery().replaceFirst("^artist=", "").trim());
        } else if (path.endsWith(".png")) {
            answer = Files.readAllBytes(DIR.resolve("art.png"));
        } else if (path.endsWith(".php")) {
            answer = "OK".getBytes(UTF_8);
        } else if (Files.isRegularFile(file)) {
            answer = Files.readAllBytes(file);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static List<String> titles() throws IOException {
        return Files.readAllLines(DIR.resolve("titles.txt"), UTF_8);
    }

    // 1024 bytes of silence, the title's metadata block, 1024 more bytes and an empty block.
    private static byte[] stream(String title) {
        byte[] meta = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        int blocks = (meta.length + 15) / 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[1024]);
        out.write(blocks);
        out.writeBytes(Arrays.copyOf(meta, blocks * 16));
        out.writeBytes(new byte[1024]);
        out.write(0);
        return out.toByteArray();
    }

    // Three sizes of image for an artist in titles.txt, empty URLs for any other.
    private static byte[] artist(String name) throws IOException {
        boolean known = titles().stream().anyMatch(title -> title.split("-")[0].trim().equalsIgnoreCase(name));
        StringBuilder json = new StringBuilder("{\"artist\":{\"image\":[");
        for (String size : new String[]{"small", "medium", "large"}) {
            String url = "https://cdn.radio-station.example/images/" + URLEncoder.encode(name, UTF_8) + "/" + size + ".png";
            json.append(size.equals("small") ? "" : ",").append("{\"#text\":\"").append(known ? url : "")
                    .append("\",\"size\":\"").append(size).append("\"}");
        }
        return json.append("]}}").toString().getBytes(UTF_8);
    }
}
