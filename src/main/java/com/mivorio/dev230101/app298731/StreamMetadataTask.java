/*
 * doInBackground derives the stats url from the stream's protocol, host and port, downloads the
 * page, removes tags and parses the fields. onPostExecute hands the uri, the stripped text and the
 * stats to the listener. The fields uri and bufferName pass state between those two methods, so
 * each task instance serves a single fetch.
 */
package com.mivorio.dev230101.app298731;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats page (7.html) of the server of a stream uri. The page body is a comma list:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, which may itself hold commas. Any failure gives IcecastStats.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public interface StreamMetadataListener {
        /**
         * bufferName is null when no page body was read.
         */
        void onAllMetadataAvailable(String uri, String bufferName, IcecastStats stats);
    }

    /**
     * Applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MILLISECONDS = 10000;
    /**
     * Stream servers answer a player with the stream itself and a browser with the page.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /**
     * The number of numeric fields that come before the title.
     */
    private static final int NUMBER_OF_FIGURES = 6;

    private final StreamMetadataListener listener;
    /**
     * Set in doInBackground only so that onPostExecute can report it.
     */
    private String uri;
    /**
     * The page text without tags, or null when no page was read.
     */
    private String bufferName;

    public StreamMetadataTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected IcecastStats doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // bufferName stays null on this path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return IcecastStats.empty();
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }

            // Example: "<html><body>3,1,5,100,4,128,Song, Part 2</body></html>" becomes
            // "3,1,5,100,4,128,Song, Part 2".
            String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            bufferName = text;

            // The title is everything after the sixth comma.
            String[] fields = text.split(",", NUMBER_OF_FIGURES + 1);
            // Fewer than six commas gives the empty stats, while bufferName keeps the text already
            // read.
            if (fields.length < NUMBER_OF_FIGURES + 1) {
                return IcecastStats.empty();
            }
            IcecastStats stats = new IcecastStats();
            // With the example above, fields[6] is "Song, Part 2". A non-numeric field throws
            // NumberFormatException, which the catch turns into the empty stats.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.streamName = fields[6].trim();
            return stats;
        } catch (IOException | RuntimeException e) {
            return IcecastStats.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(IcecastStats stats) {
        // Runs after doInBackground, so uri and bufferName hold that run's values.
        listener.onAllMetadataAvailable(uri, bufferName, stats);
    }
}
