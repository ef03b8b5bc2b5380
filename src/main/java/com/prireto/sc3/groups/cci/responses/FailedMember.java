package com.prireto.sc3.groups.cci.responses;

/**
 * Pairs a member uid with the reason the gateway gave for it.
 */
public class FailedMember {
    private String uid;
    private String reason;

    public String getUid() {
        return uid;
    }

    public String getReason() {
        return reason;
    }
}
