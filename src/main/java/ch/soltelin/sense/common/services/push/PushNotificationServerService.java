/*
 * Contract for sending a notification map for an application, addressed either to one session id
 * or to a set of session ids.
 */
package ch.soltelin.sense.common.services.push;

import java.util.Map;
import java.util.Set;

public interface PushNotificationServerService {

    /**
     * String keys for entries of the notification maps passed to notify.
     */
    public static final String APPLICATION_REF = "application-ref";
    public static final String SERVER_TIMESTAMP = "server-timestamp";
    public static final String SECURITY_ACTION = "security-action";
    public static final String USER_MESSAGE = "user-message";


    void notify(String applicationRef, Map<String, Object> notificationMap, String sessionId);

    void notify(String applicationRef, Map<String, Object> notificationMap, Set<String> sessionIdSet);

}
