package com.lanretra.application.user;

/**
 * What a block covers; the name is the "target" value the server takes.
 */
public enum BlockTarget {
    /**
     * Renaming a constant changes the target sent to the server.
     */
    feed,
    comment,
    message
}
