package org.velreria.app07;

import com.bumptech.glide.f.b_2;

/**
 * Keeps the image request of a target that holds none itself (see StatelessTarget).
 */
public interface RequestHolder {
    b_2 getRequest();

    void setRequest(b_2 request);
}
