package com.prireto.sc3.storage.dao;

/**
 * A conversation item that is sent through the message API and carries a delivery status.
 */
public interface DbMessageApiItem {

    String getGuid();

    String getRequestId();

    int getMessageStatus();

    void updateStatus(DbMessageStatus status);
}
