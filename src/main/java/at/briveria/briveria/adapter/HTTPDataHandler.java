package at.briveria.briveria.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests. When the system property backend.url is set (e.g. http://127.0.0.1:8089),
 * each URL's scheme and host are replaced by it and its path and query are kept.
 */
public class HTTPDataHandler {

    /**
     * Returns the body of the answer, or null when the URL is malformed, the request fails or the
     * answer is not 200 OK.
     */
    public String GetHTTPData(String urlString) {
        try {
            HttpURLConnection conn = (HttpURLConnection) toUrl(urlString).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    static URL toUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        String backend = System.getProperty("backend.url");
        return backend == null ? url : new URL(backend + url.getFile());
    }
}
