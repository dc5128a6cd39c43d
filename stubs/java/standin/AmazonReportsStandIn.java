/*
 * Stand-in for the www.amazon.com order reports pages that HttpsGetDownloadReportURL and
 * HttpsDownloadFile fetch; the real site can't be reached here. A small HTTPS server on
 * 127.0.0.1 port 443 (the test JVM resolves www.amazon.com there through stubs/hosts), started
 * in-process by the example and the tests. It serves <reportId>.csv files from the folder it is
 * given, and only to a request that carries a cookie.
 */
package standin;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AmazonReportsStandIn {
    private static final String DOWNLOAD_PATH = "/b2b/reports/download/";

    private final File reports;
    private final HttpsServer server;

    public AmazonReportsStandIn(File reports) throws Exception {
        this.reports = reports;
        server = StandInHttps.start(443);
        server.createContext("/gp/b2b/reports/", this::reportsPage);
        server.createContext(DOWNLOAD_PATH, this::download);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports page: it holds the report's download link when the folder has that report. */
    private void reportsPage(HttpExchange exchange) throws IOException {
        if (!hasCookie(exchange)) {
            return;
        }
        String reportId = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("reportId=")) {
                reportId = pair.substring("reportId=".length());
            }
        }
        StringBuilder page = new StringBuilder("<html><head><title>Order history reports</title></head><body>\n");
        if (report(reportId).isFile()) {
            page.append("<script>var downloadUrl = \"").append(DOWNLOAD_PATH).append(reportId).append("\";</script>\n")
                    .append("<p>Your report ").append(reportId).append(" is ready.</p>\n");
        } else {
            page.append("<p>There is no report ").append(reportId).append(".</p>\n");
        }
        page.append("</body></html>\n");
        StandInHttps.respond(exchange, HTTP_OK, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        if (!hasCookie(exchange)) {
            return;
        }
        File report = report(exchange.getRequestURI().getPath().substring(DOWNLOAD_PATH.length()));
        if (report.isFile()) {
            StandInHttps.respond(exchange, HTTP_OK, "text/csv; charset=UTF-8", Files.readAllBytes(report.toPath()));
        } else {
            StandInHttps.respond(exchange, HTTP_NOT_FOUND, "text/plain", "No such report".getBytes(StandardCharsets.UTF_8));
        }
    }

    private File report(String reportId) {
        return new File(reports, reportId + ".csv");
    }

    /** Answers 403 and returns false when the request carries no cookie (an unset one arrives empty). */
    private static boolean hasCookie(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || cookie.trim().isEmpty()) {
            StandInHttps.respond(exchange, HTTP_FORBIDDEN, "text/plain", "Sign in first".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        return true;
    }
}
