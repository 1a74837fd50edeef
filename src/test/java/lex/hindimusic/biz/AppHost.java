package lex.hindimusic.biz;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric: plays Android's part, which Robolectric leaves out. It launches
 * the screen with the manifest's launcher intent, hands the real binders of the bound services to
 * bindService, delivers every startService intent to one real instance of its service class, and runs
 * the main looper, IntentService workers and AsyncTasks until nothing is pending. It also plays
 * Android's managed dialogs ({@link FrameworkDialogs}, in force through robolectric.properties) and
 * the MediaStore ({@link Media}).
 */
public final class AppHost {
	/** Length that the MediaPlayer shadow gives every data source unless a test says otherwise. */
	public static final int TRACK_MILLIS = 30000;

	/**
	 * Controller of the screen from the latest start(); tests use it to pause, stop, resume or
	 * destroy that screen.
	 */
	public static ActivityController<Audio47594> controller;
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<Intent> bindIntents = new ArrayList<>();
	private static PausedExecutorService asyncExecutor;
	/**
	 * Reset by start(), so the first delivered intent gets id 1.
	 */
	private static int startId;

	private AppHost() {
	}

	/** Android's own managed dialogs (Robolectric's skip onPrepareDialog on reuse and the saved state). */
	@Implements(Activity.class)
	public static class FrameworkDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Override
		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	/** The MediaStore: keeps the rows inserted since the last start and numbers them from 1. */
	public static class Media extends ContentProvider {
		public static final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			// delete removes nothing, so each insert adds a row. The first row gets id 1, the
			// second id 2, and so on.
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the screen with the manifest's launcher intent. */
	public static Audio47594 start() {
		Application app = app();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Launches the screen with the given intent and settles. */
	public static Audio47594 start(Intent intent) {
		// Everything from an earlier start is dropped, so each start gets fresh service instances,
		// bindings and an empty MediaStore.
		services.clear();
		bindIntents.clear();
		startId = 0;
		asyncExecutor = new PausedExecutorService();
		// AsyncTasks only queue on this executor; they run in settle().
		ShadowPausedAsyncTask.overrideExecutor(asyncExecutor);
		// Every data source reports TRACK_MILLIS as its length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk-offset:" + offset);
		Media.rows.clear();
		// "media" is the MediaStore authority, so MediaStore URIs reach Media.
		Robolectric.setupContentProvider(Media.class, "media");
		Application app = app();
		// service() creates each instance here, so a bound client and later startService intents
		// reach the same object.
		bindable(new Intent("lex.hindimusic.biz.audio.action.START", (Uri) null, app, AudioService.class), AudioService.class);
		bindable(new Intent("lex.hindimusic.biz.audio.action.PLAY", (Uri) null, app, AudioService.class), AudioService.class);
		bindable(new Intent("lex.hindimusic.biz.AudioCache.action.START", (Uri) null, app, AudioCacheService.class), AudioCacheService.class);
		controller = Robolectric.buildActivity(Audio47594.class, intent).setup();
		settle();
		return controller.get();
	}

	private static void bindable(Intent intent, Class<? extends Service> cls) {
		bindIntents.add(intent);
		// onBind runs once here, and every bind with this intent gets that binder.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
				service(cls).onBind(intent));
	}

	/** The one running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> serviceController = services.get(cls);
		if (serviceController == null) {
			serviceController = Robolectric.buildService(cls).create();
			services.put(cls, serviceController);
		}
		return (T) serviceController.get();
	}

	/** Runs the app until no started service, worker, AsyncTask or due main-looper message is left. */
	public static void settle() {
		// After 500 rounds that each found work, for example messages that keep posting more, this
		// fails instead of hanging.
		for (int round = 0; round < 500; round++) {
			boolean worked = false;
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				// Start requests matching a registered bind intent are dropped without delivery.
				if (!isBindIntent(intent)) {
					deliver(intent);
					worked = true;
				}
			}
			for (ServiceController<? extends Service> serviceController : services.values()) {
				if (serviceController.get() instanceof IntentService) {
					// IntentService keeps its worker looper in a private field, read here by
					// reflection. The looper is null until onCreate.
					Looper looper = ReflectionHelpers.getField(serviceController.get(), "mServiceLooper");
					if (looper != null && !shadowOf(looper).isIdle()) {
						shadowOf(looper).idle();
						worked = true;
					}
				}
			}
			if (asyncExecutor.hasQueuedTasks()) {
				asyncExecutor.runAll();
				worked = true;
			}
			// idle() runs only messages already due; delayed ones wait until a test advances the
			// clock.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				worked = true;
			}
			// A round with no work means every source stayed idle after the others ran.
			if (!worked) {
				return;
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

	/**
	 * An intent counts as a bind intent when action, data and component match one from start() and
	 * it carries no track index extra.
	 */
	private static boolean isBindIntent(Intent intent) {
		for (Intent bindIntent : bindIntents) {
			if (bindIntent.filterEquals(intent) && !intent.hasExtra("lex.hindimusic.biz.extra.TRACK_INDEX")) {
				return true;
			}
		}
		return false;
	}

	private static void deliver(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(cls);
			// startId grows with each delivery, as Android's does.
			services.get(cls).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
