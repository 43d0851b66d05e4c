// Host-side stand-in: does under Robolectric the part of Android's job that Robolectric leaves out, and no more.
// It starts the stub server and points the app at it, turns Bluetooth LE on, registers the billing and band
// stand-ins, launches the app through its launcher activity, and then runs what Android would: the activities
// and services the app started or bound, the loopers, and the alarms that came due.
package com.briratec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.briratec.app.services.BackgroundService;
import com.briratec.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {
	private static StubServer server;

	public final Application app = RuntimeEnvironment.getApplication();
	public final Band band;
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** Intents for other apps (a chooser, the browser, the store), which have no home on this phone. */
	public final List<Intent> elsewhere = new ArrayList<>();
	// The phone's wall clock goes on with the simulated clock from the real time the run began.
	private final long wallAtStart = System.currentTimeMillis(), elapsedAtStart = android.os.SystemClock.elapsedRealtime();
	private boolean away;
	// Robolectric also lists each bindService among the started services; a bind is not a start.
	private final Map<String, Integer> binds = new HashMap<>();

	/** Starts the stub server once and sets the settings that point the app at it; call before the app starts. */
	public static StubServer serve() {
		if (server == null) {
			try {
				server = StubServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("briratec.plist_url", server.url() + "plist");
			System.setProperty("briratec.parse_server", server.url() + "parse/");
		}
		return server;
	}

	public Host() {
		serve();
		if (processStart == null) processStart = processState();
		try {
			// The phone grants what the manifest asks for at install.
			shadowApp.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Parse made its offline queue in the application's onCreate, before the grant; it makes a new one on demand.
		setStatic("com.parse.Parse#eventuallyQueue");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		band = new Band(adapter);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingService());
		// BIND_AUTO_CREATE: binding creates the service when it does not run yet.
		Intent background = new Intent(app, BackgroundService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(background, background.getComponent(), new Binder() {
			IBinder binder;

			@Override
			public IInterface queryLocalInterface(String descriptor) {
				binds.merge(background.getComponent().getClassName(), 1, Integer::sum);
				if (binder == null) binder = service(background).get().onBind(background);
				return binder.queryLocalInterface(descriptor);
			}
		});
	}

	/** Launches the app as the phone's launcher does, then runs what follows. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		main.setComponent(new ComponentName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name));
		start(main);
		return run();
	}

	/** The activity on top. */
	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Runs the loopers, started activities and services, stopped services and due alarms until nothing is left. */
	public Activity run() {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = band.advertise();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
				if (controller != null) controller.destroy();
			}
			if ((intent = shadowApp.getNextStartedActivity()) != null) {
				if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
					// Another app's screen comes to the front: the app's own goes to the back.
					elsewhere.add(intent);
					if (!away && top() != null) activities.get(activities.size() - 1).pause().stop();
					away = top() != null;
				} else {
					start(intent);
				}
				busy = true;
			}
			busy |= finishFinishing();
			busy |= fireDueAlarms();
			if (!busy) break;
		}
		return top();
	}

	/** Lets the clock go on by the given time, running what comes due, as the phone would. */
	public Activity advance(Duration duration) {
		for (long left = duration.toMillis(), step; left > 0; left -= step) {
			step = left;
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
				step = Math.max(1, Math.min(step, alarm.triggerAtTime - now(alarm.type)));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			run();
		}
		return top();
	}

	/** The phone's Back key; from another app's screen it brings the app back. */
	public Activity back() {
		if (away) {
			away = false;
			activities.get(activities.size() - 1).restart().resume();
		} else {
			top().onBackPressed();
		}
		return run();
	}

	/** Runs until the condition holds, giving background threads (HTTP, Parse) real time; false on time-out. */
	public boolean waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
		while (System.nanoTime() < end) {
			run();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Ends this run of the app as the phone ends its process: its activities and services end, and the state its
	 *  classes keep for the process's life goes (Robolectric keeps the classes loaded from one test to the next). */
	public void end() {
		// The answers the run's background threads (Parse, AsyncTask) still wait for come back first: one that came
		// later would run its call-back in the next run, whose Parse is not set up yet.
		waitFor(Host::backgroundIdle);
		for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).get().finish();
		finishFinishing();
		for (ServiceController<?> controller : services.values()) controller.destroy();
		services.clear();
		waitFor(Host::backgroundIdle);
		for (String state : PROCESS_STATE) setStatic(state);
		try {
			for (Object[] value : processStart) ((java.lang.reflect.Field) value[0]).set(value[1], value[2]);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		ShadowPeripheralManagerWrapper.milestones = null;
		ShadowPeripheralManagerWrapper.goal = null;
		ShadowPeripheralManagerWrapper.alarms = null;
		ShadowPeripheralManagerWrapper.battery = -1;
		ShadowPeripheralManagerWrapper.handed.clear();
		try {
			java.lang.reflect.Field queue = com.briratec.app.android.receivers.ExtendedResultReceiver.class.getDeclaredField("intentQueue");
			queue.setAccessible(true);
			((List<?>) queue.get(null)).clear();
			// Parse.destroy, less its queue shutdown, which needs a connectivity notifier that Robolectric never made.
			for (String plugins : new String[] {"com.parse.ParseCorePlugins", "com.parse.ParsePlugins"}) {
				java.lang.reflect.Method reset = Class.forName(plugins).getDeclaredMethod("reset");
				reset.setAccessible(true);
				java.lang.reflect.Method instance = plugins.endsWith("CorePlugins") ? Class.forName(plugins).getDeclaredMethod("getInstance") : null;
				if (instance != null) instance.setAccessible(true);
				reset.invoke(instance == null ? null : instance.invoke(null));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean backgroundIdle() {
		try {
			for (String pool : BACKGROUND) {
				java.lang.reflect.Field f = Class.forName(pool.substring(0, pool.indexOf('#'))).getDeclaredField(pool.substring(pool.indexOf('#') + 1));
				f.setAccessible(true);
				java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) f.get(null);
				if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) return false;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private static final String[] BACKGROUND = {"bolts.Task#BACKGROUND_EXECUTOR", "com.parse.ParseRequest#NETWORK_EXECUTOR", "android.os.AsyncTask#THREAD_POOL_EXECUTOR"};

	private static void setStatic(String field) {
		try {
			java.lang.reflect.Field f = Class.forName(field.substring(0, field.indexOf('#'))).getDeclaredField(field.substring(field.indexOf('#') + 1));
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? false : null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The flags the app's classes and enums keep for the process's life, with the values they had at its start. */
	private static List<Object[]> processState() {
		List<Object[]> state = new ArrayList<>();
		try {
			for (String name : PROCESS_FLAGS) {
				Class<?> type = Class.forName(name);
				for (java.lang.reflect.Field field : type.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (java.lang.reflect.Modifier.isFinal(modifiers) || field.isSynthetic()) continue;
					field.setAccessible(true);
					if (java.lang.reflect.Modifier.isStatic(modifiers)) state.add(new Object[] {field, null, field.get(null)});
					else if (type.isEnum()) for (Object constant : type.getEnumConstants()) state.add(new Object[] {field, constant, field.get(constant)});
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return state;
	}

	private static List<Object[]> processStart;

	private static final String[] PROCESS_FLAGS = {
			"com.briratec.app.util.EnabledFeaturesUtil",
			"com.briratec.app.util.EnabledFeaturesUtil$Feature",
			"com.briratec.app.util.AppLinkUtil$LinkedApp",
			"com.briratec.app.android.fragments.InAppPurchasesFragment$Product",
			"com.briratec.app.android.alarm.AlarmUtil",
			"com.briratec.app.android.BriratecApplication",
			"com.briratec.app.android.BriratecMainActivity",
			"com.briratec.app.android.fragments.SleepModeFragment",
			"com.briratec.app.android.fragments.TilesFragment",
			"com.briratec.app.api.ActivitySubmitter",
			"com.briratec.app.android.CCMyLandActivity",
	};

	/** The app's singletons and registered listeners, which hold a context or a run's state. */
	private static final String[] PROCESS_STATE = {
			"com.parse.Parse#eventuallyQueue",
			"android.support.v4.content.LocalBroadcastManager#mInstance",
			"com.briratec.app.manager.SocialManager#_instance",
			"com.briratec.app.manager.ProfilePhotoLibrary#_instance",
			"com.briratec.app.manager.FileManager#_instance",
			"com.briratec.app.manager.UpdateManager#instance",
			"com.briratec.app.model.database.DatabaseHelper#instance",
			"com.briratec.app.model.database.table.AlertMessageTable#instance",
			"com.briratec.app.model.database.table.AlarmTable#instance",
			"com.briratec.app.model.database.table.SleepSessionTable#instance",
			"com.briratec.app.model.database.table.GeneralNotificationSettingsTable#instance",
			"com.briratec.app.model.database.table.SleepGrainTable#instance",
			"com.briratec.app.model.database.table.ReceiptTable#instance",
			"com.briratec.app.rootUrl.RootUrl#instance",
			"com.briratec.sdk.PeripheralManager#instance",
			"com.briratec.sdk.PeripheralManagerWrapper#listener",
			"com.briratec.app.util.HeartbeatUtil#user",
			"com.briratec.app.util.AppLinkUtil#mListener",
			"com.briratec.app.android.fragments.SleepModeFragment#fragHandler",
	};

	private void start(Intent intent) {
		if (top() != null) activities.get(activities.size() - 1).pause().stop();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				for (ActivityController<? extends Activity> controller : activities) controller.get().finish();
				finishFinishing();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			// An activity that finishes in onCreate is neither started nor resumed.
			if (controller.get().isFinishing()) controller.destroy();
			else activities.add(controller.start().postCreate(null).resume().visible());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean finishFinishing() {
		boolean any = false;
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (!controller.get().isFinishing()) continue;
			activities.remove(i);
			boolean wasTop = i == activities.size();
			if (wasTop) controller.pause().stop();
			controller.destroy();
			any = true;
			if (wasTop && i > 0) activities.get(i - 1).restart().resume();
		}
		return any;
	}

	private ServiceController<?> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<?> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	private void startService(Intent intent) {
		// An outside service (billing) is only bound; the app's own services are named by their class.
		if (intent.getComponent() == null) return;
		String name = intent.getComponent().getClassName();
		if (binds.getOrDefault(name, 0) > 0) {
			binds.merge(name, -1, Integer::sum);
			return;
		}
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				service(intent).withIntent(intent).startCommand(0, 1);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The phone's wall clock, which RTC alarms go by. */
	public long now() {
		return now(AlarmManager.RTC);
	}

	private long now(int alarmType) {
		long elapsed = android.os.SystemClock.elapsedRealtime();
		return alarmType == AlarmManager.RTC || alarmType == AlarmManager.RTC_WAKEUP ? wallAtStart + elapsed - elapsedAtStart : elapsed;
	}

	private boolean fireDueAlarms() {
		boolean any = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
			if (alarm.triggerAtTime <= now(alarm.type)) {
				alarms().fireAlarm(alarm);
				any = true;
			}
		}
		return any;
	}
}
