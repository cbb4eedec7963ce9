package com.fendavan.sdk.analytics;

import java.util.List;

/**
 * Body of one events batch.
 */
public class Analytics {
    public List<Event> events;
    public String applicationSessionUUID;
}
