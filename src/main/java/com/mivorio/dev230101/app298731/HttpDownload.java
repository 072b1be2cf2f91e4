/*
 * Fetches a url with GET and streams the body into a file on the calling thread. openConnection
 * first sends the request and follows any redirects itself. download then checks the status and
 * content type and reports the length. It copies the body in 8 KB reads while the listener
 * decides, at each progress report, whether to go on, and it deletes the file unless the copy
 * finished. The connection is disconnected on every path out.
 */
package com.mivorio.dev230101.app298731;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP GET of a url into a file, with progress reports that can stop the download.
 */
public final class HttpDownload {

    public interface Listener {
        /**
         * Bytes between two onProgress calls.
         */
        int getProgressInterval();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The Content-Length of the response, -1 when unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpDownload() {
    }

    /**
     * Redirects are followed, also between http and https. An HTTP status of 400 or more, a
     * Content-Type whose base type is in unacceptableMimeTypes, a read or write failure and a stop
     * requested by onProgress all throw IOException; a partly written file is deleted then.
     * onProgress is called each time another getProgressInterval() bytes have arrived and once at
     * the end.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        // The request has already been sent and any redirects resolved, so this connection carries
        // the final response.
        HttpURLConnection connection = openConnection(fromUri, acceptHeader);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP error " + responseCode + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ";" and letter case are dropped, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so the caller's set must hold lowercase base types to
                // match.
                String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(baseType)) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
            }
            // getContentLength returns an int that is -1 when the header is missing or the length
            // does not fit, so the listener can get -1 for a body that still downloads.
            listener.setTotalBytes(connection.getContentLength());

            File parent = toFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws and the failure surfaces as an IOException.
                parent.mkdirs();
            }
            // Stays false on any exception, including a cancel, so the finally block below knows
            // to delete the partial file.
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // A report fires at the first read that reaches the threshold, not at exact
                // multiples: with an interval of 10000 and 8192-byte reads, the first report comes
                // at 16384 and the next threshold is 26384.
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        if (listener.onProgress(progressBytes)) {
                            throw new IOException("Download cancelled");
                        }
                        nextReport = progressBytes + listener.getProgressInterval();
                    }
                }
                // Always sent once after the last read, so the listener sees the final count even
                // when it equals the last periodic report, and an empty body still yields
                // onProgress(0).
                if (listener.onProgress(progressBytes)) {
                    throw new IOException("Download cancelled");
                }
                complete = true;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // Runs after the inner finally, so the partial file is deleted before the connection
            // is released.
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection and follows up to MAX_REDIRECTS redirects, which HttpURLConnection
     * itself does not follow from one protocol to the other.
     */
    private static HttpURLConnection openConnection(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        // redirects counts the redirects already followed; the loop ends only by returning a
        // connection or by throwing.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The connection follows same-protocol redirects itself, so a 3xx that reaches the
            // check below is one it would not follow, such as http to https.
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx with no Location header is returned as the response; download then accepts it,
            // since its code is below 400.
            boolean isRedirect = responseCode >= 300 && responseCode < 400 && location != null;
            if (!isRedirect) {
                return connection;
            }
            connection.disconnect();
            // Five redirects are followed: the response that would be the sixth, seen with
            // redirects at 5, throws.
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects for " + fromUri);
            }
            // Resolving against the current url lets a relative Location such as "/file.mp3" keep
            // the scheme and host of the request that returned it.
            url = new URL(url, location);
        }
    }
}
