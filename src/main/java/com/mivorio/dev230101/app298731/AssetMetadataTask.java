/*
 * Pulls the embedded title tag out of an asset's bytes and reports it together with an empty stats
 * object. The background step stores the title in a field and returns the stats, and the follow-up
 * step hands both to the listener, so the two steps must run in that order on the same instance.
 */
package com.mivorio.dev230101.app298731;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset opened as a file descriptor, then hands it to the listener. An
 * asset has no uri of its own here, so the listener gets null for it. The descriptor is closed
 * when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final FileMetadataListener listener;
    /**
     * Null until a title is read, and it stays null when the asset has no title tag or reading
     * fails.
     */
    private String title;

    public AssetMetadataTask(FileMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected IcecastStats doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes within the file the descriptor
            // refers to, because an asset can share one file with other assets.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // no title can be read
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
        // Assets carry no stream statistics, so the result is always empty whether or not a title
        // was found.
        return IcecastStats.empty();
    }

    @Override
    protected void onPostExecute(IcecastStats stats) {
        listener.onAllMetadataAvailable(null, title, stats);
    }
}
