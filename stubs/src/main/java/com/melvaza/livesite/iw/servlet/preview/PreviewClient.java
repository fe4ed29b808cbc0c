// Stand-in for the host's preview API (not the real product): fetches a preview server URL with an
// HTTP GET on behalf of a content-server session.
package com.melvaza.livesite.iw.servlet.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PreviewClient {
    private final String sessionId;
    private final URL url;
    private HttpURLConnection connection;

    public PreviewClient(String sessionId, URL url) {
        this.sessionId = sessionId;
        this.url = url;
    }

    /** Sends the request; an answer other than 200 is an error. */
    public void execute() throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-CS-Session", sessionId);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            close();
            throw new IOException("Preview server answered " + status + " for " + url);
        }
    }

    public InputStream getContentStream() throws IOException {
        return connection.getInputStream();
    }

    /** May be called more than once. */
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
