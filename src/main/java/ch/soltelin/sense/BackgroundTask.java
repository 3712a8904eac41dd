package ch.soltelin.sense;

/**
 * Work done in the background, whose result is handled on the main thread.
 */
public interface BackgroundTask {

    /**
     * Gets the inputs given to the runner; what it returns is passed to handleResult.
     */
    Object run(Object... inputs);

    void handleResult(Object result);
}
