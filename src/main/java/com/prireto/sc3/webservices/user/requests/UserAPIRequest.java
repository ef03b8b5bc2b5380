package com.prireto.sc3.webservices.user.requests;

import com.android.volley.Response;
import com.prireto.sc3.webservices.ApiListener;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.user.UserAPI;

/**
 * A request to the user API; its answers and failures go to {@link UserAPI}.
 */
public abstract class UserAPIRequest extends BaseApiRequest implements Response.Listener<Object>, Response.ErrorListener {
    public ApiRequest apiRequest;
    public UserAPIListener listener;

    public UserAPIRequest() {
        super(UserAPI.instance);
        this.listener = UserAPI.instance;
    }

    public interface UserAPIListener extends ApiListener {
        void onRequestFailed();
    }
}
