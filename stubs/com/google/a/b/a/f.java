/*
 * Stand-in for the YouTube Data API v3 client's request base, a class the YouTube connector does
 * not name: the list requests of com.google.a.b.a.a_2 extend it. It sends a real HTTP GET to the
 * client's root URL plus the resource path, with part, key, fields and the request's own public
 * fields that are set as query parameters, and parses the JSON answer into the response model.
 * An error status with a JSON error body becomes com.google.a.a.a.a.b.
 */
package com.google.a.b.a;

import com.google.a.a.a.a.b;
import com.google.a.a.b.o;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class f<T> {

    private final a_2 mService;
    private final String mPath;
    private final Class<T> mResponseClass;
    private final Map<String, String> mParameters = new LinkedHashMap<>();

    protected f(a_2 service, String path, String part, Class<T> responseClass) {
        mService = service;
        mPath = path;
        mResponseClass = responseClass;
        mParameters.put("part", part);
    }

    /**
     * Sets the API key.
     */
    public f<T> b(String key) {
        mParameters.put("key", key);
        return this;
    }

    /**
     * Sets the fields the response is limited to.
     */
    public f<T> a(String fields) {
        mParameters.put("fields", fields);
        return this;
    }

    /**
     * Sends the request and parses the response.
     *
     * @return The response model.
     * @throws b When the server answers with an error status and a JSON error body.
     * @throws IOException When the request fails otherwise.
     */
    public T c() throws IOException {
        Map<String, Object> parameters = new LinkedHashMap<>(mParameters);
        try {
            for (Field field : getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.get(this) != null) {
                    parameters.put(field.getName(), field.get(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        StringBuilder url = new StringBuilder(mService.mRootUrl).append(mPath);
        char separator = '?';
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                url.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue().toString(), "UTF-8"));
                separator = '&';
            }
        }

        o request = mService.mTransport.a(url.toString());
        if (mService.mInitializer != null) {
            mService.mInitializer.initialize(request);
        }
        int status = request.a(mService.mApplicationName);
        String body = request.b();
        if (status >= 300) {
            JSONObject error = mService.mJsonFactory.a(body).optJSONObject("error");
            if (error == null) {
                throw new IOException("HTTP " + status);
            }
            throw new b(status, mService.mJsonFactory.a(error, com.google.a.a.a.a.a.class));
        }
        return mService.mJsonFactory.a(mService.mJsonFactory.a(body), mResponseClass);
    }
}
