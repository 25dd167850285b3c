package com.mividex.misc;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.mividex.helpers.BError;

/**
 * Loader for the API screens. Subclasses write loadInBackground and set error there; the caller
 * reads error in onLoadFinished. It loads as soon as it is started, and a started loader that
 * already has a result (null included) hands that same result back instead of loading again.
 * A load is not cancelled when the host stops: BFormFragment's post runs in a load, and a
 * cancelled post would be sent again on the next start.
 */
public abstract class BAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

	public BError error;

	protected T mResult;
	protected boolean mHasResult = false;

	public BAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		if (mHasResult) {
			deliverResult(mResult);
		} else {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(T result) {
		mResult = result;
		mHasResult = true;
		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		cancelLoad();
		mResult = null;
		mHasResult = false;
	}
}
