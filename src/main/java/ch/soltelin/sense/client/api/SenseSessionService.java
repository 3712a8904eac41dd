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
import java.util.List;

/**
 * Session service class, responsible for connecting and handling user activities. A single instance of this class should
 * exist in each Sense-managed application.
 */
public interface SenseSessionService {

    /**
     * Returns the usernames that have been enrolled on this device, whether or not they currently
     * hold a valid session.
     */
    List<String> getEnrolledUsers();

    /**
     * Implements user session unlock after timeout by prompting for credentials
     *
     * @param username      the username
     * @param password      the password
     * @param deviceDetails an ArrayList containing device specific data
     * @return a valid SenseSession instance corresponding to the unlocked session
     * @throws AuthenticationException     server login details rejection
     * @throws IOException                 server communication error
     * @throws ServerException             error occurred on the server side. Check the corresponding session logs
     * @throws AccessDeniedException       the security restrictions have been unmet by the local environment (location
     *                                     is required-&gt;not on position, username is restricted-&gt;not this one,
     *                                     passwords are not enrolled, etc.)
     * @throws AccountLockedException      the account is locked, you may try again later
     * @throws UserDisenrolledException    the user profile does not exist
     * @throws IllegalArgumentException    a required argument has not been passed
     * @throws UnsupportedCharsetException the given char array cannot be used as string or the default charset is not
     *                                     supported
     * @throws SessionException            an attempt has been made to unlock a session that is still valid
     */
    SenseSession openSession(String username, char[] password, Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException;

    /**
     * Changes the App's accessing enterprise password and starts a new session. Then unlocks this enterprise password
     * using the new password
     * <p>
     * The Sense Server offers a Password Policy Mechanism which may be associated with each Sense Solution. The password
     * policy defines the constraints of valid passwords, ranging from length and allowed character categories, to
     * maximum password lifetimes. Clients performing password changes must respect these constraints.
     *
     * @param username      the username
     * @param password      the password
     * @param newPassword   a char[] containing a valid password
     * @param deviceDetails an ArrayList containing device specific data
     * @return a valid SenseSession instance for the unlocked New Password
     * @throws AuthenticationException    server login details rejection
     * @throws IOException                server communication error
     * @throws ServerException            error occurred on the server side. Check the corresponding session logs
     * @throws AccountLockedException     the account is locked, you may try again later
     * @throws AccessDeniedException      the security restrictions have been unmet by the local environment (location is
     *                                    required-&gt;not on position, username is restricted-&gt;not this one,
     *                                    passwords are not enrolled, etc.)
     * @throws UserDisenrolledException   the user profile does not exist
     * @throws IllegalArgumentException   a required argument has not been passed
     */
    SenseSession openSessionWithNewPassword(String username, char[] password, char[] newPassword,
                                            Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException;

    /**
     * @return a list containing the usernames of the users with valid sessions
     */
    List<String> getLoggedInUsers();

    /**
     * Opens an existing session for the given user. If the user session has expired or is not valid,
     * {@code null}
     * will be returned instead.
     *
     * @param username      the username
     * @param deviceDetails an ArrayList containing device specific data
     * @return the valid SenseSession object of a user, or null in case the session is invalid
     */
    SenseSession openExistingSession(String username, Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException,
            AccountLockedException, UserDisenrolledException, AccessDeniedException;

    /**
     * Unlock a user session
     *
     * @param activeSession the session of the user
     */
    void unlockSession(SenseSession activeSession);

    /**
     * Close the user session
     *
     * @param activeSession the session of the user
     */
    void closeSession(SenseSession activeSession);

    /**
     * Enrolls a user to the target solution. Any active session of the user is invalidated.
     *
     * @param username        the username associated with the user who is to be enrolled
     * @param password        a char array containing the password associated with this username
     * @param loginSecretData a char array containing any data required to proceed with SSO authentication. Currently
     *                        ignored by the Server
     * @param deviceInfo      a Collection describing the the running device, of format [device [os name, os
     *                        version, model, UID, id], ...] or [[platform, version]] or null
     * @return a valid SenseSession instance for further usage
     * @throws AuthenticationException  server login details rejection
     * @throws IOException              server communication error
     * @throws ServerException          error occurred on the server side. Check the corresponding session logs
     * @throws AccessDeniedException    the security restrictions has been unmet by the local environment (location
     *                                  is required-&gt;not on position, username is restricted-&gt;not this one,
     *                                  passwords are not enrolled, etc.)
     * @throws AccountLockedException   the account is locked, you may try again later
     * @throws UserDisenrolledException the user profile does not exist
     * @throws IllegalArgumentException a required argument has not been passed
     */
    SenseSession enrollUser(String username, char[] password, char[] loginSecretData,
                            Collection<DeviceInformation> deviceInfo) throws AuthenticationException, IOException,
            ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException,
            UserAlreadyEnrolledException;

    /**
     * Enrolls a user to the target solution with new given password. Any active session of the user is invalidated.
     * <p>
     * The Sense Server offers a Password Policy Mechanism which may be associated with each Sense Solution. The password
     * policy defines the constraints of valid passwords, ranging from length and allowed character categories, to
     * maximum password lifetimes. Clients performing password changes must respect these constraints, otherwise a
     * UserErrorException shall be returned.
     *
     * @param username        the username associated with the user who is to be enrolled
     * @param password        a char array containing the password associated with this username
     * @param newPassword     a char array containing the new password of a user
     * @param loginSecretData a char array containing any data required to proceed with SSO authentication. Currently
     *                        ignored by the Server
     * @param deviceInfo      a Collection describing the the running device, of format [device [os name, os version,
     *                        model, UID, id], ...] or [[platform, version]] or null
     * @return a valid SenseSession instance for further usage
     * @throws AuthenticationException     server login details rejection
     * @throws IOException                 server communication error
     * @throws ServerException             error occurred on the server side. Check the corresponding session logs
     * @throws AccessDeniedException       the security restrictions has been unmet by the local environment (location is
     *                                     required-&gt;not on position, username is restricted-&gt;not this one,
     *                                     passwords are not enrolled, etc.)
     * @throws AccountLockedException      the account is locked, you may try again later
     * @throws UserDisenrolledException    the user profile does not exist
     * @throws IllegalArgumentException    a required argument has not been passed
     * @throws UserAlreadyEnrolledException may be thrown if a client attempts to perform a user enrollment with
     *                                     sysmo.passwords.registeOnly == true. This is an exception to be handled by
     *                                     the Client API (internal verifications)
     * @throws UserErrorException          the user has erred on password change requirements. The reason is included in
     *                                     the message
     */
    SenseSession enrollUserWithNewPassword(String username, char[] password, char[] newPassword, char[] loginSecretData,
                                           Collection<DeviceInformation> deviceInfo) throws AuthenticationException,
            IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException,
            UserAlreadyEnrolledException;

    /**
     * Implements user password changing upon enterprise password expiration
     *
     * @param username      the username
     * @param password      a char array containing the password associated with this username
     * @param newPassword   a char array containing a valid password
     * @param deviceDetails an ArrayList containing device specific data
     * @return a valid SenseSession instance for further usage
     * @throws AuthenticationException     server login details rejection
     * @throws IOException                 server communication error
     * @throws ServerException             error occurred on the server side. Check the corresponding session logs
     * @throws AccountLockedException      the account is locked, you may try again later
     * @throws UserDisenrolledException    the user profile does not exist
     * @throws IllegalArgumentException    a required argument has not been passed
     * @throws UnsupportedCharsetException the given char array cannot be used as string or the default charset is not
     *                                     supported
     * @throws PasswordNotChangedException the new password could not be changed successfully (check the individual
     *                                     password rules)
     * @throws AccessDeniedException       the security restrictions has been unmet by the local environment (location is
     *                                     required-&gt;not on position, username is restricted-&gt;not this one,
     *                                     passwords are not enrolled, etc.)
     */
    SenseSession changeEnterprisePassword(String username, char[] password, char[] newPassword,
                                          Collection<DeviceInformation> deviceDetails) throws AuthenticationException,
            IOException, ServerException, AccountLockedException, UserDisenrolledException,
            PasswordNotChangedException, AccessDeniedException;

    /**
     * Enrolls to the application using the Application SysmoSenseAppKey
     *
     * @param appRef        the application unique reference
     * @param password      a char array containing the password associated with application
     * @param deviceDetails an ArrayList containing device specific data
     * @return a valid SenseSession instance for the unlocked application key
     * @throws AuthenticationException     server login details rejection
     * @throws IOException                 server communication error
     * @throws ServerException             error occurred on the server side. Check the corresponding session logs
     * @throws AccessDeniedException       the security restrictions has been unmet by the local environment (location is
     *                                     required-&gt;not on position, username is restricted-&gt;not this one,
     *                                     passwords are not enrolled, etc.)
     * @throws AccountLockedException      the account is locked, you may try again later
     * @throws UserDisenrolledException    the user profile does not exist
     * @throws UserAlreadyEnrolledException may be thrown if a client attempts to perform a user enrollment with
     *                                     sysmo.passwords.registeOnly == true. This is an exception to be handled by
     *                                     the Client API (internal verifications)
     * @throws IllegalArgumentException    a required argument has not been passed
     */
    SenseSession enrollApplication(String appRef, char[] password, Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException;

    /**
     * Enrolls to the application with NewPassword and unlocks the SysmoApplicationKey
     *
     * @param appRef          the application unique reference
     * @param password        a char array containing the password associated with application
     * @param newPassword     a char array containing the new password of the app
     * @param deviceDetails   an ArrayList containing device specific data
     * @return a valid SenseSession instance for further usage
     * @throws AuthenticationException     server login details rejection
     * @throws IOException                 server communication error
     * @throws ServerException             error occurred on the server side. Check the corresponding session logs
     * @throws AccountLockedException      the account is locked, you may try again later
     * @throws UserDisenrolledException    the user profile does not exist
     * @throws UserAlreadyEnrolledException may be thrown if a client attempts to perform a user enrollment with
     *                                     sysmo.passwords.registeOnly == true. This is an exception to be handled by
     *                                     the Client API (internal verifications)
     * @throws IllegalArgumentException    a required argument has not been passed
     * @throws UserErrorException          the user has erred on password change requirements. The reason is included in
     *                                     the message
     */
    SenseSession enrollApplication(String appRef, char[] password, char[] newPassword, Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException;

    /**
     * Opens an existing application session using only the SysmoSenseAppKey. If the password is expired, the user may
     * not be able to change it.
     *
     * @param appRef        the application unique reference
     * @param deviceDetails an ArrayList containing device specific data
     * @return the session token (active session)
     * @throws AuthenticationException  server login details rejection
     * @throws IOException              server communication error
     * @throws ServerException          error occurred on the server side. Check the corresponding session logs
     * @throws AccountLockedException   the account is locked, you may try again later
     * @throws UserDisenrolledException the user profile does not exist
     * @throws IllegalArgumentException a required argument has not been passed
     * @throws AccessDeniedException    the security restrictions has been unmet by the local environment (location is
     *                                  required-&gt;not on position, etc.)
     * @throws SessionException         an attempt has been made to open an existing session for a user with no previous
     *                                  session context
     */
    SenseSession openApplicationSession(String appRef, Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException;

    /**
     * Opens an existing application session and unlocks the SysmoEnterpriseKey using the App's registered
     * enterprisePassword
     *
     * @param appRef          the application unique reference
     * @param loginSecretData an app's registered enterprisePassword
     * @param deviceDetails   an ArrayList containing device specific data
     * @return a valid SenseSession instance for further usage
     * @throws AuthenticationException  server login details rejection
     * @throws IOException              server communication error
     * @throws ServerException          error occurred on the server side. Check the corresponding session logs
     * @throws AccountLockedException   the account is locked, you may try again later
     * @throws AccessDeniedException    the security restrictions have been unmet by the local environment (location is
     *                                  required-&gt;not on position, etc.)
     * @throws UserDisenrolledException the user profile does not exist
     * @throws IllegalArgumentException a required argument has not been passed
     * @throws SessionException         an attempt has been made to open an existing session for a user with no previous
     *                                  session context or the session has been invalidated
     */
    SenseSession openApplicationSession(String appRef, char[] loginSecretData, Collection<DeviceInformation> deviceDetails)
            throws AuthenticationException, IOException, ServerException,
            AccountLockedException, UserDisenrolledException, AccessDeniedException;

    /**
     * Implements Application password changing upon enterprise password expiration and unlock of the SysmoEnterpriseKey
     *
     * @param appRef        the application unique reference
     * @param password      a char array containing the password associated with application
     * @param newPassword   a char array containing a valid password
     * @param deviceDetails an ArrayList containing device specific data
     * @return a valid SenseSession instance for further usage
     * @throws AuthenticationException     server login details rejection
     * @throws IOException                 server communication error
     * @throws ServerException             error occurred on the server side. Check the corresponding session logs
     * @throws AccountLockedException      the account is locked, you may try again later
     * @throws UserDisenrolledException    the user profile does not exist
     * @throws PasswordNotChangedException the new password could not be changed successfully (check the individual
     *                                     password rules)
     * @throws AccessDeniedException       the security restrictions have been unmet by the local environment (location is
     *                                     required-&gt;not on position, etc.)
     * @throws IllegalArgumentException    a required argument has not been passed
     */
    SenseSession changeApplicationPassword(String appRef, char[] password, char[] newPassword,
                                           Collection<DeviceInformation> deviceDetails) throws AuthenticationException,
            IOException, ServerException, AccountLockedException, UserDisenrolledException,
            PasswordNotChangedException, AccessDeniedException;

    /**
     * Performs a software update of the given application using the given Sense session.
     *
     * @param appRef  the application unique reference
     * @param session a valid SenseSession instance for the operation
     * @return the available version number (can be string-compared against the current version reference)
     * @throws IOException             server communication error
     * @throws AccessDeniedException   the security restrictions have been unmet by the current session
     * @throws SessionException        the given Sense session cannot be used for the operation
     */
    String updateApplication(String appRef, SenseSession session) throws IOException, AccessDeniedException,
            SessionException;

    /**
     * Performs a software update of the given application using the given Sense session.
     *
     * @param appRef  the application unique reference
     * @param session a valid SenseSession instance for the operation
     * @return the available version number (can be string-compared against the current version reference)
     * @throws IOException             server communication error
     * @throws AccessDeniedException   the security restrictions have been unmet by the current session
     * @throws SessionException        the given Sense session cannot be used for the operation
     * @deprecated Please use updateApplication
     */
    @Deprecated
    String updateSolution(String appRef, SenseSession session) throws IOException, AccessDeniedException,
            SessionException;

    /**
     * Changes a user password using his/her old password and erases the key store
     *
     * @param session     a valid SenseSession instance for the operation
     * @param oldPassword a char array containing the old password associated with this username for verification
     * @param newPassword a char array containing the new password for this username
     * @throws IOException               server communication error, server system unavailable
     * @throws EmptyEnterpriseKeyStore   the enterprise keys have not been initialized yet (enterprise password has not
     *                                   been set yet)
     * @throws InvalidKeyException       the enterprise password does not match the key store
     * @throws SessionException          an attempt has been made to open an existing session for a user with no
     *                                   present Sense session
     * @throws AccessDeniedException     the security restrictions have been unmet by the current session (location is
     *                                   required-&gt;not on position, etc.)
     * @throws IllegalArgumentException  a required argument has not been passed
     */
    void changePassword(SenseSession session, char[] oldPassword, char[] newPassword)
            throws AuthenticationException, IOException;

    /**
     * Provides a {@link SenseConnectionFactory} for the given session
     *
     * @param applicationId the target application identifier
     * @param session       a valid SenseSession instance
     * @return a valid SenseConnectionFactory instance for the application and user
     */
    SenseConnectionFactory getSenseConnectionFactory(String applicationId, SenseSession session);

    /**
     * Tests whether the Sense Service Server is reachable
     *
     * @throws IOException           server communication error, server system unavailable
     * @throws IllegalStateException the target server url has not been declared via sense.properties (maybe this is not
     *                               an online mode session service)
     */
    void testServerReachability() throws IOException;

    /**
     * Opens a session that is valid for local authentication
     *
     * @param username the user's name
     * @param password the local password (PIN code) which has been set upon initial authentication
     * @return a valid sense session in order to perform authorized operations
     * @throws AuthenticationException the credentials do not match a valid session
     * @throws AccountLockedException  the account has been locked, the only solution is password reset or sysadmin
     *                                 account unlock
     * @throws AccessDeniedException   the security restrictions have been unmet by the current session (location is
     *                                 required-&gt;not on position, etc.)
     */
    SenseSession openOfflineSession(String username, char[] password) throws AuthenticationException, AccountLockedException, AccessDeniedException;
}
