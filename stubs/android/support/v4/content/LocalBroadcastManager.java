/*
 * Stand-in for the Android Support Library class android.support.v4.content.LocalBroadcastManager.
 * The support library is not served to this build: only com.google.android:support-v4:r7 (2012) is,
 * which lacks the members called here and would clash with these stand-ins. This class has only the
 * members the project calls, and does the work through the framework.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Broadcasts intents to receivers registered in this process only. Each broadcast is delivered
 * on the main thread to every receiver whose IntentFilter matches it.
 */
public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler;
	private final ArrayList<ReceiverRecord> receivers = new ArrayList<ReceiverRecord>();

	private static final class ReceiverRecord {
		final IntentFilter filter;
		final BroadcastReceiver receiver;
		// Set on unregister, so a broadcast already posted skips this receiver.
		volatile boolean dead;

		ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
			this.filter = filter;
			this.receiver = receiver;
		}
	}

	private LocalBroadcastManager(Context context) {
		this.appContext = context;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (LocalBroadcastManager.class) {
			// One manager per application (a new Application, as in each Robolectric test, gets its own).
			Context appContext = context.getApplicationContext();
			if (instance == null || instance.appContext != appContext) {
				instance = new LocalBroadcastManager(appContext);
			}
			return instance;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (this.receivers) {
			this.receivers.add(new ReceiverRecord(filter, receiver));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (this.receivers) {
			for (int i = this.receivers.size() - 1; i >= 0; i--) {
				ReceiverRecord record = this.receivers.get(i);
				if (record.receiver == receiver) {
					record.dead = true;
					this.receivers.remove(i);
				}
			}
		}
	}

	/**
	 * Posts the intent to the main thread for every receiver whose filter matches it now. Returns
	 * whether any receiver matched.
	 */
	public boolean sendBroadcast(final Intent intent) {
		final ArrayList<ReceiverRecord> matches = new ArrayList<ReceiverRecord>();
		String type = intent.resolveTypeIfNeeded(this.appContext.getContentResolver());
		synchronized (this.receivers) {
			for (ReceiverRecord record : this.receivers) {
				if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					matches.add(record);
				}
			}
		}
		if (matches.isEmpty()) {
			return false;
		}
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ReceiverRecord record : matches) {
					if (!record.dead) {
						record.receiver.onReceive(LocalBroadcastManager.this.appContext, intent);
					}
				}
			}
		});
		return true;
	}
}
