package com.prireto.sc3.groups.cci.notifications;

import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.groups.cci.responses.AddGroupCciResponse;

/**
 * Tells a member that a group with it was created.
 */
public class AddGroupCciNotification extends AddGroupCciResponse {
    private GroupMember[] memberList;

    public GroupMember[] getMemberList() {
        return memberList;
    }
}
