// Stand-in for Firebase's instance id (the push token service), which needs Google Play services: one random
// token per sender and scope for the life of the app's process.
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken(String senderId, String scope) {
        return tokens.computeIfAbsent(senderId + "/" + scope, key -> {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        });
    }
}
