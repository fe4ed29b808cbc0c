/*
 * Each mounted servlet is initialised with a mock servlet context rooted at the webapp folder.
 * Every HTTP request to its path is copied into a mock request, serviced, and the mock response's
 * status and body written back. Any other path under /iw-cc/ is served as a file from the webapp
 * folder. getPort gives the bound port, and on8080 retries a bind call while the port is busy.
 */
package com.galberio.teamsite.workflow;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galberio.teamsite.workflow.servlet.AutoTaggerServlet;
import com.galberio.teamsite.workflow.servlet.CampaignJSONServlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: serves the web application (its two servlets, as web.xml maps them, and its
 * static files) over real HTTP under /iw-cc, so the clients and tasks can be run against it.
 */
public class WebAppServer {
    public static final String WEBAPP = "src/main/webapp";
    private final HttpServer server;

    public WebAppServer(int port) throws Exception {
        // The file-system loader makes resource paths resolve against the webapp folder on disk.
        MockServletContext context = new MockServletContext(WEBAPP, new FileSystemResourceLoader());
        context.setContextPath("/iw-cc");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The servlet contexts are longer prefixes than /iw-cc/, and HttpServer picks the longest
        // match, so these paths never fall through to the file handler.
        mount("/iw-cc/metatagger.iwov", new AutoTaggerServlet(), context);
        mount("/iw-cc/campaignjson.iwov", new CampaignJSONServlet(), context);
        server.createContext("/iw-cc/", exchange -> {
            // /iw-cc/rss/feed.xml maps to src/main/webapp/rss/feed.xml. A missing file or a
            // directory gives 404 with an empty body.
            Path file = Paths.get(WEBAPP, exchange.getRequestURI().getPath().substring("/iw-cc/".length()));
            reply(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
    }

    private void mount(String path, HttpServlet servlet, MockServletContext context) throws Exception {
        // The servlet name is the last path segment, for example metatagger.iwov.
        servlet.init(new MockServletConfig(context, path.substring(path.lastIndexOf('/') + 1)));
        server.createContext(path, exchange -> {
            MockHttpServletRequest request = new MockHttpServletRequest(context, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            // The raw query is split first so that encoded & and = do not break pairs. Only values
            // are decoded, so a%20b gives "a b", and a name with no '=' gets "".
            String query = exchange.getRequestURI().getRawQuery();
            request.setQueryString(query);
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] nv = pair.split("=", 2);
                    request.addParameter(nv[0], nv.length > 1 ? java.net.URLDecoder.decode(nv[1], "UTF-8") : "");
                }
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            try {
                servlet.service(request, response);
            } catch (Exception e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
            reply(exchange, response.getStatus(), response.getContentAsByteArray());
        });
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 tells HttpExchange there is no body; otherwise the length is fixed up front.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Binds with the given call on port 8080, the port the bundles name; other runs may hold it
     * for a while, so this retries for up to a minute.
     */
    public static <T> T on8080(java.util.concurrent.Callable<T> bind) throws Exception {
        // Retries every 500 ms on BindException for 60 s, then rethrows. Any other exception
        // leaves at once.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return bind.call();
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    public int getPort() {
        // The actual bound port, which is needed when the server was created with port 0.
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
