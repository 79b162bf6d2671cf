package org.velreria.app07;

/**
 * How a screen plays a remote track by default.
 */
public enum PlayMode {
    STREAM      // play the remote file straight from the network
}
