/*
 * Keeps a Runnable for other code to run later; nothing here runs it or checks it for null.
 */
package com.mivorio.dev230101.app298731;

/**
 * Holds a task meant to be run later.
 */
public class DelayedRunner {

    final Runnable runnable;

    public DelayedRunner(Runnable runnable) {
        this.runnable = runnable;
    }
}
