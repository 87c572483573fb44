/*
 * Runs doNetworkAction on the background thread, but only after NetworkUtil reports internet
 * access, and records the outcome in fields. onPostExecute then reads those fields and hands one
 * outcome to one listener: no network first, then a thrown exception, then the session-expiry
 * text, then completion. When the matching listener is unset, that outcome is dropped silently.
 */
package com.ixnelin.muse.webservices.libraries;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;

import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.NetworkUtil;

/**
 * The AsyncTask twin of NetworkThread: runs doNetworkAction in the background and delivers the
 * result or failure to the listeners, always on the UI thread (onPostExecute). After abort() no
 * listener fires.
 */
public abstract class NetworkAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * A thrown exception reaches the generic exception listener, and a null return reaches
	 * onComplete as null.
	 */
	protected abstract Result doNetworkAction() throws Exception; // background processing code

	private OnSessionExpiredListener sessionExpiredListener;
	private OnExceptionListener genericExceptionListener;
	private OnCompleteListener<Result> completeListener;
	private OnNetworkUnavailableListener networkUnavailableListener;

	/**
	 * Volatile because it is written on the background thread and may be read from any thread; it
	 * stays false on no network or a thrown exception.
	 */
	private volatile boolean isComplete = false;
	private boolean networkUnavailable = false;
	private Exception exception;

	public boolean isComplete() {
		return isComplete;
	}

	public void setOnCompleteListener(OnCompleteListener<Result> listener) {
		this.completeListener = listener;
	}

	public void setOnSessionExpiredListener(OnSessionExpiredListener listener) {
		this.sessionExpiredListener = listener;
	}

	public void setOnGenericExceptionListener(OnExceptionListener listener) {
		this.genericExceptionListener = listener;
	}

	public void setOnNetworkUnavailableListener(
			OnNetworkUnavailableListener listener) {
		this.networkUnavailableListener = listener;
	}

	public void abort() {
		cancel(true);
	}

	public static interface OnCompleteListener<Result> {
		public void onComplete(Result result);
	}

	public static interface OnExceptionListener {
		public void onException(Exception exception);
	}

	public static interface OnSessionExpiredListener {
		public void onSessionExpired();
	}

	public static interface OnNetworkUnavailableListener {
		public void onNetworkException(NetworkErrorException exception);
	}

	@Override
	protected Result doInBackground(Params... params) {
		// Without access the action never runs, so neither exception nor result is set.
		if (!NetworkUtil.hasInternetAccess(ApplicationContextProvider.getContext())) {
			networkUnavailable = true;
			return null;
		}
		try {
			Result result = doNetworkAction();
			// Set before the result is delivered, as in NetworkThread.
			isComplete = true;
			return result;
		} catch (Exception ex) {
			exception = ex;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (networkUnavailable) {
			if (networkUnavailableListener != null) {
				networkUnavailableListener.onNetworkException(new NetworkErrorException(
						"Internet connection unavailable"));
			}
		} else if (exception != null) {
			if (genericExceptionListener != null) {
				genericExceptionListener.onException(exception);
			}
		} else if (result != null && result.equals("Failed to validate access-token")) {
			if (sessionExpiredListener != null) {
				sessionExpiredListener.onSessionExpired();
			}
		} else if (completeListener != null) {
			completeListener.onComplete(result);
		}
	}
}
