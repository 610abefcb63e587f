/*
 * Stand-in for the mail relay of the PIN/password recovery (the maker's server, not available here).
 * It answers the two form POSTs of net.dalbetro.android.util.HttpPostHelper as the app expects:
 *   1. POST /      (package name, "1")                       -> the URL to post the message to
 *   2. POST /send  (package, app name, e-mail, label, code)  -> "success", or "failure" when the
 *                                                               address or the code is missing
 * Instead of sending mail, each message is appended to the outbox file as one line
 * "e-mail<TAB>code<TAB>app name<TAB>label<TAB>package" and printed to the log.
 * The form fields are read by position, since their names are hidden in the app.
 * Run: java -cp target/classes mailrelay.MailRelay [port] [outbox file]; the app finds it through the
 * system property mydiary.mailRelayUrl=http://127.0.0.1:PORT/
 */
package mailrelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MailRelay {

    public static HttpServer start(int port, final File outbox) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            List<String> values = readForm(exchange);
            String host = exchange.getRequestHeaders().getFirst("Host");
            // The first request names the app; the answer is where its message goes.
            answer(exchange, values.size() >= 1 && !values.get(0).isEmpty() ? "http://" + host + "/send" : "");
        });
        server.createContext("/send", exchange -> {
            List<String> values = readForm(exchange);
            if (values.size() < 5 || !values.get(2).contains("@") || values.get(4).isEmpty()) {
                answer(exchange, "failure");
                return;
            }
            String line = values.get(2) + "\t" + values.get(4) + "\t" + values.get(1) + "\t" + values.get(3) + "\t" + values.get(0);
            synchronized (MailRelay.class) {
                try (Writer writer = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
                    writer.write(line + "\n");
                }
            }
            System.out.println("mail relay: sent " + line);
            answer(exchange, "success");
        });
        server.start();
        return server;
    }

    private static List<String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> values = new ArrayList<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                values.add(URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File outbox = new File(args.length > 1 ? args[1] : "mail-relay-outbox.txt");
        HttpServer server = start(port, outbox);
        System.out.println("mail relay: listening on http://127.0.0.1:" + server.getAddress().getPort() + "/, outbox " + outbox.getAbsolutePath());
    }
}
