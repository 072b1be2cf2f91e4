/*
 * Gives the metadata readers one base type that fixes the result to IcecastStats while each
 * subclass chooses its parameter type P. Subclasses call release in their finally blocks to free a
 * retriever.
 */
package com.mivorio.dev230101.app298731;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's metadata on a worker thread, so any of them can be held
 * and cancelled alike.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, IcecastStats> {

    /**
     * Releases a retriever that the file and asset tasks are done with; a failure to release
     * changes nothing for them.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to do
        }
    }
}
