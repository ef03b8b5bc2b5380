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
    SENT,
    RECEIVED,
    READ;

    /** Whether the server took the item (the recipient may have received or read it since). */
    public boolean isSentState() {
        return compareTo(SENT) >= 0;
    }
}
