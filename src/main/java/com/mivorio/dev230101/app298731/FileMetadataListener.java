/*
 * Lets a metadata task hand its results back to the caller: the uri that was read, a buffer name
 * and stream figures, which for a file are the empty ones.
 */
package com.mivorio.dev230101.app298731;

/**
 * Receives the metadata read from an asset or a file, on the main thread.
 */
public interface FileMetadataListener {
    void onAllMetadataAvailable(String uri, String bufferName, IcecastStats stats);
}
