/*
 * Stand-in for the date server behind https://cdn.example/union_sdk/: an HTTP server on
 * 127.0.0.1 that serves date.json with the current time, in its Date header and as milliseconds
 * in its body. start() points https://cdn.example at it through the system property
 * dateserver.port, read at each connection; other hosts keep the JDK's own https handler.
 * See README, "Stand-ins".
 */
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateServer {
    public static final String PORT_PROPERTY = "dateserver.port";
    private static final String HOST = "cdn.example";

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/union_sdk/date.json", DateServer::serve);
        server.createContext("/union_sdk/v1.1/date.json", DateServer::serve);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeHost();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        long now = System.currentTimeMillis();
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        byte[] body = ("{\"time\":" + now + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Date", httpDate.format(new Date(now)));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Installs, once per JVM, an https handler that sends cdn.example to this machine. The factory
     * may be set only once, and classes of this name may be loaded by several class loaders, so
     * the mark is a system property.
     */
    private static synchronized void routeHost() throws IOException {
        if (System.getProperty(PORT_PROPERTY + ".routed") != null) {
            return;
        }
        // Made before the factory is set, this URL keeps the JDK's own https handler.
        URL jdkHttps = new URL("https://localhost/");
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (HOST.equalsIgnoreCase(u.getHost())) {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), u.getFile()).openConnection();
                }
                return new URL(jdkHttps, u.toExternalForm()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
        System.setProperty(PORT_PROPERTY + ".routed", "true");
    }
}
