/*
 * Stand-in for the image loader's empty signature under its shortened name
 * (com.bumptech.glide.g.b): a() gives the one key that stands for "no signature".
 */
package com.bumptech.glide.g;

import com.bumptech.glide.load.c_2;

public final class b implements c_2 {
    private static final b EMPTY = new b();

    private b() {
    }

    public static b a() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
