/*
 * Stand-in for the image loader's string signature under its shortened name
 * (com.bumptech.glide.g.c): keys made from equal strings are equal.
 */
package com.bumptech.glide.g;

import com.bumptech.glide.load.c_2;

public final class c implements c_2 {
    private final String mSignature;

    public c(String signature) {
        mSignature = signature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof c && mSignature.equals(((c) o).mSignature);
    }

    @Override
    public int hashCode() {
        return mSignature.hashCode();
    }

    @Override
    public String toString() {
        return "StringSignature{" + mSignature + "}";
    }
}
