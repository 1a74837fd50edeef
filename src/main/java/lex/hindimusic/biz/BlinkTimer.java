package lex.hindimusic.biz;

import android.os.Handler;

/**
 * Runs a Runnable every intervalMillis while running is set. The owner starts it by posting task
 * and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer {
	final Handler handler = new Handler();
	final long intervalMillis = 500;
	boolean running;
	final Runnable task;

	public BlinkTimer(final Runnable runnable) {
		this.task = new Runnable() {
			@Override
			public final void run() {
				runnable.run();
				// Checked after the call, so clearing running still lets a run already queued
				// happen once; that run then stops reposting itself.
				if (BlinkTimer.this.running) {
					BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.intervalMillis);
				}
			}
		};
	}
}
