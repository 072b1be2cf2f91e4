/*
 * Reads the title tag of a local file on a worker thread and reports it with the path on the main
 * thread. doInBackground stores the path and title in fields. onPostExecute then passes them to
 * the listener together with the empty stats, since a file carries no stream figures.
 */
package com.mivorio.dev230101.app298731;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title of the file at a path, then hands the path and title to the listener.
 */
public class FileMetadataTask extends MetadataTask<String> {

    private final FileMetadataListener listener;
    private String path;
    private String title;

    public FileMetadataTask(FileMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected IcecastStats doInBackground(String... params) {
        path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // title stays null when the file has no title tag or when setDataSource or extraction
            // throws, and the listener then receives null.
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // no title can be read
        } finally {
            release(retriever);
        }
        return IcecastStats.empty();
    }

    @Override
    protected void onPostExecute(IcecastStats stats) {
        listener.onAllMetadataAvailable(path, title, stats);
    }
}
