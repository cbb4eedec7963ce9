package com.fendavan.sdk.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <b>Object, represents analytics event</b>
 * <p>
 * See {@link RokoLogger#addEvents(java.util.Collection)}, {@link RokoLogger#addEvents(Event...)}
 */
public class Event {

    /**
     * Create event with specific name and empty properties
     */
    public Event(String name) {
        this.name = name;
    }

    /**
     * Create event with specific name and properties
     */
    public Event(String name, Map<String, Object> properties) {
        this.name = name;
        // The given map replaces the default LinkedHashMap as is, so later set() calls write into
        // the caller's map.
        this.properties = properties;
    }

    /**
     * Set event property value
     */
    public Event set(String property, Object value) {
        // Keys that are null or longer than 256 characters are silently dropped.
        // filterInvalidEvents applies the same length rule again before sending.
        if (property != null && property.length() <= 256) properties.put(property, value);
        return this;
    }

    /**
     * Event name
     */
    public String name;

    /**
     * Event properties
     */
    public Map<String, Object> properties = new LinkedHashMap<>();

}
