// Host stand-in, not app code: does the device's part of running UTU under Robolectric. It launches each
// activity the app starts, runs the main looper (with its clock) while the app's own threads work, and
// types into and taps the real views as a person would.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.LoginActivity;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.activity.WelcomeActivity;

public class UTUHost {
	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Runs the main looper, moving its clock on by ms. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while the app's threads work, until done is true; false after 60 s. */
	public static boolean waitFor(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				idle(100);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** Launches the next activity the app started, as the device would; null when it started none. */
	@SuppressWarnings("unchecked")
	public static Activity next() {
		final Application app = RuntimeEnvironment.getApplication();
		if (!waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		})) {
			return null;
		}
		// Results the launched activity sets are not delivered back to its caller, unlike on a
		// device; tests pass them on with receiveResult. The activity that started it is also left
		// resumed, not paused or stopped.
		Intent intent = shadowOf(app).getNextStartedActivity();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			screens.put(screen.get(), screen);
			idle(0);
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the launcher: the app's start screens up to the first that waits for the person (login or main). */
	public static Activity start() {
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		while (screen != null && !(screen instanceof LoginActivity) && !(screen instanceof MainActivity)) {
			ViewPager pages = (ViewPager) screen.findViewById(R.id.whatsnew_viewpager);
			if (pages != null) {
				pages.setCurrentItem(2);
				idle(0);
				screen.findViewById(R.id.btn_start).performClick();
			}
			screen = next();
		}
		return screen;
	}

	/** Leaves the screen as a person pressing Back does: it finishes, pauses, stops and is destroyed. */
	public static void close(Activity activity) {
		activity.finish();
		screens.remove(activity).pause().stop().destroy();
		idle(0);
	}

	/** Shows tab index of the main screen and starts its activity inside it, as the device's TabHost does. */
	@SuppressWarnings("unchecked")
	public static Activity tab(TabActivity main, int index) {
		main.getTabHost().setCurrentTab(index);
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		try {
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			shadowOf(tab.get()).setParent(main);
			shadowOf(main).setCurrentActivity(tab.get());
			tab.setup();
			idle(0);
			return tab.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** On the main screen's settings tab: Exit, then "switch account" in its menu; the screen that follows. */
	public static Activity switchAccount(TabActivity main) {
		tab(main, 3).findViewById(R.id.btn_set_exit).performClick();
		idle(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_userId).performClick();
		return next();
	}

	/** Types server, user and password into the login screen and taps Login; the next screen, or null. */
	public static Activity login(Activity loginScreen, String server, String user, String password) {
		((EditText) loginScreen.findViewById(R.id.edt_server)).setText(server);
		((EditText) loginScreen.findViewById(R.id.edt_userid)).setText(user);
		((EditText) loginScreen.findViewById(R.id.edt_password)).setText(password);
		loginScreen.findViewById(R.id.btn_login).performClick();
		return next();
	}

	/** The texts the screen shows, one line each. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
