/*
 * Runs the shared AudioService player and differs from other subclasses only in the prefix that
 * getActionPrefix returns.
 */
package com.mivorio.dev230101.app298731;

/**
 * The player of the soundboard screen: an {@link AudioService} answering to its own actions.
 */
public class SoundboardService extends AudioService {

    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app298731.soundboard.action.";

    @Override
    protected String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
