package lex.hindimusic.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric: plays Android's part, which Robolectric leaves out. It launches
 * the screen with the manifest's launcher intent, hands the real binders of the bound services to
 * bindService, delivers every startService intent to one real instance of its service class, and runs
 * the main looper, IntentService workers and AsyncTasks until nothing is pending.
 */
public final class AppHost {
	/** Length that the MediaPlayer shadow gives every data source unless a test says otherwise. */
	public static final int TRACK_MILLIS = 30000;

	public static ActivityController<Audio47594> controller;
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<Intent> bindIntents = new ArrayList<>();
	private static PausedExecutorService asyncExecutor;
	private static int startId;

	private AppHost() {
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
		services.clear();
		bindIntents.clear();
		startId = 0;
		asyncExecutor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(asyncExecutor);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk-offset:" + offset);
		Application app = app();
		bindable(new Intent("lex.hindimusic.biz.audio.action.START", (Uri) null, app, AudioService.class), AudioService.class);
		bindable(new Intent("lex.hindimusic.biz.audio.action.PLAY", (Uri) null, app, AudioService.class), AudioService.class);
		bindable(new Intent("lex.hindimusic.biz.AudioCache.action.START", (Uri) null, app, AudioCacheService.class), AudioCacheService.class);
		controller = Robolectric.buildActivity(Audio47594.class, intent).setup();
		settle();
		return controller.get();
	}

	private static void bindable(Intent intent, Class<? extends Service> cls) {
		bindIntents.add(intent);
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
		for (int round = 0; round < 500; round++) {
			boolean worked = false;
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				if (!isBindIntent(intent)) {
					deliver(intent);
					worked = true;
				}
			}
			for (ServiceController<? extends Service> serviceController : services.values()) {
				if (serviceController.get() instanceof IntentService) {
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
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				worked = true;
			}
			if (!worked) {
				return;
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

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
			services.get(cls).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
