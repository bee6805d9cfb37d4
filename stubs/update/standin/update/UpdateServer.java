package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Update server stand-in, in place of the maker's web server that the app asks for a newer app:
 * on loopback it serves the version page ("ver:" + 3-digit version, then at character 17 the
 * package's address) and the package file itself.
 *
 * Run alone: java standin.update.UpdateServer [port] [version]
 */
public class UpdateServer {
    public static final String PAGE = "/app/android/smartdoor-ver.html";
    private final HttpServer http;
    private final byte[] apk;
    public final int version;

    public UpdateServer(int port, int version, int apkBytes) throws IOException {
        this.version = version;
        apk = new byte[apkBytes];
        new Random(version).nextBytes(apk);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PAGE, e -> reply(e, ("ver:" + version + " apk-url: " + base() + "/smartdoor.apk").getBytes(StandardCharsets.US_ASCII)));
        http.createContext("/smartdoor.apk", e -> reply(e, apk));
        http.start();
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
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
    }

    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? Integer.parseInt(args[1]) : 301, 3 * 1024 * 1024);
        System.out.println("update stand-in: -Dappupdate.url=" + s.pageUrl());
    }
}
