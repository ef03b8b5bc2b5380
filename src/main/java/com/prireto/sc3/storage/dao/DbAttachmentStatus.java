package com.prireto.sc3.storage.dao;

/**
 * Where an attachment's file is, stored by ordinal.
 */
public enum DbAttachmentStatus {
    SERVER,
    DOWNLOADING,
    DOWNLOADED,
    EXPIRED;

    public static DbAttachmentStatus getStatus(int status) {
        return values()[status];
    }
}
