/*
 * Fetches the status page of a stream's server in the background, parses its single
 * comma-separated line into a PlaylistItem and reports on the main thread. doInBackground derives
 * the status url from the stream url, fetch reads the body in the charset the response names, and
 * parse checks for seven fields. On any failure onPostExecute reports the url and an error code
 * and then still delivers an empty item, so the listener always gets exactly one onMetadataLoaded.
 */
package com.Dravenix.AishwaNahlaBunda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a SHOUTcast v1 server's status page, <scheme://host:port>/7.html, for a stream url.
 */
public class HtmlMetadataTask extends MetadataTask<String, PlaylistItem> {

    public interface PlaylistListener {
        void onMetadataLoaded(PlaylistItem item);

        void onMetadataError(String url, int code);
    }

    /** The server could not be reached or answered with an HTTP error. */
    static final int ERROR_CONNECT = -1;
    /** Any other failure. */
    static final int ERROR_OTHER = -2;
    /** The page is not a 7.html status body. */
    static final int ERROR_NOT_STATUS = -3;

    /** SHOUTcast v1 servers only send the status page to browsers. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    private final PlaylistListener listener;
    /**
     * Set in the background and read in onPostExecute for the error report.
     */
    private String url;
    private int error;

    public HtmlMetadataTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistItem doInBackground(String... urls) {
        url = urls[0];
        try {
            final URL stream = new URL(url);
            final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            final String page;
            try {
                page = fetch(status);
            } catch (IOException e) {
                error = ERROR_CONNECT;
                return null;
            }
            final PlaylistItem item = parse(page);
            if (item == null) {
                error = ERROR_NOT_STATUS;
            }
            return item;
        } catch (Exception e) {
            error = ERROR_OTHER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistItem item) {
        if (item != null) {
            listener.onMetadataLoaded(item);
        } else {
            listener.onMetadataError(url, error);
            // The empty item follows the error report, so the listener is loaded either way.
            listener.onMetadataLoaded(PlaylistItem.empty());
        }
    }

    private static String fetch(URL status) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            return bytes.toString(charsetOf(connection.getContentType()));
        } finally {
            connection.disconnect();
        }
    }

    /** The charset a Content-Type names, else HTTP's default ISO-8859-1. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            final int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                // Takes the text after "charset=" up to the next ";" and drops quotes, so
                // "text/html; charset=\"UTF-8\"" gives UTF-8.
                return contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
            }
        }
        return "ISO-8859-1";
    }

    /**
     * The body is "current,status,peak,max,unique,bitrate,song title"; the title may hold commas.
     * Null when the page is not such a body.
     */
    static PlaylistItem parse(String page) {
        final String lower = page.toLowerCase(Locale.US);
        final int open = lower.indexOf("<body>");
        // Searching from open + 1 finds a closing tag after the opening one. When open is -1 the
        // search starts at 0, and the check below still rejects the page.
        final int close = lower.indexOf("</body>", open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        // A limit of 7 keeps the title's commas in the last field: "1,1,5,32,1,128,Song, Live"
        // gives six numbers and the title "Song, Live".
        final String[] fields = page.substring(open + 6, close).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any of the six numeric fields that isn't a plain integer makes the whole page a
                // non-status body.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new PlaylistItem(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
