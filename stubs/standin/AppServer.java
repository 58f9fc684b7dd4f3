// Stand-in for the app's server (https://app.example), which can't be had here: it serves the push
// registration that PushRegistrationClient sends, on 127.0.0.1. In the same JVM it also routes the
// app's https://app.example requests to itself, standing in for DNS and TLS.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppServer {
    private static final String APP_HOST = "app.example";
    private static final String PORT_PROPERTY = "standin.appserver.port";

    /** The push tokens that were registered with the accepted access code. */
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    /** Every registration request that arrived, accepted or refused. */
    public final AtomicInteger requests = new AtomicInteger();
    private final String accessCode;
    private final HttpServer server;

    public AppServer(String accessCode, int port) throws IOException {
        this.accessCode = accessCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/push/register", this::register);
        server.start();
        if (System.getProperty(PORT_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AppHostHandler() : null);
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("token=")) {
                token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!("Bearer " + accessCode).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (token == null || token.isEmpty()) {
            status = 400;
        } else {
            tokens.add(token);
            status = 204;
        }
        System.out.println("push registration: token=" + token + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static final class AppHostHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!APP_HOST.equalsIgnoreCase(url.getHost())) {
                throw new IOException("only " + APP_HOST + " is served here, not " + url.getHost());
            }
            int port = Integer.getInteger(PORT_PROPERTY);
            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
    }

    /** Runs the server by hand: java -cp target/classes standin.AppServer ACCESS_CODE [PORT]. */
    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("app server stand-in on http://127.0.0.1:" + server.port());
    }
}
