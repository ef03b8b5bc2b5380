package com.prireto.sc3.storage.dao;

/**
 * An item shown in a conversation: a message, an attachment, a call or a key exchange.
 */
public abstract class DbConversationItem {

    public abstract Long getId();

    public abstract long getConversationId();

    public abstract java.util.Date getTimestamp();

    public abstract boolean getIncoming();

    public abstract boolean getRead();
}
