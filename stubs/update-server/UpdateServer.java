/*
 * STAND-IN: a small update server for Zenveto Studio's app updates (StudioUpdateModel / UpdateActivity),
 * not part of the app. It serves, over HTTPS on loopback (127.0.0.1), a release manifest and the APK files
 * it is given; each release's bytes and SHA-256 are computed from its file at start.
 *
 * Run with plain Java 17 (single-file source launch; keytool from the same JDK makes a self-signed key):
 *   java stubs/update-server/UpdateServer.java [--port N] [--package app.zenveto.studio] [--min-sdk 26]
 *        [--dir DIR] APK VERSION BUILD CHANNEL [APK VERSION BUILD CHANNEL ...]
 * It prints
 *   manifest https://127.0.0.1:PORT/releases/zenveto-studio.json
 *   truststore DIR/update-server.p12 changeit
 * Point the app at it with the system property zenveto.update.manifest=<that URL>, and trust its
 * certificate with javax.net.ssl.trustStore=<that file>, javax.net.ssl.trustStorePassword=changeit.
 *
 * Paths: /releases/zenveto-studio.json (the manifest, query ignored), /zenveto-BUILD.apk (the file as it is on
 * disk now: a file changed after start no longer matches the manifest), /releases/latest.json (a 302 redirect
 * to the manifest), anything else 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String PASSWORD = "changeit";
    static final String MANIFEST = "/releases/zenveto-studio.json";

    public static void main(String[] args) throws Exception {
        int port = 0;
        String pkg = "app.zenveto.studio";
        int minSdk = 26;
        File dir = null;
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--package" -> pkg = args[++i];
                case "--min-sdk" -> minSdk = Integer.parseInt(args[++i]);
                case "--dir" -> dir = new File(args[++i]);
                default -> rest.add(args[i]);
            }
        }
        if (rest.isEmpty() || rest.size() % 4 != 0) {
            System.err.println("usage: UpdateServer [--port N] [--package P] [--min-sdk N] [--dir DIR] APK VERSION BUILD CHANNEL ...");
            System.exit(2);
        }
        if (dir == null) dir = Files.createTempDirectory("update-server").toFile();
        dir.mkdirs();
        File keystore = new File(dir, "update-server.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String base = "https://127.0.0.1:" + server.getAddress().getPort();

        Map<String, File> files = new HashMap<>();
        StringBuilder json = new StringBuilder("{\"releases\":[");
        for (int i = 0; i < rest.size(); i += 4) {
            File apk = new File(rest.get(i));
            String path = "/zenveto-" + Integer.parseInt(rest.get(i + 2)) + ".apk";
            files.put(path, apk);
            if (i > 0) json.append(',');
            json.append("{\"packageName\":").append(quote(pkg))
                .append(",\"version\":").append(quote(rest.get(i + 1)))
                .append(",\"build\":").append(Integer.parseInt(rest.get(i + 2)))
                .append(",\"channel\":").append(quote(rest.get(i + 3)))
                .append(",\"minSdk\":").append(minSdk)
                .append(",\"url\":").append(quote(base + path))
                .append(",\"bytes\":").append(apk.length())
                .append(",\"sha256\":").append(quote(sha256(apk))).append('}');
        }
        byte[] manifest = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);

        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                File file = files.get(path);
                if (path.equals(MANIFEST)) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    send(exchange, 200, manifest);
                } else if (path.equals("/releases/latest.json")) {
                    exchange.getResponseHeaders().set("Location", base + MANIFEST);
                    exchange.sendResponseHeaders(302, -1);
                } else if (file != null && file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("manifest " + base + MANIFEST);
        System.out.println("truststore " + keystore.getAbsolutePath() + " " + PASSWORD);
        System.out.flush();
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String sha256(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
