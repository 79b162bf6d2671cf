/*
 * Stand-in for the image loader's target under its shortened name (com.bumptech.glide.f.b.i).
 * Written from its callers (StatelessTarget and the rows that load thumbnails): it is told when
 * a load starts, fails, finishes or is cleared, and keeps (or hands off) its current request.
 * com.bumptech.glide.Glide.load(...) drives it.
 */
package com.bumptech.glide.f.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

public interface i<Z> {
    /** A load begins; the placeholder may be null. */
    void onLoadStarted(Drawable placeholder);

    /** The load failed; the error drawable may be null. */
    void onLoadFailed(Exception e, Drawable errorDrawable);

    /** The loaded resource, on the main thread. */
    void onResourceReady(Z resource);

    /** The request was cleared; the target should drop the resource it shows. */
    void onLoadCleared(Drawable placeholder);

    /** The request currently loading into this target, or null. */
    b_2 getRequest();

    void setRequest(b_2 request);

    void onStart();

    void onStop();

    void onDestroy();
}
