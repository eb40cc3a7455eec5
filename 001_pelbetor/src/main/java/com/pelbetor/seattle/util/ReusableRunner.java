package com.pelbetor.seattle.util;

/**
 * <p>
 * This class allows a thread to be used multiple times
 * </p>
 * 
 */
public abstract class ReusableRunner implements Runnable {
	private boolean mBailOut = false;
	
	private volatile boolean mIsExecuting = false;
	
	private volatile boolean mRequested = false;
	
	private Throwable mException;

	private volatile Thread mThread;
	
	private Thread mThreadToInterrupt;
	
	public void interruptOnCompletion(Thread thread) {
		mThreadToInterrupt = thread;
	}
	
	public void executeNow() {
		// The flag is set before the interrupt so the woken loop sees the request; if run() has
		// not started yet, mThread is null and the first loop pass picks the flag up.
		synchronized (this) {
			mRequested = true;
			mIsExecuting = true;
		}
		mException = null;
		if (mThread != null) {
			mThread.interrupt();
		}
	}
	
	public boolean isExecuting() {
		return mIsExecuting;
	}
	
	public void quit() {
		mBailOut = true;
		interrupt();
	}
	
	public void interrupt() {
		if (mThread != null) {
			mThread.interrupt();
		}
	}
	
	public Throwable getException() {
		return mException;
	}
	
	@Override
	public void run() {
		// Records the worker thread so executeNow(), interrupt() and quit() can wake it.
		mThread = Thread.currentThread();

		while (!mBailOut) {
			/* When we're signaled to execute, run the subclass' code */
			if (mIsExecuting) {
				mRequested = false;
				try {
					innerRun();
				} catch (InterruptedException e) {
					// Interrupt allowed as a side effect of executeNow and quit methods
				} catch (Throwable e) {
					// Any other Throwable, Errors included, is kept for getException() until the
					// next executeNow() clears it.
					mException = e;
				} finally {
					synchronized (this) {
						mIsExecuting = mRequested;
					}
					if (mThreadToInterrupt != null) {
						// Notifies the waiting thread after every pass, whether innerRun finished,
						// failed or was interrupted.
						mThreadToInterrupt.interrupt();
					}
				}
			} 
			/* Just sleep for a long period of time until we get signaled */
			else {
				try {
					// Idles until an interrupt from executeNow() or quit() wakes it.
					Thread.sleep(TimeSpan.YEAR.getMilliseconds());
				} catch (InterruptedException ex) {
					// Interrupt allowed as a side effect of executeNow and quit methods
				}
			}
		}
	}
	
	/* ================================= Abstract Method ================================= */
	
	/**
	 * Called once each time executeNow() signals this runner, until quit() is called
	 * 
	 * @throws Throwable	This exception is stored and can be retrieved after completion 
	 * 						using the getException() method
	 */
	protected abstract void innerRun() throws Throwable;
	
	/* =========================== Protected Methods =========================== */
	
	protected void setException(Throwable t) {
		mException = t;
	}
}
