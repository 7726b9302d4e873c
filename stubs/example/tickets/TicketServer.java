// Replacement for the ticket server at https://tickets.example, which can't be had: a small HTTP server on loopback
// that answers every path the app calls from tables in memory, seeded by stubs/tickets.txt, and prints each request
// with its answer. NfcHelper reaches it when the system property tickets.server holds its url().
package example.tickets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strips the leading slash and any .php suffix from each path and merges the query and body form
 * fields, the body winning on a shared name. It answers under one lock from the rows map, where a
 * missing row or field reads as "0". A ticket_set_ path stores nVALUE in the field named after
 * that prefix, and any other unmatched path gets a 404.
 */
public class TicketServer {

    // key (ticket NUID, index, serial, department, setting) -> field -> value
    public final Map<String, Map<String, String>> rows = new ConcurrentHashMap<>();
    public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> gains = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public TicketServer(String seedFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\|");
            for (int i = 1; i < cells.length; i++) {
                int eq = cells[i].indexOf('=');
                row(cells[0]).put(cells[i].substring(0, eq), cells[i].substring(eq + 1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> row(String key) {
        return rows.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    private String read(String key, String field) {
        return rows.getOrDefault(key, Collections.emptyMap()).getOrDefault(field, "0");
    }

    // The key of the row whose field holds that value, "" when none does
    private String find(String field, String value) {
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            if (value.equals(row.getValue().get(field))) {
                return row.getKey();
            }
        }
        return "";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll("^/|\\.php$", "");
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer = answer(name, params);
        System.out.println("server " + exchange.getRequestMethod() + " " + name + " " + params + " -> " + answer);
        byte[] body = (answer == null ? "unknown path" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private synchronized String answer(String name, Map<String, String> params) {
        switch (name) {
            case "ticket_get_nuid_alea":
                return find("alea", params.get("nALEA"));
            case "ticket_get_nuid_alea_2":
                return params.get("nNUID").equals(read("1", "winner")) ? "GAGNANT" : "PERDANT";
            case "scriptBLE":
                return read(find("uuid", params.get("nUUID")), "name");
            case "script_BLE":
                String department = params.get("nDepartement");
                return String.join(",", read(department, "name"), read(department, "uuid"),
                        read(department, "code"), read(department, "promo"));
            case "ticket_set_orders":
                orders.add(params);
                return Integer.toString(orders.size());
            case "ticket_set_gains":
                gains.add(params);
                return Integer.toString(gains.size());
            default:
                break;
        }
        if (name.startsWith("ticket_get_")) {
            // used_gain_serials: who played that serial, "0" until someone did
            return read(params.containsKey("nNUID") ? params.get("nNUID") : params.get("nINDEXX"), name.substring(11));
        }
        if (name.startsWith("ticket_set_")) {
            // the serial that a ticket played is read back as used_gain_serials
            String field = name.equals("ticket_set_serial_gain_serials") ? "used_gain_serials" : name.substring(11);
            row(params.get("nNUID")).put(field, params.get("nVALUE"));
            if (params.containsKey("nDATE")) {
                row(params.get("nNUID")).put("date", params.get("nDATE"));
            }
            return params.get("nVALUE");
        }
        return null;
    }
}
