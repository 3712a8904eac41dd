package ch.soltelin.sense.server;

import ch.soltelin.sense.AuthenticatedInputStream;
import ch.soltelin.sense.AuthenticationRequestOutputStream;
import ch.soltelin.sense.Base64Util;
import ch.soltelin.sense.DelegatingTransport;
import ch.soltelin.sense.DiffieHellman;
import ch.soltelin.sense.EncryptedInputStream;
import ch.soltelin.sense.EncryptedOutputStream;
import ch.soltelin.sense.KeyDerivation;
import ch.soltelin.sense.PasswordKdf;
import ch.soltelin.sense.GrowableByteBuffer;
import ch.soltelin.sense.SenseRequestInputStream;
import ch.soltelin.sense.SenseRequestOutputStream;
import ch.soltelin.sense.Sha256Util;
import ch.soltelin.sense.StreamTransportModule;
import ch.soltelin.sense.TransportInputStream;
import ch.soltelin.sense.TransportOutputStream;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.ServiceEndpoint;
import ch.soltelin.sense.common.model.SessionContext;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the Sense security server (the real one can't be had), for the tests and the example.
 * A JDK HttpServer on 127.0.0.1 at a free port that speaks the Sense protocol with the SDK's own
 * protocol classes: Diffie-Hellman key exchanges signed with HMAC, in-session requests encrypted
 * with AES-GCM, and the one-byte status answers. Its users, the session context it hands out and
 * its services are given by the caller; every answer is computed from the request.
 */
public class SenseServerStub implements Closeable {

    /** A user account of the server. */
    public static class User {
        public final String name;
        public volatile String password;
        public final String temporaryPassword;
        public volatile boolean locked;
        /** The account may not use the client application: key exchanges answer status 5. */
        public volatile boolean disallowed;
        /** The next login answers status 14, which makes the client renew its shared key. */
        public volatile boolean renewSharedKey;
        /** Whether the client is told to keep the renewed shared key encrypted. */
        public volatile boolean keyUpdateRequired = true;
        /**
         * The next retrieveKey answers the current storage key and a new one, to which the client
         * moves its databases and which retrieveKeyAck confirms.
         */
        public volatile boolean renewStorageKey;
        public volatile byte[] storageKey = random(32);
        volatile byte[] pendingStorageKey;
        final Set<String> otps = ConcurrentHashMap.newKeySet();

        User(String name, String password, String temporaryPassword) {
            this.name = name;
            this.password = password;
            this.temporaryPassword = temporaryPassword;
        }
    }

    /** A service reached through session connections: it answers the payload of one request. */
    public interface Service {
        byte[] handle(String username, Map<String, Object> context, byte[] payload) throws IOException;
    }

    private static final Pattern ID = Pattern.compile("<SenseRequest id=\"([^\"]*)\"");
    private static final Pattern ARG = Pattern.compile("<arg[ >/]");
    private static final byte[] EXCHANGE_SALT = {0};
    private static final Set<String> SECURITY_OPERATIONS = new HashSet<>(Arrays.asList(
            "processKeyEstablishment", "enrollmentKeyEstablishment", "authenticateUser",
            "authenticateUserWithNewPassword", "identifyApplication", "deviceEnrollment",
            "sharedKeyEstablishment", "getSessionContextSettings", "retrieveKey", "retrieveKeyAck", "logout"));

    private static final class Session {
        final byte[] secret;
        final User user;
        volatile String deviceUuid;

        Session(byte[] secret, User user, String deviceUuid) {
            this.secret = secret;
            this.user = user;
            this.deviceUuid = deviceUuid;
        }
    }

    private static final class PreSharedKey {
        final byte[] key;
        final User user;
        final String deviceUuid;

        PreSharedKey(byte[] key, User user, String deviceUuid) {
            this.key = key;
            this.user = user;
            this.deviceUuid = deviceUuid;
        }
    }

    /** A request answered with a one-byte status. */
    private static final class Status extends Exception {
        final int code;

        Status(int code) {
            super("status " + code);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, PreSharedKey> preSharedKeys = new ConcurrentHashMap<>();
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Set<String> applications = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> requestContexts = Collections.synchronizedList(new ArrayList<>());
    private final SessionContext sessionContext = new SessionContext();
    private volatile AccessDeniedReason accessDeniedReason;
    private volatile int reachabilityAnswer;
    private volatile boolean tamperNextResponse;
    private volatile int currentVersion;
    private volatile String updateUrl;
    private volatile InetSocketAddress proxyTarget;
    private final List<byte[]> crashReports = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> logReports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> pushRegistrations = new ConcurrentHashMap<>();

    public SenseServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        sessionContext.setUserInactivityTimeout(600);
        sessionContext.setSessionInactivityTimeout(3600);
        sessionContext.setMaximumAuthenticationAttempts(3);
        sessionContext.setAuthorizedApps(new HashSet<>());
        sessionContext.setServiceEndpoints(new ArrayList<>(Collections.singletonList(new ServiceEndpoint(getServicesUrl()))));
        sessionContext.setSolutionUniqueId("sense-stub");
        addService("ClientUpdateService", null, (user, context, payload) -> {
            String requested = readArguments(payload)[0];
            boolean older = requested != null && requested.matches("\\d+") && Integer.parseInt(requested) < currentVersion;
            return writeArguments(new String[]{older ? updateUrl : null});
        });
        addService("SecurityService", "PasswordService", this::changePassword);
        addService("SecurityService", "reportCrash", (user, context, payload) -> {
            crashReports.add(payload);
            return new byte[0];
        });
        addService("SecurityService", "reportLogs", (user, context, payload) -> {
            logReports.add(payload);
            return new byte[0];
        });
        addService("ch.soltelin.sense.services.push", "register", (user, context, payload) -> {
            pushRegistrations.put(user, readArguments(payload)[0]);
            return new byte[0];
        });
        addService("ch.soltelin.sense.services.proxy", null, this::forward);
    }

    /** The update service answers the URL for a version code older than the current one. */
    public void setUpdate(int currentVersion, String updateUrl) {
        this.currentVersion = currentVersion;
        this.updateUrl = updateUrl;
    }

    /** Where the proxy service sends the tunnelled HTTP requests. */
    public void setProxyTarget(InetSocketAddress target) {
        proxyTarget = target;
    }

    public List<byte[]> getCrashReports() {
        return crashReports;
    }

    public List<byte[]> getLogReports() {
        return logReports;
    }

    /** The push registration id each user's device registered. */
    public Map<String, String> getPushRegistrations() {
        return pushRegistrations;
    }

    /**
     * JSON-RPC changePassword: error 1 for a wrong current password, 23 for a new password the
     * policy refuses (empty, shorter than 4 or the current one).
     */
    private byte[] changePassword(String username, Map<String, Object> context, byte[] payload) {
        com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(
                new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        User user = users.get(username);
        String current = request.getAsJsonArray("params").get(0).getAsString();
        String next = request.getAsJsonArray("params").get(1).getAsString();
        com.google.gson.JsonObject response = new com.google.gson.JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", request.get("id"));
        int error = !current.equals(user.password) ? 1 : next.length() < 4 || next.equals(current) ? 23 : 0;
        if (error == 0) {
            user.password = next;
            response.add("result", com.google.gson.JsonNull.INSTANCE);
        } else {
            com.google.gson.JsonObject data = new com.google.gson.JsonObject();
            data.addProperty("message", error == 1 ? "Wrong current password" : "Password policy not met");
            com.google.gson.JsonObject details = new com.google.gson.JsonObject();
            details.addProperty("code", error);
            details.addProperty("message", data.get("message").getAsString());
            details.add("data", data);
            response.add("error", details);
        }
        return response.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the tunnelled HTTP request to the target and answers what the target answers. */
    private byte[] forward(String username, Map<String, Object> context, byte[] request) throws IOException {
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(proxyTarget, 5000);
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request);
            socket.shutdownOutput();
            return IOUtils.toByteArray(socket.getInputStream());
        }
    }

    /** The URL of the security service. */
    public URL getUrl() {
        try {
            return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/sense");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL of the session connections' endpoint, the first service endpoint of the context. */
    public URL getServicesUrl() {
        try {
            return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/services");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public User addUser(String name, String password, String temporaryPassword) {
        User user = new User(name, password, temporaryPassword);
        users.put(name, user);
        return user;
    }

    public User getUser(String name) {
        return users.get(name);
    }

    /** Forgets the user, as when an administrator removes the account. */
    public void removeUser(String name) {
        users.remove(name);
    }

    /** Lets the application identify itself with identifyApplication. */
    public void allowApplication(String applicationId) {
        applications.add(applicationId);
    }

    /** The session context handed to every session; change it before the login. */
    public SessionContext getSessionContext() {
        return sessionContext;
    }

    /** Makes getSessionContextSettings deny access for the reason, or grant it again for null. */
    public void denyAccess(AccessDeniedReason reason) {
        accessDeniedReason = reason;
    }

    /** Registers the service that session connections to the application (and operation) reach. */
    public void addService(String application, String operation, Service service) {
        services.put(operation == null ? application : application + "/" + operation, service);
    }

    /** Makes the reachability check answer this byte instead of 0. */
    public void setReachabilityAnswer(int answer) {
        reachabilityAnswer = answer;
    }

    /** Changes one byte of the next answer's protected body, so that its HMAC or GCM tag fails. */
    public void tamperNextResponse() {
        tamperNextResponse = true;
    }

    /** The request context entries of every request, in the order received. */
    public List<Map<String, Object>> getRequestContexts() {
        return requestContexts;
    }

    /** The number of open sessions the server knows. */
    public int getOpenSessionCount() {
        return sessions.size();
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        byte[] answer;
        if ("GET".equals(exchange.getRequestMethod())) {
            answer = new byte[]{(byte) reachabilityAnswer};
        } else {
            try {
                answer = process(body);
            } catch (Status status) {
                answer = new byte[]{(byte) status.code};
            } catch (Exception e) {
                answer = new byte[]{1};
            }
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] process(byte[] body) throws Exception {
        Matcher matcher = ID.matcher(new String(body, StandardCharsets.UTF_8));
        if (!matcher.find()) {
            throw new Status(1);
        }
        String id = matcher.group(1);
        byte[] hmacKey = null;
        byte[] aesKey = null;
        User user;
        Session session = null;
        if (id.startsWith("enrol")) {
            user = findEnrollingUser(id);
            hmacKey = PasswordKdf.pbkdf2(user.temporaryPassword.toCharArray(), EXCHANGE_SALT, 20000);
        } else if (id.startsWith("start")) {
            PreSharedKey preSharedKey = preSharedKeys.get(id);
            if (preSharedKey == null || !users.containsKey(preSharedKey.user.name)) {
                preSharedKeys.remove(id);
                throw new Status(2);
            }
            user = preSharedKey.user;
            hmacKey = KeyDerivation.deriveKey(preSharedKey.key, EXCHANGE_SALT);
        } else {
            session = sessions.get(id);
            if (session == null) {
                throw new Status(2);
            }
            user = session.user;
            aesKey = KeyDerivation.deriveKey(session.secret, new byte[]{1});
        }

        TransportInputStream transport;
        byte[] payload;
        InputStream in = new SenseRequestInputStream(new ByteArrayInputStream(body));
        try {
            transport = new TransportInputStream(hmacKey != null
                    ? new AuthenticatedInputStream(in, hmacKey) : new EncryptedInputStream(in, aesKey));
            payload = IOUtils.toByteArray(transport);
        } catch (IOException e) {
            throw new Status(3);
        }
        String application = (String) field(transport, "application");
        String operation = (String) field(transport, "service");
        @SuppressWarnings("unchecked")
        Map<String, Object> context = (Map<String, Object>) field(transport, "context");
        requestContexts.add(context);

        byte[] answer;
        if ("SecurityService".equals(application) && SECURITY_OPERATIONS.contains(operation)) {
            String[] arguments = readArguments(payload);
            if (session == null && !operation.endsWith("KeyEstablishment")) {
                throw new Status(2);
            }
            answer = writeArguments(securityOperation(id, operation, arguments, user, session));
        } else {
            if (session == null) {
                throw new Status(2);
            }
            Service service = services.get(application + "/" + operation);
            if (service == null) {
                service = services.get(application);
            }
            if (service == null) {
                throw new Status(1);
            }
            answer = service.handle(user.name, context, payload);
        }
        return respond(id, hmacKey, aesKey, application, operation, answer);
    }

    private User findEnrollingUser(String id) throws Status {
        for (User user : users.values()) {
            if (id.equalsIgnoreCase("enrol" + Sha256Util.sha256Hex(user.name))) {
                if (user.temporaryPassword == null) {
                    break;
                }
                return user;
            }
        }
        throw new Status(3);
    }

    private String[] securityOperation(String id, String operation, String[] arguments, User user, Session session)
            throws Exception {
        switch (operation) {
            case "processKeyEstablishment":
            case "enrollmentKeyEstablishment": {
                if (user.locked) {
                    throw new Status(4);
                }
                if (user.disallowed) {
                    throw new Status(5);
                }
                KeyPair keyPair = DiffieHellman.generateKeyPair();
                byte[] secret = DiffieHellman.computeSharedSecret(Base64Util.decode(arguments[0]),
                        DiffieHellman.getPrivateKeyBytes(keyPair));
                PreSharedKey preSharedKey = preSharedKeys.get(id);
                String token = "session-" + Base64Util.encode(random(12)).replace('/', '-').replace('+', '_');
                sessions.put(token, new Session(secret, user, preSharedKey == null ? null : preSharedKey.deviceUuid));
                return new String[]{Base64Util.encode(DiffieHellman.getPublicKeyBytes(keyPair)), token};
            }
            case "authenticateUser":
            case "authenticateUserWithNewPassword": {
                boolean withNewPassword = operation.equals("authenticateUserWithNewPassword");
                String password = arguments[0];
                int status;
                if (user.locked) {
                    status = 2;
                } else if (!password.equals(user.password) && !user.otps.remove(password)) {
                    status = 1;
                } else if (withNewPassword && (arguments[1].isEmpty() || arguments[1].equals(user.password))) {
                    status = 23;
                } else {
                    if (withNewPassword) {
                        user.password = arguments[1];
                    }
                    status = user.renewSharedKey ? 14 : 0;
                    user.renewSharedKey = false;
                }
                String otp = "";
                if (status == 0 || status == 14) {
                    otp = Base64Util.encode(random(16));
                    user.otps.add(otp);
                }
                return new String[]{String.valueOf(status), otp};
            }
            case "identifyApplication": {
                int status = user.locked ? 2 : applications.contains(arguments[0]) ? user.renewSharedKey ? 14 : 0 : 5;
                if (status == 14) {
                    user.renewSharedKey = false;
                }
                return new String[]{String.valueOf(status)};
            }
            case "deviceEnrollment":
                session.deviceUuid = arguments[0];
                return new String[]{"true"};
            case "sharedKeyEstablishment": {
                if (session.deviceUuid == null) {
                    return new String[]{"false", "false"};
                }
                byte[] key = KeyDerivation.deriveKey(session.secret, Sha256Util.sha256Bytes(user.name + session.deviceUuid));
                String start = "start" + Sha256Util.sha256Hex(user.name + session.deviceUuid);
                preSharedKeys.put(start, new PreSharedKey(key, user, session.deviceUuid));
                return new String[]{"true", String.valueOf(user.keyUpdateRequired)};
            }
            case "getSessionContextSettings": {
                Map<String, Object> holder = new java.util.LinkedHashMap<>();
                holder.put("accessGranted", accessDeniedReason == null);
                holder.put("accessDeniedReason", accessDeniedReason == null ? AccessDeniedReason.NO_REASON : accessDeniedReason);
                if (accessDeniedReason == null) {
                    holder.put("sessionContext", sessionContext);
                }
                return new String[]{new GsonBuilder().registerTypeAdapter(Date.class,
                        (JsonSerializer<Date>) (date, type, c) -> new JsonPrimitive(date.getTime())).create().toJson(holder)};
            }
            case "retrieveKey":
                if (user.renewStorageKey) {
                    user.pendingStorageKey = random(32);
                    return new String[]{"invalid", Base64Util.encode(user.storageKey), Base64Util.encode(user.pendingStorageKey)};
                }
                return new String[]{"valid", Base64Util.encode(user.storageKey)};
            case "retrieveKeyAck":
                if (user.pendingStorageKey == null) {
                    return new String[]{"invalid"};
                }
                user.storageKey = user.pendingStorageKey;
                user.pendingStorageKey = null;
                user.renewStorageKey = false;
                return new String[]{"valid"};
            case "logout":
                sessions.remove(id);
                return new String[0];
            default:
                throw new Status(1);
        }
    }

    private static String[] readArguments(byte[] payload) throws IOException {
        int count = 0;
        Matcher matcher = ARG.matcher(new String(payload, StandardCharsets.UTF_8));
        while (matcher.find()) {
            count++;
        }
        StreamTransportModule module = new DelegatingTransport();
        module.transfer(new ByteArrayInputStream(payload), new GrowableByteBuffer());
        String[] arguments = new String[count];
        for (int i = 0; i < count; i++) {
            arguments[i] = module.getArgument();
        }
        return arguments;
    }

    private static byte[] writeArguments(String[] arguments) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamTransportModule module = new DelegatingTransport();
        module.transfer(null, out);
        for (String argument : arguments) {
            module.writeCharsArgument(argument);
        }
        module.close();
        return out.toByteArray();
    }

    private byte[] respond(String id, byte[] hmacKey, byte[] aesKey, String application, String operation, byte[] answer)
            throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        OutputStream envelope = new SenseRequestOutputStream(raw, id, false);
        OutputStream layer = hmacKey != null
                ? new AuthenticationRequestOutputStream(envelope, hmacKey) : new EncryptedOutputStream(envelope, aesKey);
        try (OutputStream transport = new TransportOutputStream(layer, application, operation)) {
            transport.write(answer);
        }
        byte[] response = raw.toByteArray();
        if (tamperNextResponse) {
            tamperNextResponse = false;
            String text = new String(response, StandardCharsets.ISO_8859_1);
            int body = text.indexOf("\">", text.indexOf(hmacKey != null ? "<AuthenticationRequest" : "<EncryptedRequest")) + 12;
            response[body] = (byte) (response[body] == 'A' ? 'B' : 'A');
        }
        return response;
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
