package ch.soltelin.sense.common.distribution.applicationsInterface;

/**
 * Whole interface is deprecated; every method is also marked individually, so callers see the
 * warning per call site.
 */
@Deprecated
public interface ServicesModule {

    /**
     * send Push Notification Event targeted to a specific user
     */
    @Deprecated
    void sendPushEvent(String applicationId, String username, String title, String message);

    /**
     * send Push Notification Event targeted to a specific user
     */
    @Deprecated
    void sendPushEvent(String applicationId, String username, String title, String message, Integer badgeCount);

    /**
     * Store user-related information in a shared area
     */
    @Deprecated
    void addStoreFile(String applicationId, String username, String fileName, boolean overwrite, boolean shared,
                      byte[] content) throws Exception;

    /**
     * Retrieve authenticated users
     */
    @Deprecated
    String[] getConnectedUserList() throws Exception;
}
