/*
 * The gateway's answer to group creation: besides the base result fields, the group's names and
 * description, and failedMembers with a reason for each uid.
 */
package com.prireto.sc3.groups.cci.responses;

public class AddGroupCciResponse extends BaseCciResponse {
    private String groupName;
    private String displayName;
    private String groupDescription;
    private FailedMember[] failedMembers;

    public String getGroupName() {
        return groupName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public FailedMember[] getFailedMembers() {
        return failedMembers;
    }
}
