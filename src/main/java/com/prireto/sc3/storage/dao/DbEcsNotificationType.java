package com.prireto.sc3.storage.dao;

/**
 * Group events that are shown in the group's conversation.
 */
public enum DbEcsNotificationType {
    GROUP_CREATED,
    GROUP_DELETED,
    USER_ADDED,
    USER_LEFT,
    USER_LEAVING,
    USER_REMOVED
}
