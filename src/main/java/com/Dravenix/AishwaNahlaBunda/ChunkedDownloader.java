/*
 * Streams an HTTP response into a ".part" file and renames that file onto the target only after
 * the whole body is written, so the target name never holds a partial file. download first checks
 * the status code and content type, then reports the total size and, at the listener's threshold,
 * the running byte count; any progress call may cancel. A finally block disconnects and deletes
 * the part file on every path except a completed rename.
 */
package com.Dravenix.AishwaNahlaBunda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url into a ".part" file beside the target, reporting progress in chunks, and renames
 * it to the target once complete.
 */
public final class ChunkedDownloader {

    public interface ProgressListener {
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);
    }

    private ChunkedDownloader() {
    }

    /**
     * A cancel from the listener deletes the part file and returns normally. Any failure deletes
     * the part file and throws.
     */
    public static void download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        // The part file sits next to the target, so /x/a.mp3 downloads into /x/a.mp3.part and the
        // rename stays within one folder.
        final File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            final URL url = new URL(uri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200–299 fails, after the connection has followed whatever
            // redirects it follows.
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " for " + url);
            }

            final String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Only the media type before any parameters is compared, ignoring case:
                // "text/html; charset=UTF-8" is checked as "text/html".
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + url);
                    }
                }
            }

            final int length = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown; the listener then gets 0.
            listener.setTotalBytes((length > 0) ? length : 0);
            final int threshold = listener.getUpdateThreshold();

            final File parent = partFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    final byte[] buffer = new byte[8192];
                    long bytes = 0;
                    // Progress is reported once the count reaches the mark, and the mark then
                    // moves threshold bytes past the count. With threshold 100000 and full
                    // 8192-byte reads, the first report comes at 106496 bytes and the next mark is
                    // 206496. A threshold of 0 reports after every read.
                    long nextUpdate = threshold;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (bytes >= nextUpdate) {
                            nextUpdate = bytes + threshold;
                            if (listener.onProgress(bytes)) {
                                cancelled = true;
                                break;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel leaves done false, so the finally block deletes the part file and the
            // target is never touched.
            if (cancelled) {
                return;
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            done = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Reached without done on a cancel or a failure.
            if (!done) {
                partFile.delete();
            }
        }
    }
}
