/*
 * Stand-in for the chart vendor's licence server, which can't be had here. A chart set's .hdx
 * names it in <activationUrl>; ChartSetActivator posts hw_id, chart_set_name and unlock_code to
 * it. This one runs on this machine (127.0.0.1) and ALWAYS refuses: every POST gets 403 and a
 * refusal text, never a licence. It makes no key and binds nothing.
 *
 * Start: java stubs/de/taldevan/licenceserver/RefusingLicenceServer.java [port]
 * (then point a .hdx's activationUrl at http://127.0.0.1:<port>/activate).
 */
package de.taldevan.licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RefusingLicenceServer {

    public static final String REFUSAL = "activation refused: no licence for this unlock code";

    private final HttpServer server;
    /** The form body of the last POST, as the app sent it. */
    private volatile String lastForm;

    /** Binds to 127.0.0.1 on the given port (0 picks a free one) and starts answering. */
    public RefusingLicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                }
                boolean post = "POST".equals(exchange.getRequestMethod());
                if (post) {
                    lastForm = body.toString("UTF-8");
                }
                byte[] answer = (post ? REFUSAL : "POST only").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(post ? 403 : 405, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String lastForm() {
        return lastForm;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RefusingLicenceServer server = new RefusingLicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("refusing licence server on http://127.0.0.1:" + server.port() + "/activate");
    }
}
