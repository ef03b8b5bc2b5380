package com.prireto.sc3.groups;

/**
 * Whether all members of a group may write to it, or only its managers; mode is the value the
 * gateway and the contact rows use.
 */
public enum GroupDirectionEnum {
    TWO_WAY_GROUP("two_way"),
    ONE_WAY_GROUP("one_way");

    public final String mode;

    GroupDirectionEnum(String mode) {
        this.mode = mode;
    }
}
