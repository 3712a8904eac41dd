package ch.soltelin.sense.common.model;

import ch.soltelin.sense.common.enums.LoggingLevel;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Data
public class SessionContext implements Serializable {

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
    private Set<ApplicationMetadata> authorizedApps;
    private List<ServiceEndpoint> serviceEndpoints;
    private String solutionUniqueId;
    private LoggingLevel loggingLevel = LoggingLevel.DISABLED;
    private boolean passwordChangeAllowed;
    private Date passwordExpirationDate;
    private String username;
    private String domainName;
    private String x500Name;

    public SessionContext() {
    }

    /**
     * Narrows authorizedApps to the entries whose applicationRef matches one of the given refs.
     * Calling it with no refs leaves the set untouched. Refs with no matching app are dropped
     * silently, so a call whose refs all miss empties the set. Example: apps {A, B, C} with refs
     * ("B", "X") leaves {B}. authorizedApps must be non-null before the call.
     */
    public void setAppRefsRestriction(String... appRefs) {
        if (appRefs.length == 0) {
            return;
        }

        // Matches are collected first and only then swapped into the set, because clearing earlier
        // would leave nothing for the lookup to find.
        Set<ApplicationMetadata> matchedApps = new HashSet<>();
        for (String allowedAppRef : appRefs) {
            ApplicationMetadata applicationMetadata = getApplicationMetadata(allowedAppRef);
            if (applicationMetadata != null) {
                matchedApps.add(applicationMetadata);
            }
        }

        this.authorizedApps.clear();
        this.authorizedApps.addAll(matchedApps);
    }

    /**
     * Linear search over authorizedApps, returning the first app whose ref equals the given one,
     * or null when none does. A metadata entry with a null applicationRef would throw here.
     */
    private ApplicationMetadata getApplicationMetadata(String appRef) {
        for (ApplicationMetadata metadata : this.authorizedApps) {
            if (metadata.getApplicationRef().equals(appRef)) {
                return metadata;
            }
        }
        return null;
    }
}
