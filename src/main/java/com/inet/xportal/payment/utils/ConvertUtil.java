/*
 * Converts between JSON text, Java objects, lists and maps through one shared Jackson mapper. The
 * helpers that read or write strings catch Jackson errors and return null, so callers must
 * null-check their results. The object-to-object conversion lets its exception through instead.
 */
package com.inet.xportal.payment.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertUtil {

    /**
     * Configured once at class load. Unknown JSON properties are ignored rather than failing, and
     * an empty string read into an object-typed target becomes null.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);

    public static <T> T toObject(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException ex) {
            return null;
        }
    }

    public static <T> T toObject(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Unlike the String overloads, a failed conversion propagates as Jackson's
     * IllegalArgumentException instead of returning null.
     */
    public static <T> T toObject(Object obj, TypeReference<T> type) {
        return MAPPER.convertValue(obj, type);
    }

    /**
     * A null object gives an empty string, not the JSON literal "null"; a serialization error
     * gives null.
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "";
        }

        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            return null;
        }
    }

    public static <T> List<T> toList(String json, Class<T> clazz) {
        try {
            CollectionType collectionType = MAPPER.getTypeFactory().constructCollectionType(List.class, clazz);
            return MAPPER.readValue(json, collectionType);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Arguments are read as key, value pairs, e.g. ("id", 5, "name", null) yields {id=5}. Pairs
     * with a null value are dropped, and an odd count reads past the end and throws.
     */
    public static Map<String, Object> toMap(Object... parameters) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < parameters.length; i++, i++) {
            if (parameters[i + 1] != null) {
                map.put(parameters[i].toString(), parameters[i + 1]);
            }
        }
        return map;
    }

    /**
     * Unlike toString, a null object is written as the text "null".
     */
    public static String convertObjToStr(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
