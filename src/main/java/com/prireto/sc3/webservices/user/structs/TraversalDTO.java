package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

/** The media relay (NAT traversal) the account is given at sign-in. */
public class TraversalDTO {
    @SerializedName("host")
    public String host;
    @SerializedName("port")
    public int port;
}
