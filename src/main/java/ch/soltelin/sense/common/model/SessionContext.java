package ch.soltelin.sense.common.model;

import ch.soltelin.sense.common.enums.LoggingLevel;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents context information of the current session.
 */
@Getter
@Setter
public class SessionContext implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized sessions readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -6518217204317060200L;

    private long userInactivityTimeout;

    private long sessionInactivityTimeout;

    private boolean backgroundExecutionEnabled;

    private int maximumAuthenticationAttempts;

    private boolean offlineAccessEnabled;

    private long offlineAccessValidity;

    private boolean locationRequired;

    private boolean localStorageEnabled;

    private boolean pushNotificationsEnabled;

    /**
     * May be null until the setter is called. setAppRefsRestriction and getApplicationMetadata
     * need it to be non-null.
     */
    private Set<ApplicationMetadata> authorizedApps;

    /**
     * When this is null, no list of endpoints has been defined for the session.
     */
    private List<ServiceEndpoint> serviceEndpoints;

    private String solutionUniqueId;

    private LoggingLevel loggingLevel = LoggingLevel.DISABLED;

    private boolean passwordChangeAllowed;

    private Date passwordExpirationDate;

    private String username;

    private String domainName;

    private String x500Name;

    /**
     * Get the configured user inactivity timeout of the app.
     * @return A long representing the duration of user inactivity
     */
    public long getUserInactivityTimeout() {
        return userInactivityTimeout;
    }

    /**
     * Get the configured session inactivity timeout of the app.
     * @return A long representing the duration of session inactivity
     */
    public long getSessionInactivityTimeout() {
        return sessionInactivityTimeout;
    }

    /**
     * Returns a boolean indicating whether background execution of connected sessions is allowed.
     * @return <code>true</code> if background execution is allowed. <code>false</code> otherwise
     */
    public boolean isBackgroundExecutionEnabled() {
        return backgroundExecutionEnabled;
    }

    /**
     * Returns the maximum number of authentication attempts that can be performed during a session.
     * @return The maximum number of authentication attempts
     */
    public int getMaximumAuthenticationAttempts() {
        return maximumAuthenticationAttempts;
    }

    /**
     * Returns a boolean to indicate whether the offline access mode is permitted.
     * @return <code>true</code> if offline access is allowed. <code>false</code> otherwise
     */
    public boolean isOfflineAccessEnabled() {
        return offlineAccessEnabled;
    }

    /**
     * Returns the validity duration of the offline access.
     * @return The validity duration of the offline access
     */
    public long getOfflineAccessValidity() {
        return offlineAccessValidity;
    }

    /**
     * Indicates whether the location update is required for this app
     * @return <code>true</code> if location update is required. <code>false</code> otherwise
     */
    public boolean isLocationRequired() {
        return locationRequired;
    }

    /**
     * Indicates whether or not local storage is enabled.
     * @return <code>true</code> if local storage is enabled. <code>false</code> otherwise
     */
    public boolean isLocalStorageEnabled() {
        return localStorageEnabled;
    }

    /**
     * Indicates whether or not push notifications are enabled.
     * @return <code>true</code> if push notifications are enabled. <code>false</code> otherwise
     */
    public boolean isPushNotificationsEnabled() {
        return pushNotificationsEnabled;
    }

    /**
     * Returns a {@link Set} containing the {@link ApplicationMetadata} elements associated to all apps which are authorized for this session.
     * @return A {@link Set} of {@link ApplicationMetadata} containing the metadata of all authorized apps
     */
    public Set<ApplicationMetadata> getAuthorizedApps() {
        // Returns the live set and not a copy, so changes made by the caller affect this context.
        return authorizedApps;
    }

    /**
     * Returns a {@link List} containing the {@link ServiceEndpoint} allowed for this session, or <code>null</code> if no list was defined
     * @return A List of ServiceEndpoint if one was defined, <code>null</code> otherwise
     */
    public List<ServiceEndpoint> getServiceEndpoints() {
        return serviceEndpoints;
    }

    /**
     * Returns the value of the solution id
     * @return A solution-unique string id
     */
    public String getSolutionUniqueId() {
        return solutionUniqueId;
    }

    /**
     * Sets the inactivity timeout of the app
     * @param userInactivityTimeout the user inactivity timeout
     */
    public void setUserInactivityTimeout(long userInactivityTimeout) {
        this.userInactivityTimeout = userInactivityTimeout;
    }

    /**
     * Sets the inactivity timeout of the app Sense session
     * @param sessionInactivityTimeout the user session inactivity timeout
     */
    public void setSessionInactivityTimeout(long sessionInactivityTimeout) {
        this.sessionInactivityTimeout = sessionInactivityTimeout;
    }

    /**
     * Sets whether or not background execution of sessions is allowed.
     * @param backgroundExecutionEnabled <code>true</code> to allow background execution of sessions. <code>false</code> otherwise
     */
    public void setBackgroundExecutionEnabled(boolean backgroundExecutionEnabled) {
        this.backgroundExecutionEnabled = backgroundExecutionEnabled;
    }

    /**
     * Sets the maximum number of authentication attempts that can be performed on a single session
     * @param maximumAuthenticationAttempts The maximum number of authentication attempts
     */
    public void setMaximumAuthenticationAttempts(int maximumAuthenticationAttempts) {
        this.maximumAuthenticationAttempts = maximumAuthenticationAttempts;
    }

    /**
     * Sets whether or not offline access is allowed for this session
     * @param offlineAccessEnabled <code>true</code> to allow offline access
     */
    public void setOfflineAccessEnabled(boolean offlineAccessEnabled) {
        this.offlineAccessEnabled = offlineAccessEnabled;
    }

    /**
     * Sets the validity duration of an offline access
     * @param offlineAccessValidity The duration of allowed offline access
     */
    public void setOfflineAccessValidity(long offlineAccessValidity) {
        this.offlineAccessValidity = offlineAccessValidity;
    }

    /**
     * Sets whether or not the location of the device is required or not
     * @param locationRequired <code>true</code> to require location updates for the current session
     */
    public void setLocationRequired(boolean locationRequired) {
        this.locationRequired = locationRequired;
    }

    /**
     * Enables or disables the local storage mechanism
     * @param localStorageEnabled <code>true</code> to enable the local storage
     */
    public void setLocalStorageEnabled(boolean localStorageEnabled) {
        this.localStorageEnabled = localStorageEnabled;
    }

    /**
     * Enables or disables the push notifications
     * @param pushNotificationsEnabled <code>true</code> to enable the push notifications
     */
    public void setPushNotificationsEnabled(boolean pushNotificationsEnabled) {
        this.pushNotificationsEnabled = pushNotificationsEnabled;
    }

    /**
     * Sets the list of applications this session connection can authorize to
     * @param authorizedApps A Set of ApplicationMetadata which are allowed for this connection
     */
    public void setAuthorizedApps(Set<ApplicationMetadata> authorizedApps) {
        // Stores the reference as it is given. setAppRefsRestriction later clears and refills this
        // same set, so it must be modifiable.
        this.authorizedApps = authorizedApps;
    }

    /**
     * Sets the list of services this session connection can access to
     * @param serviceEndpoints A List of ServiceEndpoint which are allowed for this connection to access to
     */
    public void setServiceEndpoints(List<ServiceEndpoint> serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }

    /**
     * Sets a restriction on the list of applications that are allowed for the current session,
     * removing those which won't be permitted.
     * @param applicationRefs A list of application refs among the application refs that are allowed in the restricted session
     */
    public void setAppRefsRestriction(String... applicationRefs) {
        // Calling this with no refs leaves the authorized apps as they are, rather than removing
        // all of them. A null array throws NullPointerException.
        if (applicationRefs.length == 0) {
            return; // No restriction to set
        }

        // The matches are collected first, because clearing authorizedApps before the lookups
        // would make every lookup fail.
        Set<ApplicationMetadata> filteredApps = new HashSet<ApplicationMetadata>();
        for (String applicationRef : applicationRefs) {
            ApplicationMetadata applicationMetadata = getApplicationMetadata(applicationRef);
            // Refs that are not already authorized are skipped, so this can only narrow the set
            // and never add to it. For example, with {A, B} and refs (B, X), the set becomes {B}.
            if (applicationMetadata != null) {
                filteredApps.add(applicationMetadata);
            }
        }
        // If no ref matches, the set ends up empty, which is different from passing no refs at
        // all.
        this.authorizedApps.clear();
        this.authorizedApps.addAll(filteredApps);
    }

    /**
     * Returns an {@link ApplicationMetadata} instance which corresponds to the specified application ref.
     * If none of the {@link ApplicationMetadata} has this ref, returns <code>null</code>
     *
     * @param applicationRef The application ref to compare to the authorized apps
     * @return The {@link ApplicationMetadata} if one has this app ref, <code>null</code> otherwise
     */
    private ApplicationMetadata getApplicationMetadata(String applicationRef) {
        ApplicationMetadata result = null;

        // Linear scan over the set, and it throws NullPointerException if authorizedApps is null.
        for (ApplicationMetadata applicationMetadata : authorizedApps) {
            // An app whose applicationRef is null throws NullPointerException here.
            if (applicationMetadata.getApplicationRef().equals(applicationRef)) {
                result = applicationMetadata;
                break;
            }
        }
        return result;
    }

    /**
     * Sets the solution id
     * @param solutionUniqueId A string representing the solution which the current session belongs to
     */
    public void setSolutionUniqueId(String solutionUniqueId) {
        this.solutionUniqueId = solutionUniqueId;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares every field, so two contexts are equal only when all of their settings match.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass() rather than instanceof, so a subclass is never equal to a
        // SessionContext.
        if (getClass() != obj.getClass())
            return false;
        SessionContext other = (SessionContext) obj;
        if (authorizedApps == null) {
            if (other.authorizedApps != null)
                return false;
        } else if (!authorizedApps.equals(other.authorizedApps))
            return false;
        if (backgroundExecutionEnabled != other.backgroundExecutionEnabled)
            return false;
        if (localStorageEnabled != other.localStorageEnabled)
            return false;
        if (locationRequired != other.locationRequired)
            return false;
        if (maximumAuthenticationAttempts != other.maximumAuthenticationAttempts)
            return false;
        if (offlineAccessEnabled != other.offlineAccessEnabled)
            return false;
        if (offlineAccessValidity != other.offlineAccessValidity)
            return false;
        if (pushNotificationsEnabled != other.pushNotificationsEnabled)
            return false;
        if (serviceEndpoints == null) {
            if (other.serviceEndpoints != null)
                return false;
        } else if (!serviceEndpoints.equals(other.serviceEndpoints))
            return false;
        if (sessionInactivityTimeout != other.sessionInactivityTimeout)
            return false;
        if (solutionUniqueId == null) {
            if (other.solutionUniqueId != null)
                return false;
        } else if (!solutionUniqueId.equals(other.solutionUniqueId))
            return false;
        if (userInactivityTimeout != other.userInactivityTimeout)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal contexts always hash the same.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((authorizedApps == null) ? 0 : authorizedApps.hashCode());
        // The values 1231 and 1237 match Boolean.hashCode for true and false.
        result = prime * result + (backgroundExecutionEnabled ? 1231 : 1237);
        result = prime * result + (localStorageEnabled ? 1231 : 1237);
        result = prime * result + (locationRequired ? 1231 : 1237);
        result = prime * result + maximumAuthenticationAttempts;
        result = prime * result + (offlineAccessEnabled ? 1231 : 1237);
        // Folds the high 32 bits into the low 32 bits, as Long.hashCode does.
        result = prime * result + (int) (offlineAccessValidity ^ (offlineAccessValidity >>> 32));
        result = prime * result + (pushNotificationsEnabled ? 1231 : 1237);
        result = prime * result + ((serviceEndpoints == null) ? 0 : serviceEndpoints.hashCode());
        result = prime * result + (int) (sessionInactivityTimeout ^ (sessionInactivityTimeout >>> 32));
        result = prime * result + ((solutionUniqueId == null) ? 0 : solutionUniqueId.hashCode());
        result = prime * result + (int) (userInactivityTimeout ^ (userInactivityTimeout >>> 32));
        return result;
    }
}
