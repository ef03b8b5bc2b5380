/*
 * Gson-mapped user API response that extends UserAPIResponse with service URLs, certificates,
 * traversal settings, identity fields and a token with its expiry. The identity strings default to
 * "" and the expiry to 0, so keys absent from the JSON leave these values instead of null. The
 * other fields have no default and stay null when their key is missing.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

import com.prireto.sc3.groups.model.EcsGatewayUserModel;

import java.util.List;
import java.util.Map;

public class UserAPIUserResponse extends UserAPIResponse {
    @SerializedName("apiversion")
    public String apiVersion;
    /**
     * Holds whatever name-to-value pairs the server sends under "certs".
     */
    @SerializedName("certs")
    public Map<String, String> certificates;
    @SerializedName("sip")
    public String sipApiUrl;
    @SerializedName("sip_cert")
    public String sipCert;
    @SerializedName("switch")
    public String switchUrl;
    @SerializedName("traversal")
    public TraversalDTO traversal;
    @SerializedName("vault")
    public String vaultUrl;
    @SerializedName("uid")
    public String uid = "";
    @SerializedName("did")
    public String did = "";
    @SerializedName("refid")
    public String refid = "";
    /**
     * Mapped from the JSON key "expiry" and read through getTimestamp.
     */
    @SerializedName("expiry")
    public long timestamp = 0;
    @SerializedName("token")
    public String token = "";
    @SerializedName("msisdn")
    public String msisdn = "";
    /** The group control users that take this account's group requests. */
    @SerializedName("ecs_users")
    public List<EcsGatewayUserModel> ecsUsers;

    /**
     * refid, msisdn and ecsUsers have no getter and are read through their public fields.
     */
    public String getUid() {
        return this.uid;
    }

    public String getDid() {
        return this.did;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getToken() {
        return this.token;
    }

    public TraversalDTO getTraversal() {
        return this.traversal;
    }

    public String getSwitchUrl() {
        return this.switchUrl;
    }

    /**
     * Returns the value of the "vault" key.
     */
    public String getVault() {
        return this.vaultUrl;
    }

    public String getSipApiUrl() {
        return this.sipApiUrl;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Returns the map object itself, so changes made by a caller show up in this response.
     */
    public Map<String, String> getCertificates() {
        return this.certificates;
    }

    public String getSipCert() {
        return this.sipCert;
    }
}
