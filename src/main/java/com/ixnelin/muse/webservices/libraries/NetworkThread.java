/*
 * Runs a subclass's doNetworkAction on its own thread and reports the outcome through optional
 * listeners. Each listener call is posted to the activity's UI thread when an activity was given,
 * and is made directly on this thread otherwise. run first checks internet access; without it the
 * network-unavailable listener fires and the thread aborts itself. A result equal to the
 * session-expiry string goes to the session listener, any other result to the complete listener,
 * and thrown exceptions go to the specific and generic exception listeners. Listeners should be
 * set before execute, since run reads these fields from the background thread.
 */
package com.ixnelin.muse.webservices.libraries;

import android.accounts.NetworkErrorException;
import android.app.Activity;

import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.ixnelin.muse.utils.NetworkUtil;

import java.io.IOException;

public abstract class NetworkThread<Result> extends Thread {

	/**
	 * Subclasses do the blocking work here; an IOException takes the I/O route in run, and
	 * anything else takes the general Exception route.
	 */
	protected abstract Result doNetworkAction() throws IOException, Exception; // background
																				// processing
																				// code

	private Exception exception;
	private IOException ioException;

	private OnSessionExpiredListener sessionExpiredListener;
	private OnIOExceptionListener ioExceptionListener;
	/**
	 * Receives both IOException and every other Exception, after the more specific listener has
	 * been called.
	 */
	private OnExceptionListener genericExceptionListener;
	private OnExceptionListener exceptionListener;
	private OnCompleteListener<Result> completeListener;
	private OnNetworkUnavailableListener networkUnavailableListener;

	private boolean isComplete = false;
	private boolean isAborted = false;

	private Activity activity = null;

	/**
	 * activity may be null, in which case every listener is invoked directly on the worker thread.
	 */
	public NetworkThread(Activity activity) {
		super();
		this.activity = activity;
	}

	public boolean isComplete() {
		return isComplete;
	}

	public boolean isAborted() {
		return isAborted;
	}

	public void setOnCompleteListener(OnCompleteListener<Result> listener) {
		this.completeListener = listener;
	}

	public void setOnSessionExpiredListener(OnSessionExpiredListener listener) {
		this.sessionExpiredListener = listener;
	}

	public void setOnExceptionListener(OnExceptionListener listener) {
		this.exceptionListener = listener;
	}

	public void setOnGenericExceptionListener(OnExceptionListener listener) {
		this.genericExceptionListener = listener;
	}

	public void setOnIOExceptionListener(OnIOExceptionListener listener) {
		this.ioExceptionListener = listener;
	}

	public void setOnNetworkUnavailableListener(
			OnNetworkUnavailableListener listener) {
		this.networkUnavailableListener = listener;
	}

	/**
	 * A Thread can be started only once, so a second execute on the same object throws
	 * IllegalThreadStateException.
	 */
	public void execute() {
		start(); // kick off new thread, calls run()
	}

	/**
	 * Sets the flag and interrupts; if doNetworkAction still returns, run sees the flag and
	 * delivers nothing.
	 */
	public void abort() {
		isAborted = true;
		interrupt();
	}

	public static interface OnCompleteListener<Result> {
		public void onComplete(Result result);
	}

	public static interface OnExceptionListener {
		public void onException(Exception exception);
	}

	public static interface OnIOExceptionListener {
		public void onIOException(IOException exception);
	}

	public static interface OnSessionExpiredListener {
		public void onSessionExpired();
	}

	public static interface OnNetworkUnavailableListener {
		public void onNetworkException(NetworkErrorException exception);
	}

	protected void onPostSuccess(Result result) {
	}

	protected void onPostFault(Exception ex) {
	}

	// method that does network work (runs on background thread)
	@Override
	public void run() {

		super.run();
		// Both flags are reset here, so an abort made before the thread starts is cleared.
		isComplete = false;
		isAborted = false;

		boolean hasNetworkConnection = NetworkUtil
				.hasInternetAccess(ApplicationContextProvider.getContext());

		if (!hasNetworkConnection) {

			if (networkUnavailableListener != null) {
				if (this.activity != null) {
					this.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							networkUnavailableListener
									.onNetworkException(new NetworkErrorException(
											"Internet connection unavailable"));
						}
					});
				} else {
					networkUnavailableListener
							.onNetworkException(new NetworkErrorException(
									"Internet connection unavailable"));
				}
			}
			// Marks this thread aborted after the listener is notified; isComplete stays false.
			abort();
		} else {
			try {
				final Result result = doNetworkAction();
				// isComplete is set even when the result is then discarded because of an abort or
				// interrupt.
				isComplete = true;
				if (isInterrupted() || isAborted())
					return;
				// This subclass hook runs on the worker thread before any listener, including in
				// the session-expiry case.
				onPostSuccess(result);

				// Result is generic, so this matches only a String result holding exactly this
				// text; any other result, including null, goes to the complete listener.
				if (result != null
						&& result.equals("Failed to validate access-token")) {

					if (sessionExpiredListener != null) {
						if (this.activity != null) {
							this.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sessionExpiredListener.onSessionExpired();
								}
							});
						} else {
							sessionExpiredListener.onSessionExpired();
						}
					}
				} else {
					if (completeListener != null) {
						if (this.activity != null) {
							this.activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									completeListener.onComplete(result);
								}
							});
						} else {
							completeListener.onComplete(result);
						}
					}
				}

			} catch (IOException ex) {
				// Stored in a field so the anonymous runnables can read it when they run later on
				// the UI thread.
				this.ioException = ex;
				onPostFault(this.ioException);
				if (ioExceptionListener != null) {
					if (this.activity != null) {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ioExceptionListener
										.onIOException(ioException);
							}
						});
					} else {
						ioExceptionListener.onIOException(ioException);
					}
				}

				if (genericExceptionListener != null) {
					if (this.activity != null) {
						this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								genericExceptionListener
										.onException(ioException);
							}
						});
					} else {
						genericExceptionListener.onException(ioException);
					}
				}

			} catch (Exception ex) {
				// IOException is caught above, so this branch sees only other exceptions, such as
				// those allowed by doNetworkAction's throws Exception clause.
				this.exception = ex;
				onPostFault(exception);

				if (exceptionListener != null) {
					if (this.activity != null) {
						this.activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								exceptionListener.onException(exception);
							}
						});
					} else {
						exceptionListener.onException(exception);
					}
				}

				if (genericExceptionListener != null) {
					if (this.activity != null) {
						this.activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								genericExceptionListener.onException(exception);
							}
						});
					} else {
						genericExceptionListener.onException(exception);
					}
				}
			}
		}
	}
}
