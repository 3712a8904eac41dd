package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract base class for a transport handler of the security service.
 */
public abstract class ServiceTransport extends TransportHandler {

  private String serviceName;

  /*
   * Constructs a ServiceTransport.
   */
  public ServiceTransport(String serviceName) throws IOException {
    this.serviceName = serviceName;
  }

  // Authentication protocol methods

  /**
   * {@inheritDoc}
   */
  @Override
  protected OutputStream createRequestStream() throws IOException {
    // The service framing wraps the stream of the superclass, which is the raw connection stream.
    return new SenseRequestOutputStream(super.createRequestStream(), serviceName, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected InputStream createResponseStream() throws IOException {
    return new SenseRequestInputStream(super.createResponseStream());
  }

  // Generic Protocol methods:
  // Methods used by subclasses for implementation of the protocol.

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getServiceName() {
    // The service name sent in the header is always this constant. The constructor's serviceName
    // is used only for the request stream.
    return "SecurityService";
  }
}
