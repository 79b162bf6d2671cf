package org.velreria.app07;

import com.bumptech.glide.request.Request;

/**
 * Keeps the image request of a target that holds none itself (see StatelessTarget).
 */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}
