/*
 * A Volley request that sends an optional JSON body and hands the reply text to its listener. The
 * constructor fixes a UTC date string once. getHeaders sends it as the Date header. When the
 * listener is a BaseApiRequest that needs auth, getHeaders also builds a string from the method,
 * content type, that date, the full URL's path and query and the body, then signs it with sign.
 * buildUrl and reduceUrl derive the two URLs the constructor takes: the one Volley sends to and
 * the one whose path is signed.
 */
package com.prireto.sc3.webservices;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JSON request to one of the APIs. The answer body goes to the listener as a String. When its
 * listener (a {@link BaseApiRequest}) requires auth, the request is signed for the signed-in user.
 */
public class ApiRequest extends Request<String> {
    public enum APIType { USER }

    public final URL fullUrl;
    public final String body;
    public final APIType apiType;
    private final Response.Listener<String> listener;
    /**
     * Set once, so every call to getHeaders, including Volley retries, sends and signs the same
     * date.
     */
    private final String date;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ApiRequest(int method, URL url, URL fullUrl, String body, Response.Listener listener, Response.ErrorListener errorListener, APIType apiType) {
        // Volley sends to url; fullUrl is read only when signing.
        super(method, url.toString(), errorListener);
        this.fullUrl = fullUrl;
        this.body = body;
        this.listener = listener;
        this.apiType = apiType;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.date = format.format(new Date());
        // Volley will neither store nor serve a cached reply for this request.
        setShouldCache(false);
    }

    /** The base URL with the given query parameters. */
    public static URL buildUrl(String baseUrl, Map<String, String> params) {
        try {
            // E.g. params {a=1, b=x y} give baseUrl + "?a=1&b=x%20y", in the map's iteration
            // order; an empty map leaves baseUrl unchanged.
            return new URL(params.isEmpty() ? baseUrl : baseUrl + "?" + NetworkFunctions.toQueryString(params));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The URL without its query. */
    public static URL reduceUrl(URL url) {
        try {
            // Keeps protocol, host, port and path; query and fragment are dropped.
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Date, and for signed requests "Authorization: Prireto uid:did:signature", the signature being
     * the HMAC-SHA256, keyed with the user's token, of method, content type, date, path and body.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Date", date);
        if (listener instanceof BaseApiRequest && ((BaseApiRequest) listener).requiresAuth) {
            // Any method other than POST is written as GET. Lines join with \n, getFile includes
            // the query, and a null body adds nothing after the last \n.
            String toSign = (getMethod() == Method.POST ? "POST" : "GET") + "\nContent-Type: " + getBodyContentType()
                    + "\nDate: " + date + "\n" + fullUrl.getFile() + "\n" + (body == null ? "" : body);
            headers.put("Authorization", "Prireto " + PrivateStorage.getString(PrivateKey.USER_UID) + ":"
                    + PrivateStorage.getString(PrivateKey.USER_DID) + ":"
                    + sign(toSign, PrivateStorage.getString(PrivateKey.USER_SIGNALLING_TOKEN)));
        }
        return headers;
    }

    public static String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps the Base64 on one line, as a header value needs.
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decoded as UTF-8 whatever charset the reply declares.
        String text = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
