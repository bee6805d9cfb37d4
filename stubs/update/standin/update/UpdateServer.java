package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Update server stand-in, in place of the maker's web server that the app asks for a newer app:
 * on loopback it serves the version page ("ver:" + 3-digit version, then at character 17 the
 * package's address) and the package file itself, over HTTPS with a certificate for 127.0.0.1
 * that keytool makes at start. The app trusts it when the JVM's trust store (system property
 * javax.net.ssl.trustStore) is that key store.
 *
 * Run alone: java standin.update.UpdateServer [port] [version]
 */
public class UpdateServer {
    public static final String PAGE = "/app/android/smartdoor-ver.html";
    public static final String STORE_PASSWORD = "standin";
    private final HttpsServer http;
    private final byte[] apk;
    public final int version;
    /** The PKCS12 key store with the server's key and certificate. */
    public final File keyStore;

    public UpdateServer(int port, int version, int apkBytes) throws IOException {
        this.version = version;
        apk = new byte[apkBytes];
        new Random(version).nextBytes(apk);
        keyStore = File.createTempFile("update-standin", ".p12");
        keyStore.delete();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
        http.createContext(PAGE, e -> reply(e, ("ver:" + version + " apk-url: " + base() + "/smartdoor.apk").getBytes(StandardCharsets.US_ASCII)));
        http.createContext("/smartdoor.apk", e -> reply(e, apk));
        http.start();
    }

    private String base() {
        return "https://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Makes a key and certificate for 127.0.0.1 with keytool and serves TLS with them. */
    private static SSLContext tls(File store) throws IOException {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        try {
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The address that the system property appupdate.url takes. */
    public String pageUrl() {
        return base() + PAGE;
    }

    public int apkLength() {
        return apk.length;
    }

    private static void reply(HttpExchange e, byte[] body) throws IOException {
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        http.stop(0);
        keyStore.delete();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? Integer.parseInt(args[1]) : 301, 3 * 1024 * 1024);
        System.out.println("update stand-in: -Dappupdate.url=" + s.pageUrl() + " -Djavax.net.ssl.trustStore=" + s.keyStore
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }
}
