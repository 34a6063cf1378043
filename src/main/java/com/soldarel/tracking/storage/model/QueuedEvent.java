package com.soldarel.tracking.storage.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry read from the event stream: its entry id, its type ("bid" or "tracking") and the JSON
 * payload of the record.
 */
public class QueuedEvent {
    @JsonProperty("id")
    private String id;
    /**
     * Other types can appear on the stream. The cold worker leaves such entries pending rather
     * than archiving them.
     */
    @JsonProperty("type")
    private String type;
    @JsonProperty("payload")
    private String payload;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }
}
