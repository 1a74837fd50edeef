package lex.hindimusic.biz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents made with them stay distinct.
 */
public final class RequestIdGenerator {
	/**
	 * Starts at 1. Once past Integer.MAX_VALUE the counter wraps to negative codes, which are
	 * still distinct.
	 */
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
