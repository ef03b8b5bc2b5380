package com.prireto.sc3.groups.cci.requests;

import java.util.UUID;

/**
 * A request to the group gateway; the response carries the same request id.
 */
public abstract class CciRequest {
    public final String type;
    public final String requestId = UUID.randomUUID().toString();

    protected CciRequest(String type) {
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }
}
