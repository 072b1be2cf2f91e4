/*
 * Lists the ways audio can be played; STREAM is the only one.
 */
package com.mivorio.dev230101.app298731;

/**
 * How audio is played.
 */
public enum PlayerType {
    STREAM
}
