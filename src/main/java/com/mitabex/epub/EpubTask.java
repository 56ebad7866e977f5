package com.mitabex.epub;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Epub task.
 * <p/>
 * The implementation of this class utilizes {@link AsyncTask} class.
 *
 * @param <Params> the type of the parameters sent to the task upon execution
 * @param <Progress> the type of the progress units published during the background computation
 * @param <Result> the type of the result of the background computation
 */
public abstract class EpubTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract static class ChecksumRunnable implements Runnable {
        protected long checksum;

        ChecksumRunnable(long checksum) {
            this.checksum = checksum;
        }
    }

    public void run(boolean serialExecutor, Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(serialExecutor? SERIAL_EXECUTOR : THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

}
