package com.prireto.sc3.groups.cci.responses;

/**
 * A gateway response to a group request; result 1 means success.
 */
public class BaseCciResponse {
    private String groupUid;
    private String requestId;
    private int result;
    private String error;

    public String getGroupUid() {
        return groupUid;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
