/*
 * Stands in for the Android system around the app under Robolectric. launch keeps activities on a
 * stack in screens, pausing and stopping the one below. run and runUntil advance the main looper
 * in 10 ms steps while sleeping the same real time, and after each step follow does several
 * things: it starts or destroys the requested services, launches in-app activity intents, records
 * outgoing ones in external, and tears down finishing screens, resuming the new top. reset has to
 * run between tests because the app's singletons live in statics.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for the tests and the start example: grants the manifest's permissions,
 * starts the activities and services that the app asks for, destroys finished screens, and lets
 * the main looper run in step with real time, so that the socket and HTTP threads get answered.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Hosted activities in launch order; the last one is the top.
	 */
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Keyed by service class, so a second start of the same service reuses its controller.
	 */
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Started intents that leave the app (no component, or another package's), in order. */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * When this is set, each follow pass prints the top screen's texts and any new alert to
	 * standard output.
	 */
	public boolean print;
	/**
	 * The last screen and dialog printed, so each is printed once while it stays current.
	 */
	private Activity printed;
	private AlertDialog printedDialog;

	public AppHost() throws Exception {
		reset();
		// The speaker is a device: Robolectric's player stands in for every sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Grants every permission the manifest requests, so the app's permission checks pass
		// without prompts.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/**
	 * The app keeps singletons in statics, which outlive one test's application.
	 */
	static void reset() throws Exception {
		// Detaches the previous test's activity and closes its socket, then clears the singleton
		// fields and the main screen's static flags.
		DriverMessageHandler.instance().setActivity(null);
		DriverMessageHandler.mConnection.disconnect();
		setStatic(DriverMessageHandler.class, "reconnectHandler", DriverMessageHandler.instance());
		setStatic(DriverServiceImpl.class, "instance", null);
		setStatic(DriverSocketMessageSender.class, "mInstance", null);
		setStatic(PushLocationService.class, "mPusher", null);
		MainActivity.finishMain = false;
		MainActivity.displayingTrip = false;
	}

	private static void setStatic(Class<?> type, String name, Object owner) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A static field is cleared with a null owner. An instance field, such as
		// reconnectHandler, is cleared on the given owner. The value written is always null.
		field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : owner, null);
	}

	public <T extends Activity> T launch(Class<T> screen) {
		return launch(new Intent(app, screen));
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) {
		// The current top is paused before the new screen is set up and stopped after it, in the
		// order Android uses when one activity opens over another.
		Activity below = top();
		if (below != null && !below.isFinishing()) {
			controllerOf(below).pause();
		}
		try {
			// Only explicit intents work: a null component throws NullPointerException, and an
			// unknown class throws IllegalStateException.
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity from create through resume and makes it visible.
			ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
			screens.add(controller);
			if (below != null && !below.isFinishing()) {
				controllerOf(below).stop();
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	private ActivityController<? extends Activity> controllerOf(Activity activity) {
		// Matches by identity, so an activity that was not launched through the host throws.
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get() == activity) {
				return c;
			}
		}
		throw new IllegalStateException("not hosted: " + activity);
	}

	/**
	 * Runs the main looper for about ms milliseconds of real and looper time.
	 */
	public void run(long ms) throws InterruptedException {
		// For example, run(100) makes about ten passes, each sleeping 10 ms and idling the looper
		// 10 ms, so posted delays and background threads both advance.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			follow();
		}
	}

	/**
	 * Runs until the condition holds or the time is up; returns whether it held.
	 */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked between 20 ms runs, so the wait can overshoot ms by one step,
		// and the last check decides the result even after time has run out.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			run(20);
		}
		return condition.getAsBoolean();
	}

	private void follow() {
		Intent intent;
		// Every pass drains all queued requests. Starts are handled before stops, so a start and a
		// stop in the same pass leave the service destroyed.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// A stop for a service the host never started is ignored.
			ServiceController<? extends Service> service = services.remove(serviceClass(intent));
			if (service != null) {
				service.destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents with no component, or aimed at another package, are only recorded and never
			// launched.
			if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
				external.add(intent);
			} else {
				launch(intent);
			}
		}
		// The walk goes from the top down, so removing an index skips nothing. The new top is
		// restarted and resumed only when the removed screen was on top.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = screens.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == screens.size() - 1;
				c.pause().stop().destroy();
				screens.remove(i);
				if (wasTop && top() != null) {
					controllerOf(top()).restart().resume();
				}
			}
		}
		if (print) {
			show();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startService(Intent intent) {
		Class<? extends Service> type = serviceClass(intent);
		ServiceController<? extends Service> service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type, intent).create();
			services.put(type, service);
		}
		// onStartCommand runs on every start, even for an existing service, with flags 0 and start
		// id 1.
		service.startCommand(0, 1);
	}

	private void show() {
		Activity current = top();
		if (current != null && current != printed) {
			printed = current;
			System.out.println("== " + current.getClass().getSimpleName());
			for (String text : texts(current.getWindow().getDecorView())) {
				System.out.println("   " + text);
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only showing dialogs that have a message are printed.
		if (dialog != null && dialog != printedDialog && dialog.isShowing() && shadowOf(dialog).getMessage() != null) {
			printedDialog = dialog;
			System.out.println("   [dialog] " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		}
	}

	/**
	 * The texts (or, for an empty field, its hint) of the visible views, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A view that is not visible hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// For example, an empty field with the hint "Email" yields "Email", while a view with
			// neither text nor hint yields nothing; button labels count too.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				out.add(shown.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
