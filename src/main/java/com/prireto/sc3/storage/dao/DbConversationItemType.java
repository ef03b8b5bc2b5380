package com.prireto.sc3.storage.dao;

/**
 * The kinds of conversation item, one per item table.
 */
public enum DbConversationItemType {
    MESSAGE,
    ATTACHMENT,
    CALL,
    KEY_EXCHANGE
}
