package com.prireto.sc3.storage.dao;

/**
 * The delivery state of a sent item, stored by ordinal.
 */
public enum DbMessageStatus {
    NONE,
    PENDING_KX,
    SENDING,
    SENDFAILED,
    FAILED_NETWORK,
    SENT;

    /** Whether the server took the item. */
    public boolean isSentSate() {
        return this == SENT;
    }
}
