/*
 * Stand-in for the firmware and song servers the app fetches from at fixed URLs
 * (www.trainvendor.example, www.songserver.example), for tests and for starting the app without
 * the real servers. Serves the files under stubs/server/www/<host>/<path>, picked by the request's
 * Host header (port dropped, lower-cased) and path, over HTTP and HTTPS. GET only; 404 when the
 * file is missing; every response has a Content-Length.
 *
 * Run (Java 17 source launch, no build), from the checkout root:
 *     java stubs/server/FileServer.java [httpPort [httpsPort]]
 * Ports default to 80 and 443 (which need root); they can also be set with
 * -Dserver.httpPort=18080 -Dserver.httpsPort=18443 (arguments win). A port of -1 turns that
 * listener off. -Dserver.bind=ADDR sets the address (default 127.0.0.1), -Dserver.root=DIR the
 * folder holding www/ and server.p12 (default: this file's folder), -Dserver.log=true logs requests.
 * Prints one line once listening, then runs until killed.
 *
 * HTTPS uses server.p12 (PKCS12, alias "server", store and key password "changeit"): a self-signed
 * certificate for DNS:www.trainvendor.example, DNS:www.songserver.example, DNS:localhost and
 * IP:127.0.0.1, valid 2020-01-01 to 2119. truststore.p12 (PKCS12, password "changeit") holds only
 * that certificate. Clients resolve the hosts to 127.0.0.1 and trust the certificate with:
 *     -Djdk.net.hosts.file=stubs/server/hosts
 *     -Djavax.net.ssl.trustStore=stubs/server/truststore.p12
 *     -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 * Re-creating the certificate (from stubs/server/):
 *     keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" \
 *       -validity 36500 -dname "CN=www.trainvendor.example, OU=Test stand-in, O=traincontroller stubs" \
 *       -ext "SAN=DNS:www.trainvendor.example,DNS:www.songserver.example,DNS:localhost,IP:127.0.0.1" \
 *       -ext "EKU=serverAuth" -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *     keytool -exportcert -alias server -keystore server.p12 -storepass changeit -rfc -file /tmp/server.pem
 *     keytool -importcert -noprompt -alias server -file /tmp/server.pem -keystore truststore.p12 \
 *       -storetype PKCS12 -storepass changeit
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int httpPort = port(args, 0, "server.httpPort", 80);
        int httpsPort = port(args, 1, "server.httpsPort", 443);
        String bind = System.getProperty("server.bind", "127.0.0.1");
        Path root = root();
        Path www = root.resolve("www").toAbsolutePath().normalize();
        boolean log = Boolean.getBoolean("server.log");

        List<HttpServer> servers = new ArrayList<>();
        List<String> listening = new ArrayList<>();
        if (httpPort >= 0) {
            HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
            servers.add(http);
            listening.add("http " + bind + ":" + http.getAddress().getPort());
        }
        if (httpsPort >= 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(root.resolve("server.p12"))));
            servers.add(https);
            listening.add("https " + bind + ":" + https.getAddress().getPort());
        }
        for (HttpServer server : servers) {
            server.createContext("/", exchange -> handle(exchange, www, log));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servers.forEach(s -> s.stop(0))));
        System.out.println("FileServer listening on " + String.join(", ", listening) + ", serving " + www);
        System.out.flush();
        Thread.currentThread().join(); // until killed
    }

    private static int port(String[] args, int index, String property, int fallback) {
        String value = args.length > index ? args[index] : System.getProperty(property);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    // The folder this source file is in (source launch), else stubs/server under the working folder.
    private static Path root() {
        String set = System.getProperty("server.root");
        if (set != null) return Path.of(set);
        try {
            Path source = Path.of(FileServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(source)) return source.getParent();
        } catch (Exception ignored) {
            // fall through
        }
        return Path.of("stubs", "server");
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange, Path www, boolean log) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
            if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1); // IPv6 literal
            else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            String path = exchange.getRequestURI().getPath();

            int status;
            byte[] body;
            String type = "text/plain; charset=utf-8";
            Path file = host.isEmpty() || host.contains("/") || host.contains("\\") || host.startsWith(".")
                    ? null : www.resolve(host).resolve(path == null ? "" : path.replaceFirst("^/+", "")).normalize();
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "Method Not Allowed\n".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Allow", "GET");
            } else if (file != null && file.startsWith(www.resolve(host)) && Files.isRegularFile(file)) {
                status = 200;
                body = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                type = name.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream";
            } else {
                status = 404;
                body = "Not Found\n".getBytes(StandardCharsets.UTF_8);
            }
            if (log) System.out.println(status + " " + exchange.getRequestMethod() + " " + host + path);
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length sets Content-Length; -1 means no body (Content-Length: 0), 0 would chunk.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
