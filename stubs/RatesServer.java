// A stand-in for the live exchange-rates web service that MainActivity asks, which these machines
// cannot reach. It answers the one call the app makes, GET /v2/rates?base=usd&quotes=sar,bhd, with
// a JSON array of {"date", "base", "quote", "rate"} objects, each rate in units of the quote per
// 1 unit of the base, worked out from a reference table (rates.properties beside this file). A
// code the table does not hold is left out of the answer; an unknown base gets 404.
// Start it alone with: java stubs/RatesServer.java [port] [table]

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

public final class RatesServer {
    private RatesServer() {}

    /** Serves the table on 127.0.0.1 at the port (0 picks a free one) until stop is called. */
    public static HttpServer start(int port, Path table) throws IOException {
        Properties reference = new Properties();
        try (Reader in = Files.newBufferedReader(table)) {
            reference.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/rates", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            String base = query.getOrDefault("base", "eur").toUpperCase(Locale.US);
            if (reference.getProperty(base) == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            double baseRate = Double.parseDouble(reference.getProperty(base));
            StringJoiner answer = new StringJoiner(",", "[", "]");
            for (String quote : query.getOrDefault("quotes", "").toUpperCase(Locale.US).split(",")) {
                String rate = reference.getProperty(quote);
                if (rate != null) {
                    answer.add(String.format(Locale.US, "{\"date\":\"%s\",\"base\":\"%s\",\"quote\":\"%s\",\"rate\":%s}",
                            reference.getProperty("date"), base, quote, Double.parseDouble(rate) / baseRate));
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path table = Path.of(args.length > 1 ? args[1] : "stubs/rates.properties");
        System.out.println("Rates stand-in on http://127.0.0.1:" + start(port, table).getAddress().getPort());
    }
}
