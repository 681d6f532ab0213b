// Host stand-in, not app code: the README's start. Runs UTU from its launcher activity in Robolectric
// against a running server replacement: passes the first-run pages, types the server, user and password
// given as settings (-Dutu.server, -Dutu.user, -Dutu.password) into the login screen, taps Login and
// prints what each screen shows, the main screen's four tabs one after the other.
package stubs.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.TabActivity;

import com.galnovex.u8.ece.utu.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUTU {

	@Test
	public void run() {
		Activity screen = UTUHost.start();
		System.out.println(UTUHost.screen(screen));
		if (screen instanceof LoginActivity) {
			Activity next = UTUHost.login(screen, System.getProperty("utu.server", "127.0.0.1:11521"),
					System.getProperty("utu.user", "alice"), System.getProperty("utu.password", "alice123"));
			if (next == null) {
				System.out.println(UTUHost.screen(screen) + "  toast: " + ShadowToast.getTextOfLatestToast());
				return;
			}
			UTUHost.idle(3000);
			System.out.println(UTUHost.screen(next));
			for (int i = 0; next instanceof TabActivity && i < 4; i++) {
				Activity tab = UTUHost.tab((TabActivity) next, i);
				UTUHost.idle(2000);
				System.out.println(UTUHost.screen(tab));
			}
		}
	}
}
