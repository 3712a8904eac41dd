package ch.soltelin.sense;

/**
 * A message of the server for the application, such as the URL of an available update.
 */
public class SenseMessageException extends SenseException {

    private final String detail;

    /**
     * The detail is kept exactly as given, null included.
     */
    public SenseMessageException(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
