/*
 * A request to the gateway to create a group, typed "add_group"; its random request id comes from
 * CciRequest.
 */
package com.prireto.sc3.groups.cci.requests;

public class AddGroupCciRequest extends CciRequest {
    public final String accessibility;
    public final String direction;
    public final String groupName;
    /**
     * The caller's array is stored as passed.
     */
    public final GroupMember[] members;

    public AddGroupCciRequest(String accessibility, String direction, String groupName, GroupMember[] members) {
        super("add_group");
        this.accessibility = accessibility;
        this.direction = direction;
        this.groupName = groupName;
        this.members = members;
    }
}
