package com.sollario.subscriptionsdk.managers.standard;

/**
 * Counts down from the number of pending jobs and tells the listener once when all have counted.
 * A count that begins at zero (no jobs) tells the listener at once.
 */
public class Semaphore
{
	private int mCount;
	private SemaphoreListener mListener;

	public Semaphore(int count, SemaphoreListener listener)
	{
		mCount = count;
		mListener = listener;
		if (count <= 0)
		{
			listener.onFinished();
		}
	}

	/**
	 * Synchronized because jobs may count from different threads.
	 */
	public synchronized void count()
	{
		// Counts after zero are ignored, so the listener hears only once.
		if (mCount > 0 && --mCount == 0)
		{
			mListener.onFinished();
		}
	}
}
