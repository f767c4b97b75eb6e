package com.Dravenix.AishwaNahlaBunda;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Results are delivered in onPostExecute, on the main thread;
 * AsyncTask skips onPostExecute once the task is cancelled, so a cancelled task never calls back.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
