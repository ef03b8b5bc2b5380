/*
 * Asks the gateway for the members of group groupUid; typed "list_members".
 */
package com.prireto.sc3.groups.cci.requests;

public class ListMembersCciRequest extends CciRequest {
    public final String groupUid;

    public ListMembersCciRequest(String groupUid) {
        super("list_members");
        this.groupUid = groupUid;
    }
}
