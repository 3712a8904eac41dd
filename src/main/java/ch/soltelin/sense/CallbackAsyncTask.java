/*
 * Runs callback.execute on a background thread and passes its return value to callback.onResult on
 * the UI thread; running is true between onPreExecute and onPostExecute.
 */
package ch.soltelin.sense;

import android.os.AsyncTask;

/**
 * @exclude
 *
 */
public class CallbackAsyncTask extends AsyncTask<Object, Void, Object> {

    private boolean running;

    private TaskCallback callback;

    public CallbackAsyncTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return callback.execute(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        running = false;
        callback.onResult(result);
    }

    /**
     * A cancelled task skips onPostExecute, so onResult never runs.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
