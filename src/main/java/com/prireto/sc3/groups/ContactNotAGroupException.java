package com.prireto.sc3.groups;

/**
 * A group request was made for a contact that is not a group.
 */
public class ContactNotAGroupException extends RuntimeException {
    public ContactNotAGroupException(String uid, String displayName) {
        super(String.format("Contact %s (%s) is not a group", uid, displayName));
    }
}
