/*
 * Adapts a BackgroundTask to the callback that CallbackAsyncTask takes: execute passes the inputs
 * to run, and onResult hands the value run returned to handleResult.
 */
package ch.soltelin.sense;

/**
 * Runs a BackgroundTask as a CallbackAsyncTask.
 */
public class BackgroundTaskRunner extends CallbackAsyncTask {

    public BackgroundTaskRunner(final BackgroundTask task) {
        super(new TaskCallback() {
            @Override
            public Object execute(Object... inputs) {
                return task.run(inputs);
            }

            @Override
            public void onResult(Object outputs) {
                task.handleResult(outputs);
            }
        });
    }
}
