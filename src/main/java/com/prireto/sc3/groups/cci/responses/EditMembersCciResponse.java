package com.prireto.sc3.groups.cci.responses;

import com.prireto.sc3.groups.cci.requests.GroupMember;

/**
 * The answer to a member edit: the base result fields, actorUid, the members as returned, and
 * failedMembers pairing uids with reasons.
 */
public class EditMembersCciResponse extends BaseCciResponse {
    private String actorUid;
    private GroupMember[] members;
    private FailedMember[] failedMembers;

    public String getActorUid() {
        return actorUid;
    }

    public GroupMember[] getMembers() {
        return members;
    }

    public FailedMember[] getFailedMembers() {
        return failedMembers;
    }
}
