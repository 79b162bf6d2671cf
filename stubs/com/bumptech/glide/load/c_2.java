/*
 * Stand-in for the image loader's key under its shortened name (com.bumptech.glide.load.c_2).
 * Written from its callers: a signature that tells versions of the same image URL apart, so a
 * cached image is used only while the signature is unchanged. Keys compare by equals/hashCode.
 */
package com.bumptech.glide.load;

public interface c_2 {
}
