/*
 * Contract for pushing text messages to a session, one user, all users or users in given domains,
 * and for sending a PushAction to one or many users of a domain.
 */
package ch.soltelin.sense.common.services.push;

import ch.soltelin.sense.SimplePrincipal;
import ch.soltelin.sense.StringPrincipal;

import java.util.Collection;

public interface PushNotificationService {

    void registerDevice(String deviceUid, String pushToken);

    void notifySession(String sessionId, String message);
    void notifyUser(StringPrincipal userPrincipal, SimplePrincipal domain, String message);
    void notifyAllUsers(String message);
    void notifyAllUsersInDomains(String message, Collection<SimplePrincipal> domains);

    void actionOnUser(StringPrincipal userPrincipal, SimplePrincipal domain, PushAction action, String message);
    void actionOnUsers(Collection<StringPrincipal> userPrincipals, SimplePrincipal domain, PushAction action, String message);

    /**
     * Kinds of action that actionOnUser and actionOnUsers can carry, each sent together with a
     * message.
     */
    public static enum PushAction {
        CLOSE_SESSION,
        WIPE_DATA,
        UPDATE_SECURITY_SETTINGS,
        ;
    }



}
