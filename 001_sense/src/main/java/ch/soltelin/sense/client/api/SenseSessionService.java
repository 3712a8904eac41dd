package ch.soltelin.sense.client.api;

import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * A session service allows opening a session.
 */
public interface SenseSessionService {

    /**
     * @param userId          the user principal name.
     * @param enterprisePwd   the user password.
     * @param deviceInfoSet the devices to be used in the session.
     * @return a newly opened session.
     * @throws AuthenticationException  if the authentication fails.
     * @throws IOException       if an IO exception occurs when trying to connect to the server
     * @throws ServerException   if an error occurs while connecting to the server
     * @throws UserDisenrolledException if the user has been disenrolled
     * @throws AccountLockedException if the account is locked
     * @throws AccessDeniedException  if access is denied.
     */
    SenseSession openSession(String userId, char[] enterprisePwd, Collection<DeviceInformation> deviceInfoSet)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException;

    /**
     * @param userId          the user principal name.
     * @param deviceInfoSet the devices to be used in the session.
     * @return a newly opened session.
     * @throws AuthenticationException  if the authentication fails.
     * @throws IOException       if an IO exception occurs when trying to connect to the server
     * @throws ServerException   if an error occurs while connecting to the server
     * @throws UserDisenrolledException if the user has been disenrolled
     * @throws AccountLockedException if the account is locked
     * @throws AccessDeniedException  if access is denied.
     */
    SenseSession openSession(String userId, Collection<DeviceInformation> deviceInfoSet)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException;

    /**
     * Method called to close a session when not needed anymore.
     *
     * @param session the session to close.
     */
    void closeSession(SenseSession session);

    /**
     * @param userId             the user principal name.
     * @param enterprisePwd      the enterprise password to use for the initial authentication.
     * @param senseDevicePassword the SENSE device password to be set.
     * @param deviceInfoSet    the devices to be used in the session.
     * @return a newly opened session.
     * @throws AuthenticationException     if the authentication fails.
     * @throws IOException          if an IO exception occurs when trying to connect to the server
     * @throws ServerException      if an error occurs while connecting to the server
     * @throws UserDisenrolledException    if the user has been disenrolled
     * @throws AccountLockedException      if the account is locked
     * @throws AccessDeniedException       if access is denied.
     * @throws UserAlreadyEnrolledException if the user is already enrolled
     */
    SenseSession enrollUser(String userId, char[] enterprisePwd, char[] senseDevicePassword,
                            Collection<DeviceInformation> deviceInfoSet)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException;

    /**
     * @param userId                      the user principal name.
     * @param oldEnterprisePwd            the current enterprise password.
     * @param newEnterprisePwd            the new enterprise password.
     * @param deviceInfoSet             the devices to be used in the session.
     * @return a newly opened session.
     * @throws AuthenticationException     if the authentication fails.
     * @throws IOException          if an IO exception occurs when trying to connect to the server
     * @throws ServerException      if an error occurs while connecting to the server
     * @throws UserDisenrolledException    if the user has been disenrolled
     * @throws AccountLockedException      if the account is locked
     * @throws PasswordNotChangedException if the password hasn't been changed.
     * @throws AccessDeniedException       if access is denied.
     */
    public SenseSession changeEnterprisePassword(String userId, char[] oldEnterprisePwd, char[] newEnterprisePwd,
                                                 Collection<DeviceInformation> deviceInfoSet)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, PasswordNotChangedException, AccessDeniedException;

    /**
     * Enrolls an application instead of a user, using the application password, and returns the
     * opened session. It throws the same exceptions as enrollUser, including
     * UserAlreadyEnrolledException.
     */
    SenseSession enrollApplication(String applicationId, char[] applicationPassword,
                                   Collection<DeviceInformation> deviceInfoSet)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException;

    /**
     * Trigger a solution update process.
     *
     * @param businessId used to identify the solution.
     * @param session    open session.
     * @return as string indicating the new version.
     * @throws IOException if an I/O error occurs while trying to update.
     * @throws AccessDeniedException  if access is denied.
     * @throws SessionException       if the session is not valid.
     * @deprecated Will be replaced by {@link #updateApplication(String, SenseSession)}.
     */
    @Deprecated
    String updateSolution(String businessId, SenseSession session) throws IOException, AccessDeniedException,
            SessionException;

    /**
     * Replaces the deprecated updateSolution. It needs an open session, and SessionException
     * signals that the session is not valid.
     */
    String updateApplication(String applicationId, SenseSession session) throws IOException, AccessDeniedException,
            SessionException;

    /**
     * @param businessId used to identify the solution.
     * @param session    open session.
     * @return a SenseConnectionFactory that can be used to get connections to the corresponding Personal Application.
     */
    SenseConnectionFactory getSenseConnectionFactory(String businessId, SenseSession session);

    /**
     * Test if the server is reachable
     *
     * @throws IOException when the server is NOT reachable
     */
    public void testServerReachability() throws IOException;

    /**
     * Open a session in offline mode.
     *
     * @param userId                the user principal name.
     * @param rememberMePwdOrOffice the rememberme password or the office password.
     * @return a newly opened session.
     * @throws AuthenticationException if the authentication fails.
     * @throws AccountLockedException  if the account is locked
     * @throws AccessDeniedException   if access is denied.
     */
    public SenseSession openOfflineSession(String userId, char[] rememberMePwdOrOffice)
            throws AuthenticationException, AccountLockedException, AccessDeniedException;

}
