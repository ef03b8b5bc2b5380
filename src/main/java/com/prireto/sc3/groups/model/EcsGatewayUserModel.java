package com.prireto.sc3.groups.model;

/**
 * A gateway user's uid and name; nothing here sets either field.
 */
public class EcsGatewayUserModel {
    private String uid;
    private String name;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
