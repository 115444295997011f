/*
 * play drives a subclass through onPreExecute on the calling thread and doInBackground on a new
 * thread, then posts resetButton through mainHandler once the work returns. publishProgress uses
 * the same handler, so progress and the end reach the main thread in the order they were posted.
 */
package async;

import android.os.Handler;
import android.os.Looper;

import com.minevan.melodyengineerlite.MainActivity;

/**
 * Base of the playback task: play() runs onPreExecute on the main thread and doInBackground on a
 * worker thread. Progress and the end (resetButton) are handed back to the main thread.
 */
public abstract class PlaybackTask {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread worker;

    public PlaybackTask(MainActivity activity) {
    }

    protected abstract String doInBackground();

    protected abstract void requestStop();

    protected abstract void resetButton();

    protected abstract void onPreExecute();

    protected abstract void onProgressUpdate(Object[] update);

    public void play() {
        onPreExecute();
        worker = new Thread(new Runnable() {
            public void run() {
                doInBackground();
                // Posted only when doInBackground returns; its string is discarded, and if it
                // throws, resetButton never runs.
                mainHandler.post(new Runnable() {
                    public void run() {
                        resetButton();
                    }
                });
            }
        });
        worker.start();
    }

    /**
     * Asks the task to stop after its current step; with interrupt the worker is interrupted too.
     */
    public void stop(boolean interrupt) {
        // requestStop comes before the interrupt, so the request is in place when the worker
        // wakes; before any play, worker is null and only requestStop runs.
        requestStop();
        if (interrupt && worker != null) {
            worker.interrupt();
        }
    }

    protected void publishProgress(final Object... values) {
        mainHandler.post(new Runnable() {
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
