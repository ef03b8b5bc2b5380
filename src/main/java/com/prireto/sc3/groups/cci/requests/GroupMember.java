package com.prireto.sc3.groups.cci.requests;

/**
 * A member as group requests and responses carry it. Role bits: 4 member, 8 manager; 0 in an edit
 * request means leaving.
 */
public class GroupMember {
    private String uid;
    private String outgoingId;
    private int role;
    private int status;
    private String displayName;
    private String change;
    private int action;

    public GroupMember(String uid, String outgoingId, int role) {
        this.uid = uid;
        this.outgoingId = outgoingId;
        this.role = role;
    }

    public String getUid() {
        return uid;
    }

    public String getOutgoingId() {
        return outgoingId;
    }

    public int getRole() {
        return role;
    }

    public int getStatus() {
        return status;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** "added", "edited" or "removed" in an edit response. */
    public String getChange() {
        return change;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isAccountManager() {
        return (role & 8) != 0;
    }
}
