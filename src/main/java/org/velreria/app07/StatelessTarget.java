package org.velreria.app07;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.Target;

/*
This is the same as SimpleTarget, but it doesn't hold anything. It is provided so that we don't
hold a copy of the request in the Target.
 */

public abstract class StatelessTarget<Z> implements Target<Z>  {

    /**
     * The request is kept in the shared holder instead of in this target. getRequest and
     * setRequest pass straight through to it.
     */
    private RequestHolder requestHolder;

    /**
     * The holder must be non-null, because both request methods dereference it.
     */
    public StatelessTarget(RequestHolder holder)
    {
        requestHolder = holder;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public Request getRequest() {
        return requestHolder.getRequest();
    }

    @Override
    public void setRequest(Request request) {
        requestHolder.setRequest(request);
    }
}
