/*
 * Contract for registering one push token, without any device identifier.
 */
package ch.soltelin.sense.common.services.push;

public interface ClientPushNotificationService {

    void register(String pushToken);

}
