// Stand-in for the postal service's postal-code search page (index.php), which can't be reached
// here: searches codes.csv beside it for real and answers in the HTML shape that
// PostalActivity.getSearchResults reads. Start from the project's root: java stubs/postal-site/PostalSite.java PORT
package postalsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PostalSite {

    static final String NO_RESULTS = "Nie znaleziono adresów spełniających kryteria";
    static final String TOO_MANY = "Zbyt wiele wyników wyszukiwania";
    static final int PAGE_SIZE = 3;
    static final int MAX_RESULTS = 12;
    private static final String[] HEADERS = {"Lp.", "Kod PNA", "Nazwa", "Miejscowość", "Adres", "Województwo", "Powiat", "Gmina"};

    /** Rows of codes.csv: kod PNA, nazwa, miejscowość, adres, województwo, powiat, gmina. */
    private final List<String[]> rows = new ArrayList<String[]>();

    PostalSite(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split(";", -1));
            }
        }
    }

    /** Serves index.php on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        final PostalSite site = new PostalSite("stubs/postal-site/codes.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", exchange -> site.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/index.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = search(parse(form));
        } else {
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; Path=/");
            body = "<form method=\"post\" action=\"index.php\"><input name=\"kod\"/><input name=\"miejsc\"/>"
                    + "<input name=\"ulica\"/></form>";
        }
        byte[] bytes = ("<html><head><meta charset=\"UTF-8\"/></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    String search(Map<String, String> params) {
        List<String[]> found = new ArrayList<String[]>();
        String kod = params.getOrDefault("kod", "");
        String town = params.getOrDefault("miejsc", "").trim().toLowerCase(Locale.ROOT);
        String street = params.getOrDefault("ulica", "").trim().toLowerCase(Locale.ROOT);
        for (String[] row : rows) {
            boolean match = "kod".equals(params.get("page"))
                    ? (kod.length() == 2 ? row[0].startsWith(kod + "-") : row[0].equals(kod))
                    : row[2].toLowerCase(Locale.ROOT).equals(town)
                            && (street.isEmpty() || row[3].toLowerCase(Locale.ROOT).contains(street));
            if (match) {
                found.add(row);
            }
        }
        StringBuilder html = new StringBuilder("<div id=\"zawartosc\">");
        if (found.isEmpty()) {
            html.append("<p>").append(NO_RESULTS).append("</p>");
        } else if (found.size() > MAX_RESULTS) {
            html.append("<p>").append(TOO_MANY).append("</p>");
        } else {
            int page = Integer.parseInt(params.getOrDefault("p", "0"));
            html.append("<table border=\"1\"><tr>");
            for (String header : HEADERS) {
                html.append("<th>").append(header).append("</th>");
            }
            html.append("</tr>");
            for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
                html.append("<tr><td>").append(i + 1).append("</td>");
                for (String cell : found.get(i)) {
                    html.append("<td>").append(cell).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
            if (page == 0) {
                html.append("<div><p align=\"center\">");
                for (int p = 1; p * PAGE_SIZE < found.size(); p++) {
                    html.append("<a href=\"index.php?p=").append(p).append("\">").append(p + 1).append("</a> ");
                }
                html.append("</p></div>");
            }
        }
        return html.append("</div>").toString();
    }
}
