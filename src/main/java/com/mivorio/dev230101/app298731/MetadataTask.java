package com.mivorio.dev230101.app298731;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's metadata on a worker thread, so any of them can be held
 * and cancelled alike.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, IcecastStats> {
}
