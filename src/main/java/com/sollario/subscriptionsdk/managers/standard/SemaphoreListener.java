/*
 * Callback a Semaphore runs once its pending count reaches zero.
 */
package com.sollario.subscriptionsdk.managers.standard;

public interface SemaphoreListener
{
	public void onFinished();
}
