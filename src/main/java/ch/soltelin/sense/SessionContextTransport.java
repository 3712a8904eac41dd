/*
 * Asks the server for the session context settings, sending the caller's arguments as a JSON array
 * plus an optional application identifier. The single response argument is JSON holding an access
 * decision. When access is granted, its session context is kept for getSessionContext; otherwise
 * an access-denied error carries the server's reason. One Gson instance writes the request and
 * reads the reply, and dates in the reply are read as epoch milliseconds.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.model.SessionContextHolder;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the SessionContext.
 */
public class SessionContextTransport extends ServerRequest {

  private final Logger logger = LoggerFactory.getLogger(SessionContextTransport.class);

  private final String applicationId;

  private final Object[] arguments;

  private SessionContext sessionContext;

  // dates are sent as epoch milliseconds
  private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Object>() {
    // A JSON null yields a null Date. Any other element is read as a long, so 86400000 becomes the
    // instant one day after the epoch, and a non-numeric string makes getAsLong throw.
    public Date readDate(JsonElement dateTime, Type type, JsonDeserializationContext context) throws JsonParseException {
      if (dateTime.isJsonNull()) {
        return null;
      }
      return new Date(dateTime.getAsLong());
    }

    @Override
    public Object deserialize(JsonElement dateTime, Type type, JsonDeserializationContext context) throws JsonParseException {
      return readDate(dateTime, type, context);
    }
  }).create();

  /**
   * Constructs a transport.
   *
   * @param service       the service
   * @param sharedKey     the shared key
   * @param applicationId the client application identifier
   */
  public SessionContextTransport(String service, byte[] sharedKey, String applicationId, Object... arguments)
      throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
    super(service, sharedKey);
    this.applicationId = applicationId;
    this.arguments = arguments;
  }

  // Generic Protocol implementation

  @Override
  protected String getOperationName() {
    return "getSessionContextSettings";
  }

  @Override
  protected String[] getRequestArguments() {
    // The varargs become a JSON array, so arguments ("a", 3) are sent as ["a",3] and no arguments
    // as []. The application identifier is added as a second request argument only when it is not
    // null.
    String stringArguments = gson.toJson(arguments);
    if (applicationId != null) {
      return new String[]{stringArguments, applicationId};
    } else {
      return new String[]{stringArguments};
    }
  }

  @Override
  protected int getResponseArgumentCount() {
    return 1;
  }

  @Override
  protected void checkResponse(String[] responseArguments)
      throws SessionException, AuthenticationException, ServerException,
      AccountLockedException, AccessDeniedException {
    String result = responseArguments[0];
    logger.debug("Received from server: {}", result);
    SessionContextHolder sessionContextHolder = gson.fromJson(result, SessionContextHolder.class);
    if (sessionContextHolder.isAccessGranted()) {
      // getSessionContext stays null until a response grants access.
      sessionContext = sessionContextHolder.getSessionContext();
    } else {
      // The reason comes from the server's reply, not from this class.
      throw new AccessDeniedException("Access denied.", sessionContextHolder.getAccessDeniedReason());
    }
  }

  /**
   * Gets the SessionContext.
   */
  public SessionContext getSessionContext() {
    return sessionContext;
  }

}
