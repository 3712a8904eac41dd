/*
 * Tests three parts of the common model: narrowing a session context's authorized applications by
 * application ref, looking up an operating system by its code, and reading a session-context
 * holder from server JSON with Gson. Each test builds its input inline and checks it through the
 * model's getters, so the tests share no state.
 */
package ch.soltelin.sense.common.model;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.enums.LoggingLevel;
import com.google.gson.Gson;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

public class ModelTest {

    /**
     * Sets only the application ref, the one field the restriction test depends on.
     */
    private static ApplicationMetadata app(String ref) {
        ApplicationMetadata metadata = new ApplicationMetadata();
        metadata.setApplicationRef(ref);
        return metadata;
    }

    @Test
    public void appRefsRestrictionNarrowsAndNeverAdds() {
        SessionContext context = new SessionContext();
        ApplicationMetadata a = app("A"), b = app("B"), c = app("C");
        context.setAuthorizedApps(new HashSet<>(Arrays.asList(a, b, c)));

        // A call with no refs is expected to keep all three apps, so an empty restriction means no
        // restriction rather than an empty set.
        context.setAppRefsRestriction();
        assertEquals(3, context.getAuthorizedApps().size());

        // Only refs that are already authorized survive: B stays, and X, which was never
        // authorized, is not added.
        context.setAppRefsRestriction("B", "X");
        assertEquals(new HashSet<>(Arrays.asList(b)), context.getAuthorizedApps());

        // This restriction applies to the narrowed set {B}. X matches nothing there, so the set is
        // expected to become empty rather than fall back to the full set.
        context.setAppRefsRestriction("X");
        assertTrue(context.getAuthorizedApps().isEmpty());
    }

    @Test
    public void operatingSystemByCode() {
        // Blank and null codes are both expected to give NONE instead of throwing.
        assertEquals(OperatingSystem.NONE, OperatingSystem.getOperatingSystemWithCode("  "));
        assertEquals(OperatingSystem.NONE, OperatingSystem.getOperatingSystemWithCode(null));
        assertEquals(OperatingSystem.ANDROID, OperatingSystem.getOperatingSystemWithCode("ANDROID"));
        // The lookup goes by a code that can differ from the constant's name: ip3 is expected to
        // give IPHONE3.
        assertEquals(OperatingSystem.IPHONE3, OperatingSystem.getOperatingSystemWithCode("ip3"));
        // Matching is case-sensitive: ANDROID resolves above, while lower-case android is expected
        // to throw.
        assertThrows(IllegalArgumentException.class, () -> OperatingSystem.getOperatingSystemWithCode("android"));
    }

    @Test
    public void holderReadFromServerJson() {
        // JSON in the shape of the server's answer: a grant flag, a reason given by enum name, and
        // a nested context holding apps, endpoints and a logging level given by name.
        String json = "{\"accessGranted\":true,\"accessDeniedReason\":\"NO_REASON\",\"sessionContext\":{"
                + "\"userInactivityTimeout\":300,\"sessionInactivityTimeout\":900,\"offlineAccessEnabled\":true,"
                + "\"authorizedApps\":[{\"applicationRef\":\"app1\",\"name\":\"App\",\"description\":\"d\"}],"
                + "\"serviceEndpoints\":[{\"url\":\"http://127.0.0.1:8080/services\"}],"
                + "\"solutionUniqueId\":\"sol\",\"loggingLevel\":\"DEBUG\",\"passwordChangeAllowed\":true,"
                + "\"username\":\"alice\",\"domainName\":\"corp\",\"x500Name\":\"CN=alice\"}}";
        SessionContextHolder holder = new Gson().fromJson(json, SessionContextHolder.class);
        assertTrue(holder.isAccessGranted());
        SessionContext context = holder.getSessionContext();
        assertEquals(300, context.getUserInactivityTimeout());
        assertTrue(context.isOfflineAccessEnabled());
        assertEquals("app1", context.getAuthorizedApps().iterator().next().getApplicationRef());
        // The endpoint's url comes back as an object with a path, not a plain string, so Gson has
        // to convert the text for this check to see "/services".
        assertEquals("/services", context.getServiceEndpoints().get(0).getUrl().getPath());
        assertEquals(LoggingLevel.DEBUG, context.getLoggingLevel());
        assertEquals("CN=alice", context.getX500Name());

        // A denied answer has no sessionContext key, and the holder is expected to leave the
        // context null in that case.
        SessionContextHolder denied = new Gson().fromJson(
                "{\"accessGranted\":false,\"accessDeniedReason\":\"UNTRUSTED_DEVICE\"}", SessionContextHolder.class);
        assertFalse(denied.isAccessGranted());
        assertEquals(AccessDeniedReason.UNTRUSTED_DEVICE, denied.getAccessDeniedReason());
        assertNull(denied.getSessionContext());
    }
}
