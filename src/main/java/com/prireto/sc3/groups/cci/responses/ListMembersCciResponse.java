package com.prireto.sc3.groups.cci.responses;

import com.prireto.sc3.groups.cci.requests.GroupMember;

/**
 * Answer to a member list request: the group's members, beside the base result fields.
 */
public class ListMembersCciResponse extends BaseCciResponse {
    private GroupMember[] members;

    public GroupMember[] getMembers() {
        return members;
    }
}
