/*
 * Stand-in for the Google API client's JSON factory under its shortened name
 * (com.google.a.a.c.a.a), written from the YouTube connector, which passes one to the YouTube
 * client builder. Parses with org.json and fills the public fields of the model classes: a field
 * takes the JSON member of its name (a trailing "__", as in default__, is left off), nested
 * objects fill the field's class, arrays fill a List of the element class, and other values go
 * through the class's String constructor (String, the date-time) or Integer.
 */
package com.google.a.a.c.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class a {

    /**
     * Parses JSON text.
     *
     * @param text JSON text of an object.
     * @return The object.
     * @throws IOException If the text is not a JSON object.
     */
    public JSONObject a(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Not a JSON object", e);
        }
    }

    /**
     * Fills a new instance of the model class from a JSON object.
     *
     * @param json JSON object.
     * @param type Model class, with a public no-argument constructor and public fields.
     * @return The filled instance.
     */
    public <T> T a(JSONObject json, Class<T> type) throws IOException {
        try {
            T result = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                String name = field.getName();
                if (name.endsWith("__")) {
                    name = name.substring(0, name.length() - 2);
                }
                if (json.has(name) && !json.isNull(name)) {
                    field.set(result, value(json.get(name), field.getType(),
                            field.getGenericType()));
                }
            }
            return result;
        } catch (ReflectiveOperationException | JSONException | RuntimeException e) {
            throw new IOException("Cannot read " + type.getName() + " from JSON", e);
        }
    }

    private Object value(Object value, Class<?> type, Type genericType)
            throws IOException, ReflectiveOperationException, JSONException {
        if (value instanceof JSONObject) {
            return a((JSONObject) value, type);
        }
        if (value instanceof JSONArray) {
            Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(value(array.get(i), (Class<?>) elementType, elementType));
            }
            return list;
        }
        if (type == Integer.class) {
            return Integer.valueOf(value.toString());
        }
        return type.getConstructor(String.class).newInstance(value.toString());
    }
}
