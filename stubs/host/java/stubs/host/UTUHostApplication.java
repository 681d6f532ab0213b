// Host stand-in, not app code: UTU's application as Robolectric runs it (application= in robolectric.properties).
// It only adds the device's part: the app's service is created (as a device does, once the main thread is
// free, after the launched activity's onCreate) and its binder handed to the application's bindService,
// which Robolectric would otherwise answer with no binder; and the intents the app broadcasts reach the
// receivers as a device hands them on, as a copy made through a Parcel, not as the sender's own objects.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.services.utuservices;

public class UTUHostApplication extends UTUApplication {

	@Override
	public void onCreate() {
		try {
			// a new process: the support library's LocalBroadcastManager starts with no receivers of earlier runs
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Intent intent = new Intent(this, utuservices.class);
		final ServiceController<utuservices> service = Robolectric.buildService(utuservices.class, intent);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, utuservices.class),
				service.get().onBind(intent));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				service.create().startCommand(0, 1);
			}
		});
		super.onCreate();
	}

	@Override
	public void sendBroadcast(Intent intent) {
		sendBroadcast(intent, null);
	}

	@Override
	public void sendBroadcast(Intent intent, String receiverPermission) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel), receiverPermission);
		} finally {
			parcel.recycle();
		}
	}
}
