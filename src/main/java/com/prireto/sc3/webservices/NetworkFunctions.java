package com.prireto.sc3.webservices;

import android.net.Uri;

import com.google.gson.Gson;

import java.util.Map;

public class NetworkFunctions {
    public static final Gson jsonSerializer = new Gson();

    /** This deployment's API key id and shared secret, masked (Utils.xorCrypt unmasks them). */
    public static final String MASKED_API_KEY = ").;4>34w;**";
    public static final String MASKED_API_SECRET = ").;4>34w)2;(?>w)?9(?.";

    /** "a=1&b=2", each key and value URL-encoded; "" for no parameters. */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }
}
