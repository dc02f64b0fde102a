package com.solvivel.babbalrai;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each new in this process, so one PendingIntent never replaces
 * another.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	public static int nextCode()
	{
		// Starts at 1 and restarts with each process, so codes are unique only within one process.
		return last.incrementAndGet();
	}
}
