// Stand-in for the user API (user/v3/: signup, auth, profile, reset, verified, resend_verified), push
// registration (push/v3/register/) and the message API (message/v3/: send, all/, status/) over HTTPS on
// this machine, with self-signed keys made at start; the file vault (file/v3/) on a port of its own;
// with startSwitch, also the signalling switch
// (SignallingServer) and the media relay (MediaRelay) for the accounts it holds. Messages for the
// group control server go to it (GroupControlServer).
// Run: see README ("Stand-ins"); from tests: StandInServer.start(0).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prireto.sc3.stubs.SignallingServer;
import com.ralsalix.stubs.MediaRelay;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.networking.AndroidCaStoreProvider;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public class StandInServer {
    /** One account: its sign-up data, whether its e-mail is verified, its devices' ids and tokens. */
    public static class Account {
        public String uid, email, password, firstName, lastName, fingerprint, publicKey;
        public boolean verified;
        public final Map<String, String> tokens = new HashMap<>(); // did -> token
        public final Map<String, String> devices = new HashMap<>(); // device id -> did
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<>()); // e-mail -> account
    /** Bodies of accepted profile updates and push registrations, in arrival order. */
    public final List<JsonObject> profileUpdates = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> pushRegistrations = Collections.synchronizedList(new ArrayList<>());
    /** Messages sent through the message API, each with its guid, sender and timestamp added, in arrival order. */
    public final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<>());
    /** Statuses reported for messages: guid -> last status (RECEIVED, READ). */
    public final Map<String, String> messageStatuses = Collections.synchronizedMap(new HashMap<>());
    /** How often a device fetched its message list. */
    public final AtomicInteger messageListFetches = new AtomicInteger();
    /** PEMs of the api, vault and switch certificates, as the sign-in answer hands them out. */
    public final Map<String, String> certificates = new HashMap<>();
    public final Map<String, KeyStore> keyStores = new HashMap<>();
    /** The group control server: its control users are named at sign-in, messages to it and its groups go to it. */
    public final GroupControlServer groupControl = new GroupControlServer(this);

    private final HttpsServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(int port) throws Exception {
        for (String type : new String[]{"api", "vault", "switch"}) {
            makeKey(type);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStores.get("api"), new char[0]);
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/user/v3/signup/", e -> handle(e, this::signUp));
        server.createContext("/user/v3/auth/", e -> handle(e, this::signIn));
        server.createContext("/user/v3/profile/", e -> handle(e, this::profile));
        server.createContext("/user/v3/reset/", e -> handle(e, this::reset));
        server.createContext("/user/v3/verified/", e -> handle(e, this::verified));
        server.createContext("/user/v3/resend_verified/", e -> handle(e, this::resendVerified));
        server.createContext("/push/v3/register/", e -> handle(e, this::pushRegister));
        server.createContext("/message/v3/", e -> handle(e, this::sendMessage));
        server.createContext("/message/v3/all/", e -> handle(e, this::allMessages));
        server.createContext("/message/v3/status/", e -> handle(e, this::messageStatus));
        server.start();
        startVault();
    }

    /** Starts on the port (0: any free one) and installs its certificates as user CAs of the Android host. */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in user API at " + s.url());
        s.startSwitch(443);
        System.out.println("Stand-in switch on port 443, media relay on UDP port " + s.relay.getPort());
    }

    /** The switch and the relay, once startSwitch has started them. */
    public SignallingServer signalling;
    public MediaRelay relay;

    /** Starts the relay and the switch on the port, with the "switch" key, admitting the devices signed in here. */
    public SignallingServer startSwitch(int port) throws Exception {
        relay = new MediaRelay(new DatagramSocket(0)).start();
        signalling = SignallingServer.tls(keyStores.get("switch"), port, relay.getPort(), this::publicKey, this::pushToken, (uid, did, token) -> {
            for (Account account : accounts.values()) {
                if (account.uid.equals(uid) && token.equals(account.tokens.get(did))) return true;
            }
            return false;
        }).start();
        groupControl.onNewMessage = uid -> signalling.notify(uid, "{\"type\":\"msg_new\",\"payload\":{}}");
        return signalling;
    }

    /** The key directory: a user's public key as its profile holds it, null when none. */
    public byte[] publicKey(String uid) {
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                if (account.uid.equals(uid) && account.publicKey != null) return Base64.getDecoder().decode(account.publicKey);
            }
        }
        return null;
    }

    /** The push token last registered at the push API for a user's device, null when none. */
    public String pushToken(String uid) {
        synchronized (pushRegistrations) {
            return pushRegistrations.stream().filter(r -> uid.equals(text(r, "uid"))).reduce((a, b) -> b).map(r -> text(r, "token")).orElse(null);
        }
    }

    /** The API URL to give the app: https://localhost:port/ */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        vault.stop(0);
        if (signalling != null) {
            signalling.close();
            relay.close();
        }
    }

    /** The link the verification e-mail carries. */
    public String verificationLink(String uid) {
        return url() + "user/v3/verified/?uid=" + uid;
    }

    private interface Handler {
        Object[] handle(HttpExchange exchange, JsonObject body) throws Exception; // {status, answer}
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Object[] result;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            exchange.setAttribute("body", text);
            result = handler.handle(exchange, body);
        } catch (Exception e) {
            result = code(400, "ERROR_MISSING_FIELDS");
        }
        byte[] answer = gson.toJson(result[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) result[0], answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Object[] code(int status, String code) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        return new Object[]{status, answer};
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static boolean blank(String... values) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) return true;
        }
        return false;
    }

    private Object[] signUp(HttpExchange exchange, JsonObject body) {
        String email = text(body, "email"), password = text(body, "password");
        if (blank(email, password, text(body, "first_name"))) return code(400, "ERROR_MISSING_FIELDS");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return code(400, "ERROR_INVALID_EMAIL");
        if (accounts.containsKey(email.toLowerCase())) return code(409, "ERROR_ACCOUNT_EXISTS");
        Account account = new Account();
        account.uid = UUID.randomUUID().toString();
        account.email = email;
        account.password = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
        account.firstName = text(body, "first_name");
        account.lastName = text(body, "last_name");
        account.fingerprint = text(body, "fingerprint");
        accounts.put(email.toLowerCase(), account);
        System.out.println("[stand-in] verification e-mail to " + email + ": " + verificationLink(account.uid));
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", "SIGN_UP_SUCCESS");
        answer.put("uid", account.uid);
        return new Object[]{200, answer};
    }

    private Object[] signIn(HttpExchange exchange, JsonObject body) throws Exception {
        String email = text(body, "email"), password = text(body, "password"), deviceId = text(body, "device_id");
        if (blank(email, password)) return code(400, "ERROR_MISSING_FIELDS");
        Account account = accounts.get(email.toLowerCase());
        if (account == null || !account.password.equals(password)) return code(401, "ERROR_INVALID_CREDENTIALS");
        if (!account.verified) return code(403, "ERROR_EMAIL_NOT_VERIFIED");
        String key = deviceId == null ? "" : deviceId;
        boolean newDevice = !account.devices.containsKey(key) && !account.devices.isEmpty();
        String did = account.devices.computeIfAbsent(key, k -> UUID.randomUUID().toString());
        String token = hex(16);
        account.tokens.put(did, token);
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", newDevice ? "SIGN_IN_SUCCESS_NEW_DEVICE" : "SIGN_IN_SUCCESS");
        answer.put("uid", account.uid);
        answer.put("did", did);
        answer.put("token", token);
        answer.put("expiry", System.currentTimeMillis() / 1000 + 86400);
        answer.put("apiversion", "3");
        answer.put("switch", "localhost");
        answer.put("vault", vaultUrl());
        answer.put("refid", account.uid);
        answer.put("msisdn", "");
        answer.put("certs", certificates);
        answer.put("ecs_users", groupControl.users());
        return new Object[]{200, answer};
    }

    /** The account and device a request's "Authorization: Prireto uid:did:signature" is valid for, or null. */
    private Account authorized(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Prireto ")) return null;
        String[] parts = header.substring(8).split(":");
        if (parts.length != 3) return null;
        for (Account account : accounts.values()) {
            String token = account.uid.equals(parts[0]) ? account.tokens.get(parts[1]) : null;
            if (token != null) {
                String toSign = exchange.getRequestMethod() + "\nContent-Type: application/json\nDate: "
                        + exchange.getRequestHeaders().getFirst("Date") + "\n" + exchange.getRequestURI() + "\n" + exchange.getAttribute("body");
                if (MessageDigest.isEqual(hmac(token, toSign).getBytes(), parts[2].getBytes())) return account;
            }
        }
        return null;
    }

    private Object[] profile(HttpExchange exchange, JsonObject body) throws Exception {
        Account account = authorized(exchange);
        if (account == null) return code(401, "ERROR_UNAUTHORIZED");
        if (text(body, "first_name") != null) account.firstName = text(body, "first_name");
        if (text(body, "last_name") != null) account.lastName = text(body, "last_name");
        if (text(body, "public_key") != null) account.publicKey = text(body, "public_key");
        if (text(body, "fingerprint") != null) account.fingerprint = text(body, "fingerprint");
        profileUpdates.add(body);
        groupControl.onProfile(account);
        return code(200, "PROFILE_UPDATE_SUCCESS");
    }

    private Object[] reset(HttpExchange exchange, JsonObject body) {
        String account = text(body, "account");
        if (blank(account)) return code(400, "ERROR_MISSING_FIELDS");
        System.out.println("[stand-in] password reset e-mail to " + account);
        return code(200, "RESET_PASSWORD_SUCCESS");
    }

    private Object[] verified(HttpExchange exchange, JsonObject body) {
        String query = exchange.getRequestURI().getQuery();
        String uid = query != null && query.startsWith("uid=") ? query.substring(4) : text(body, "uid");
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                account.verified = true;
                return code(200, "EMAIL_VERIFIED_SUCCESS");
            }
        }
        return code(404, "ERROR_UNKNOWN_RESPONSE");
    }

    private Object[] resendVerified(HttpExchange exchange, JsonObject body) {
        String uid = text(body, "uid");
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                System.out.println("[stand-in] verification e-mail to " + account.email + ": " + verificationLink(uid));
                return code(200, "RESEND_VERIFICATION_SUCCESS");
            }
        }
        return code(404, "ERROR_UNKNOWN_RESPONSE");
    }

    /**
     * Push registration, signed as CsgApiPoster signs: "Prireto key:signature", the signature being the
     * HMAC-SHA256 (keyed with the app's shared secret) of method, content type, date, path, the body's
     * HMAC and the device's token.
     */
    private Object[] pushRegister(HttpExchange exchange, JsonObject body) throws Exception {
        String uid = text(body, "uid"), did = text(body, "did"), token = text(body, "token");
        if (blank(uid, did, token)) return resultOf(0, "Missing fields", null);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        for (Account account : accounts.values()) {
            String deviceToken = account.uid.equals(uid) ? account.tokens.get(did) : null;
            if (deviceToken != null && header != null && header.startsWith("Prireto ")) {
                String secret = Utils.xorCrypt(NetworkFunctions.MASKED_API_SECRET);
                String[] auth = header.substring(8).split(" ");
                String query = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : auth.length > 1 ? auth[1] : "";
                String path = exchange.getRequestURI().getRawPath().substring(1) + "?" + query;
                String keyId = Base64.getEncoder().encodeToString(Utils.xorCrypt(NetworkFunctions.MASKED_API_KEY).getBytes(StandardCharsets.UTF_8));
                String toSign = exchange.getRequestMethod() + "\nContent-Type: application/json\nDate: " + exchange.getRequestHeaders().getFirst("Date")
                        + "\n" + path + "\n" + hmacBase64(secret, (String) exchange.getAttribute("body")) + "\n" + deviceToken;
                String signature = auth[0].substring(auth[0].indexOf(':') + 1);
                if (auth[0].startsWith(keyId + ":") && MessageDigest.isEqual(hmacBase64(secret, toSign).getBytes(), signature.getBytes())) {
                    pushRegistrations.add(body);
                    return resultOf(1, "Registered", token);
                }
            }
        }
        return resultOf(0, "Not authorized", null);
    }

    /** The uid of the account whose device signed the request as CsgApiPoster signs (see pushRegister), or null. */
    private String signedUid(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Prireto ")) return null;
        String[] auth = header.substring(8).split(" ");
        String query = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : auth.length > 1 ? auth[1] : "";
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String uid = params.get("uid"), did = params.get("did");
        for (Account account : accounts.values()) {
            String deviceToken = account.uid.equals(uid) ? account.tokens.get(did) : null;
            if (deviceToken == null) continue;
            String secret = Utils.xorCrypt(NetworkFunctions.MASKED_API_SECRET);
            String path = exchange.getRequestURI().getRawPath().substring(1) + "?" + query;
            String toSign = exchange.getRequestMethod() + "\nContent-Type: application/json\nDate: " + exchange.getRequestHeaders().getFirst("Date")
                    + "\n" + path + "\n" + hmacBase64(secret, (String) exchange.getAttribute("body")) + "\n" + deviceToken;
            String signature = auth[0].substring(auth[0].indexOf(':') + 1);
            if (MessageDigest.isEqual(hmacBase64(secret, toSign).getBytes(), signature.getBytes())) return uid;
        }
        return null;
    }

    /** A message for a recipient uid: kept with a new guid until the recipient reports it RECEIVED. */
    private Object[] sendMessage(HttpExchange exchange, JsonObject body) throws Exception {
        String sender = signedUid(exchange);
        if (sender == null) return code(401, "ERROR_NOT_AUTHORIZED");
        if (blank(text(body, "recipient"), text(body, "requestId"))) return code(400, "ERROR_MISSING_FIELDS");
        JsonObject message = body.deepCopy();
        String guid = UUID.randomUUID().toString();
        message.addProperty("guid", guid);
        message.addProperty("sender", sender);
        message.addProperty("timestamp", System.currentTimeMillis());
        messages.add(message);
        groupControl.onMessage(message);
        // The switch, when it runs, tells the recipient's device that a message waits.
        if (signalling != null) signalling.notify(text(message, "recipient"), "{\"type\":\"msg_new\",\"payload\":{}}");
        Map<String, Object> answer = new HashMap<>();
        answer.put("guid", guid);
        return new Object[]{200, answer};
    }

    /** The signed-in user's messages not yet reported RECEIVED, oldest first. */
    private Object[] allMessages(HttpExchange exchange, JsonObject body) throws Exception {
        String uid = signedUid(exchange);
        if (uid == null) return code(401, "ERROR_NOT_AUTHORIZED");
        messageListFetches.incrementAndGet();
        List<JsonObject> pending = new ArrayList<>();
        synchronized (messages) {
            for (JsonObject message : messages) {
                String guid = text(message, "guid");
                if (uid.equals(text(message, "recipient")) && !messageStatuses.containsKey(guid)) pending.add(message);
            }
        }
        return new Object[]{200, pending};
    }

    /** A recipient's report on a message of theirs: RECEIVED or READ. */
    private Object[] messageStatus(HttpExchange exchange, JsonObject body) throws Exception {
        String uid = signedUid(exchange);
        if (uid == null) return code(401, "ERROR_NOT_AUTHORIZED");
        String guid = text(body, "guid"), status = text(body, "status");
        if (blank(guid, status)) return code(400, "ERROR_MISSING_FIELDS");
        synchronized (messages) {
            for (JsonObject message : messages) {
                if (guid.equals(text(message, "guid")) && uid.equals(text(message, "recipient"))) {
                    messageStatuses.put(guid, status);
                    // ... and the sender's device of what became of its message.
                    if (signalling != null) signalling.notify(text(message, "sender"),
                            "{\"type\":\"msg_status\",\"payload\":{\"guid\":\"" + guid + "\",\"status\":\"" + status + "\"}}");
                    return code(200, "OK");
                }
            }
        }
        return code(404, "ERROR_UNKNOWN_MESSAGE");
    }


    // ---- The file vault (file/v3/), as CsgVaultClient uses it: on its own port with the "vault" key. ----
    /** What was uploaded to the vault, as uploaded: file path -> bytes; and each file's download token. */
    public final Map<String, byte[]> vaultFiles = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> vaultTokens = Collections.synchronizedMap(new HashMap<>());
    private HttpsServer vault;

    private void startVault() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStores.get("vault"), new char[0]);
        context.init(kmf.getKeyManagers(), null, null);
        vault = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vault.setHttpsConfigurator(new HttpsConfigurator(context));
        vault.createContext("/file/v3/", this::vaultFile);
        vault.start();
    }

    /** The vault URL the sign-in answer hands out: https://localhost:port/ */
    public String vaultUrl() {
        return "https://localhost:" + vault.getAddress().getPort() + "/";
    }

    /**
     * POST file/v3/ (signed): a new place, answered {"url", "authToken"}; PUT to that url (signed): the
     * bytes stored; GET it with "Authorization: Basic authToken": the bytes, 404 when nothing was put.
     */
    private void vaultFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes(), answer = new byte[0];
        int status = 401;
        try {
            if (method.equals("GET")) {
                byte[] file = vaultFiles.get(path);
                status = file == null ? 404 : ("Basic " + vaultTokens.get(path)).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
                if (status == 200) answer = file;
            } else if (vaultSigned(exchange) && method.equals("POST") && path.equals("/file/v3/")) {
                String place = path + UUID.randomUUID() + "/", token = hex(16);
                vaultTokens.put(place, token);
                Map<String, Object> file = new HashMap<>();
                file.put("url", vaultUrl() + place.substring(1));
                file.put("authToken", token);
                answer = gson.toJson(file).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (vaultSigned(exchange) && method.equals("PUT")) {
                status = vaultTokens.containsKey(path) ? 200 : 404;
                if (status == 200) vaultFiles.put(path, body);
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Whether a vault request carries "Prireto key:signature" over method, content type, date and path, keyed with the app's shared secret. */
    private boolean vaultSigned(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String keyId = Base64.getEncoder().encodeToString(Utils.xorCrypt(NetworkFunctions.MASKED_API_KEY).getBytes(StandardCharsets.UTF_8));
        String toSign = exchange.getRequestMethod() + "\nContent-Type: application/json\nDate: " + exchange.getRequestHeaders().getFirst("Date")
                + "\n" + exchange.getRequestURI().toString().substring(1);
        return header != null && MessageDigest.isEqual(("Prireto " + keyId + ":" + hmacBase64(Utils.xorCrypt(NetworkFunctions.MASKED_API_SECRET), toSign)).getBytes(), header.getBytes());
    }

    private Object[] resultOf(int result, String message, String token) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", result);
        answer.put("message", message);
        answer.put("token", token);
        answer.put("carrier", "fcm");
        answer.put("is_private_deploy", false);
        return new Object[]{200, answer};
    }

    private static String hmac(String key, String data) throws Exception {
        return hmacBase64(key, data);
    }

    private static String hmacBase64(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return new BigInteger(1, data).toString(16);
    }

    /** A self-signed certificate for localhost, installed as a user CA of the Android host. */
    @SuppressWarnings("deprecation")
    private void makeKey(String type) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=localhost, O=Stand-in " + type);
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        cert.setIssuerDN(name);
        cert.setSubjectDN(name);
        cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
        cert.setPublicKey(pair.getPublic());
        cert.setSignatureAlgorithm("SHA256withECDSA");
        cert.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        X509Certificate certificate = cert.generate(pair.getPrivate());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(type, pair.getPrivate(), new char[0], new X509Certificate[]{certificate});
        keyStores.put(type, store);
        StringWriter pem = new StringWriter();
        try (PemWriter writer = new PemWriter(pem)) {
            writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        }
        certificates.put(type, pem.toString());
        File dir = AndroidCaStoreProvider.userCaDirectory();
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "standin-" + type + "-" + certificate.getSerialNumber() + ".pem"))) {
            out.write(pem.toString());
        }
    }
}
