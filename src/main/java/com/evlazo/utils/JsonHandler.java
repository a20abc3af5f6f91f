package com.evlazo.utils;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

/**
 * JSON through one shared Jackson mapper. The models bind by their getters/setters and public
 * fields and declare only the properties the app reads, so properties a model does not know are
 * skipped rather than failing the parse. Failures are logged and give null.
 */
public class JsonHandler {

    private static final String TAG = JsonHandler.class.getSimpleName();

    /**
     * Thread-safe once configured; requests are parsed on Volley's network threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * Returns null for null input and for text that does not parse into clazz.
     */
    public static <T> T parseNormal(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            Log.e(TAG, "could not parse json into " + clazz.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Returns null when the object cannot be written.
     */
    public static String stringifyNormal(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            Log.e(TAG, "could not write json", e);
            return null;
        }
    }

    /**
     * Writes the object with mixIn's value registered as Jackson mix-in for its key class, e.g.
     * Plan with Plan.PlanImageMixin to leave the images out. The shared mapper is not changed.
     */
    public static String stringifyMixIn(Object object, Map.Entry<Class<?>, Class<?>> mixIn) {
        try {
            ObjectMapper mapper = OBJECT_MAPPER.copy();
            mapper.addMixIn(mixIn.getKey(), mixIn.getValue());
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            Log.e(TAG, "could not write json with mix-in", e);
            return null;
        }
    }
}
