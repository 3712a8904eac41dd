/*
 * Deprecated read-only view of the session user's logins, domain and password, a JAAS Subject, and
 * a flag for stealth sessions.
 */
package ch.soltelin.sense.common.distribution.applicationsInterface;

import javax.security.auth.Subject;

@Deprecated
public interface SessionModule {
  @Deprecated
  public String getUserLogin();
  @Deprecated
  public String getUserDomain();
  @Deprecated
  public String getMobileUserLogin();
  @Deprecated
  public String getUserPassword();
  @Deprecated
  public Subject getSubject();
  @Deprecated
  public boolean isStealthSession();
}
