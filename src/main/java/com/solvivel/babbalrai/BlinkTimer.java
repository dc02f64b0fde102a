package com.solvivel.babbalrai;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// Reposts itself after every tick, so ticks repeat on the main thread 500 ms after the
			// end of the previous tick.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starting a running timer restarts its period rather than adding a second loop.
	 */
	public void start()
	{
		// Removing first keeps at most one pending loop.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
