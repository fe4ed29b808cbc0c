// Stand-in for the host's preview server (not the real product): an HTTP server that reads the seed
// named by a request path .../<session>/<seed id>(.seed|.gen|/) from the working directory and renders
// the seeded page's components in order into HTML (only the seeded component for a component
// preview). A .gen request is answered with JSON {"status","data"}: the seed's PageGeneration with
// the HTML as its content; the others with the HTML itself.
package com.melvaza.livesite.iw.servlet.preview;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.serverutils100.IWConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PreviewRenderer {
    private static final JsonConfig RESPONSE = new JsonConfig().allow("status").allow("data");

    /** Serves on the port of the iwwebd default protocol (IWConfig) until the process ends. */
    public static void main(String[] args) throws IOException {
        IWConfig config = IWConfig.getConfig();
        int port = Integer.parseInt(config.getString("iwwebd", config.getString("iwwebd", "default_protocol") + "_port"));
        start(port);
        System.out.println("Preview server listening on port " + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", PreviewRenderer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean generation = path.endsWith(".gen");
        JsonResponse json = new JsonResponse();
        String body;
        int status = 200;
        try {
            SeedParser parser = new SeedParser(path);
            Seed seed = (Seed) WorkingDirectory.getInstance().readObject(parser.getSessionId(), parser.getSeedId() + ".seed");
            json.setData(seed.getPageGeneration());
            body = render(seed, parser.isAjaxRequest() ? parser.getComponentId() : seed.getComponentId());
            if (generation) {
                ((PageGeneration) json.getData()).setContent(body);
                json.setStatus("success");
            }
        } catch (Exception e) {
            json.setStatus("error");
            body = "Cannot render " + path + ": " + e;
            status = generation ? 200 : 404;
        }
        if (generation) {
            body = JsonUtils.toJson(json, RESPONSE);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (generation ? "application/json" : "text/html") + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Each component's data text (the author's HTML) in a div, in the page's order. */
    static String render(Seed seed, String componentId) throws Exception {
        CSClient client = new CSClient(seed.getCSUserName());
        CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(seed.getVPath()));
        Page page = PageConverter.convertXMLToPage(NodeHelper.readFileData(file));
        String title = page.getProperties() == null || page.getProperties().getTitle() == null
                ? file.getVPath().getName() : page.getProperties().getTitle();
        StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head>\n<body>\n");
        for (Object o : page.getComponents()) {
            PageComponent c = (PageComponent) o;
            if (componentId == null || componentId.equals(c.getId())) {
                html.append("<div class=\"component\" id=\"").append(c.getId()).append("\">")
                        .append(c.getBaseComponent().getData() == null ? "" : c.getBaseComponent().getData().getElement().getStringValue())
                        .append("</div>\n");
            }
        }
        return html.append("</body></html>").toString();
    }
}
