/*
 * Supplies the background work and result handler that CallbackAsyncTask runs.
 */
package ch.soltelin.sense;

/**
 * @exclude
 */
public interface TaskCallback {
    Object execute(Object... inputs);

    void onResult(Object outputs);
}
