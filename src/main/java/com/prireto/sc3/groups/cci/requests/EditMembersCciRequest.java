/*
 * Asks the gateway to change the members of group groupUid; typed "edit_members".
 */
package com.prireto.sc3.groups.cci.requests;

public class EditMembersCciRequest extends CciRequest {
    public final String groupUid;
    public final GroupMember[] members;

    public EditMembersCciRequest(String groupUid, GroupMember[] members) {
        super("edit_members");
        this.groupUid = groupUid;
        this.members = members;
    }
}
