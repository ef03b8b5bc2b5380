package com.prireto.sc3.groups;

import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.storage.dao.DbContact;

/**
 * Sends group requests (create, list, edit members, leave) to the gateway.
 */
public interface GroupManager {

    void requestMemberList(DbContact group);

    void leaveGroup(DbContact group);

    void sendEditMembersRequest(DbContact group, GroupMember... members);

    /**
     * No contact can relay group requests to the gateway.
     */
    class NoEcsControlUserException extends RuntimeException {
    }
}
