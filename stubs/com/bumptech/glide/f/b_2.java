/*
 * Stand-in for the image loader's request under its shortened name (com.bumptech.glide.f.b_2).
 * Written from its callers: one load of an image into a target, which can be cleared.
 */
package com.bumptech.glide.f;

public interface b_2 {
    /** Cancels the load if it runs and tells the target to drop what it shows. */
    void clear();
}
