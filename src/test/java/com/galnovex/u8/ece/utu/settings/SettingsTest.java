/*
 * Covers the settings tab: the profile photo, password change, notification sound and vibration
 * switches, clearing picture caches, about and update, switching account, and being pushed out by
 * another device. Screens are opened with open(), which stores the launched intent in request.
 * back() then relays the child's result to the parent against that same request, so each open
 * overwrites what the next back will use. Other clients are simulated with raw sockets that write
 * serialized logon and message frames to the server's port.
 */
package com.galnovex.u8.ece.utu.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.LoginActivity;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.activity.UTUDialog;
import com.galnovex.u8.ece.utu.activity.UTUDialogArgus;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.DeviceManager.DeviceInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.stubs.server.Store;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.ReqLogon;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.host.UTUHost;

public class SettingsTest extends UTUTestBase {

	private static Activity settings(MainActivity main) {
		// Tab index 3 is the settings tab.
		return UTUHost.tab(main, 3);
	}

	/** The intent of the screen open() launched last. */
	private Intent request;

	/** Taps the view and launches the screen it starts. */
	private Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		UTUHost.idle(0);
		// Peeks rather than takes, so the started intent stays queued for UTUHost.next() to open.
		request = started();
		return UTUHost.next();
	}

	/** The person leaves the screen open() launched last with Back; its result goes to the screen that started it. */
	private void back(Activity child, Activity parent) {
		// Back decides the child's result; only then is the result read and relayed.
		child.onBackPressed();
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		UTUHost.idle(0);
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	private static void waitUntil(Callable<Boolean> done) {
		assertTrue(UTUHost.waitFor(done));
	}

	private static void waitText(final Activity a, final int id, final String text) {
		assertTrue(UTUHost.screen(a), UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) a.findViewById(id)).getText().toString());
			}
		}));
	}

	private static void waitToast(final String text) {
		// The latest toast is the failure message, so a timeout shows what was shown instead.
		assertTrue(ShadowToast.getTextOfLatestToast(), UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}));
	}

	/** Another client (a PC or another phone) logging on straight to the server. */
	private Socket otherDevice(String user, String password, String device) throws Exception {
		// The token carries the original user id and a device name, "PC" or "Tablet" in these
		// tests. The logon itself uses the user id with "#pc" appended.
		LoginToken token = new LoginToken();
		token.OriginalUserID = user;
		token.DeviceInfo = new DeviceInfoContract();
		token.DeviceInfo.Device = device;
		Socket s = new Socket("127.0.0.1", server.getPort());
		write(s, new ReqLogon(1, user + "#pc", token.serializeToString(), password).serialize());
		return s;
	}

	private static void write(Socket s, ChannelBuffer frame) throws Exception {
		// readBytes advances the frame's reader index, so a frame can be written only once.
		byte[] bytes = new byte[frame.readableBytes()];
		frame.readBytes(bytes);
		s.getOutputStream().write(bytes);
	}

	@Test
	public void myPhotoBecomesAColourThenAPictureAndIsSeenAfterTheNextLogin() throws Exception {
		MainActivity main = loginAs("alice", "alice123");
		final Activity me = open(settings(main), R.id.rl_set_myprofile);
		waitText(me, R.id.tv_myinfo_username, "Alice Archer");

		Activity setPhoto = open(me, R.id.btn_myinfo_changephoto);
		((GridView) setPhoto.findViewById(R.id.gd_setphoto_color)).performItemClick(null, 0, 0);
		UTUHost.idle(0);
		back(setPhoto, me);
		waitToast(me.getString(R.string.successToChangePhoto));
		assertEquals("portrait_original_default_red", server.getStore().getPhoto("alice@utu").PhotoName);
		Bitmap shown = ((BitmapDrawable) ((ImageView) me.findViewById(R.id.imgv_myinfo_photo)).getDrawable()).getBitmap();
		// The shown photo must be built from the drawable resource of that colour, not from
		// downloaded bytes.
		assertEquals(R.drawable.portrait_original_default_red, shadowOf(shown).getCreatedFromResId());

		setPhoto = open(me, R.id.btn_myinfo_changephoto);
		setPhoto.findViewById(R.id.ll_choose_from_local).performClick();
		UTUHost.idle(0);
		Intent pick = shadowOf(setPhoto).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery result is faked with a content URI; the app then starts a crop screen, whose
		// result carries a 144 x 144 bitmap under "data".
		shadowOf(setPhoto).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(setPhoto).getNextStartedActivity();
		shadowOf(setPhoto).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)));
		back(setPhoto, me);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Uploading the picture is asynchronous; the test waits until the server's photo
				// record has PhotoType 1, then reads the uploaded bytes.
				return server.getStore().getPhoto("alice@utu").PhotoType == 1;
			}
		});
		byte[] picture = server.getStore().getPhoto("alice@utu").PhotoImage;
		assertTrue(picture.length > 0);

		MainActivity again = (MainActivity) UTUHost.login(UTUHost.switchAccount(main), serverAddress(), "alice", "alice123");
		final ImageView photo = (ImageView) settings(again).findViewById(R.id.imgv_set_photo);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromBytes() != null;
			}
		});
		// After the next login, the settings photo must be decoded from exactly the bytes the
		// server stored.
		assertArrayEquals(picture, shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromBytes());
	}

	@Test
	public void passwordChangeRefusesAWrongOldOneAndAMismatchThenStoresTheNewOne() {
		MainActivity main = loginAs("alice", "alice123");
		Activity pwd = open(settings(main), R.id.ll_set_change_password);

		type(pwd, "wrong", "new123", "new123");
		// Both refusals are checked at once without waiting, and the server password must stay
		// unchanged after them.
		assertEquals(pwd.getString(R.string.originalPasswordUncorrect), ShadowToast.getTextOfLatestToast());
		type(pwd, "alice123", "new123", "new124");
		assertEquals(pwd.getString(R.string.passwordNotSame), ShadowToast.getTextOfLatestToast());
		assertEquals("alice123", server.getStore().findUser("alice").password);

		type(pwd, "alice123", "new123", "new123");
		waitToast(pwd.getString(R.string.successToChangePassword));
		// On success the screen closes itself, and the new password must work for the next login.
		assertTrue(pwd.isFinishing());
		assertEquals("new123", server.getStore().findUser("alice").password);
		assertTrue(UTUHost.login(UTUHost.switchAccount(main), serverAddress(), "alice", "new123") instanceof MainActivity);
	}

	/**
	 * Each field is an included layout with the same inner edt_edit id, so the outer field id is
	 * looked up first.
	 */
	private static void type(Activity pwd, String old, String password, String again) {
		((EditText) pwd.findViewById(R.id.orginal_pwd).findViewById(R.id.edt_edit)).setText(old);
		((EditText) pwd.findViewById(R.id.new_pwd).findViewById(R.id.edt_edit)).setText(password);
		((EditText) pwd.findViewById(R.id.sure_pwd).findViewById(R.id.edt_edit)).setText(again);
		pwd.findViewById(R.id.btn_set_change_pwd_ok).performClick();
	}

	@Test
	public void theNextIncomingMessageFollowsTheSoundAndVibrationSwitches() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created is collected, so the list size counts how many sounds were
		// played.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		final Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// All broadcasts are marked read for carol first, so that the only thing that can notify
		// her is bob's message.
		for (Store.Broadcast b : server.getStore().getBroadcasts()) {
			server.getStore().markBroadcastRead("carol@utu", b.id);
		}
		MainActivity main = loginAs("carol", "carol123");
		Activity notify = open(settings(main), R.id.ll_set_msg_notify);
		Socket bob = otherDevice("bob@utu", "bob123", "PC");

		// After this first switch click, the message must vibrate and play no sound.
		notify.findViewById(R.id.s_msg_notification_voice).performClick();
		message(bob, "first");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(vibrator).getPattern() != null;
			}
		});
		assertEquals(0, players.size());

		// Clears the recorded vibration, so that the second check sees only what follows.
		ShadowVibrator.reset();
		// Sound is switched back on and vibration off; the next message must play exactly one
		// sound and not vibrate.
		notify.findViewById(R.id.s_msg_notification_voice).performClick();
		notify.findViewById(R.id.s_msg_notification_vibrate).performClick();
		message(bob, "second");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return players.size() == 1;
			}
		});
		assertNull(shadowOf(vibrator).getPattern());
		bob.close();
	}

	/** bob sends carol (who has read the broadcasts: nothing else notifies) a message; returns when her chat list has it. */
	private void message(Socket bob, final String text) throws Exception {
		ChatMsgContact msg = new ChatMsgContact();
		msg.ToUserID = "carol@utu";
		msg.Text = text;
		msg.UID = text;
		// Type 101 carries the serialized ChatMsgContact to carol. UID equals the text, so each
		// message is distinct.
		write(bob, new CustomMessage(2, "bob@utu#pc", 101, msg.serialize(), false, false, true).serialize());
		final ChatData data = new ChatData(RuntimeEnvironment.getApplication());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The chat id is derived from the two user ids; waiting for its LastMessage
				// ensures the message was handled before the notification checks.
				ChatInfoContract chat = data.getChatInfo(data.createChatID("carol@utu", "bob@utu"));
				return chat != null && text.equals(chat.LastMessage);
			}
		});
	}

	@Test
	public void clearingThePictureCachesDeletesTheCachedPictures() throws Exception {
		MainActivity main = loginAs("alice", "alice123");
		// Puts an empty file into both the thumbnail and the image cache directories, so the test
		// can see their deletion.
		File thumb = cached(ChatActivityContans.getThumbnailPath(main));
		File image = cached(ChatActivityContans.getImagePath(main));
		Activity assist = open(settings(main), R.id.ll_set_assist);

		Activity sure = open(assist, R.id.ll_assist_setting_clear_pic_cache);
		assertEquals(assist.getString(R.string.sureToDelPicCache), ((TextView) sure.findViewById(R.id.tv_dialog_msg)).getText().toString());
		sure.findViewById(R.id.rl_dialog_ok).performClick();
		// The confirmation screen is a dialog activity; only its result code matters, and the
		// intent it was started with is the one open() stored.
		shadowOf(assist).receiveResult(request, shadowOf(sure).getResultCode(), null);

		// Deletion is checked right after the result is delivered, without waiting.
		assertEquals(assist.getString(R.string.successToClearPictures), ShadowToast.getTextOfLatestToast());
		assertFalse(thumb.exists());
		assertFalse(image.exists());
	}

	private static File cached(String dir) throws Exception {
		// mkdirs makes sure the cache directory exists before the empty file is created and
		// closed.
		new File(dir).mkdirs();
		File f = new File(dir, "p.png");
		new FileOutputStream(f).close();
		return f;
	}

	@Test
	public void aboutShowsVersionAndCompanyAndCheckForUpdateOffersTheNewerVersion() {
		MainActivity main = loginAs("alice", "alice123");
		Activity about = open(settings(main), R.id.ll_set_about);
		assertEquals(about.getString(R.string.version) + ":1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
		// The company name arrives asynchronously, unlike the version line checked just above.
		waitText(about, R.id.tv_about_company_name, "Galnovex Ltd.");

		about.findViewById(R.id.ll_about_update).performClick();
		Activity offer = UTUHost.next();
		assertTrue(offer instanceof UTUDialog);
		// The update offer is a UTUDialog whose message comes in its "UTUDialog_Argus" extra,
		// formatted with the newer version "1.1".
		UTUDialogArgus argus = (UTUDialogArgus) offer.getIntent().getSerializableExtra("UTUDialog_Argus");
		assertEquals(String.format(about.getString(R.string.newVersionArrived), "1.1"), argus.msg);
		assertEquals(argus.msg, ((TextView) offer.findViewById(R.id.tv_dialog_msg)).getText().toString());
	}

	@Test
	public void switchingAccountReturnsToTheLoginScreen() {
		assertTrue(UTUHost.switchAccount(loginAs("alice", "alice123")) instanceof LoginActivity);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Switching account must also end alice's session on the server.
				return !server.isOnline("alice@utu");
			}
		});
	}

	@Test
	public void loggingInFromAnotherDevicePushesThisOneOutToTheLoginScreen() throws Exception {
		loginAs("alice", "alice123");
		// Logging the same account on from a tablet is expected to push this phone's session out.
		Socket tablet = otherDevice("alice@utu", "alice123", "Tablet");

		Activity pushed = UTUHost.next();
		assertNotNull(pushed);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(pushed.getString(R.string.pushedOutNotification), shadowOf(notice).getMessage().toString());
		// Confirming the pushed-out notice leads to the login screen. Only one session remains on
		// the server, the tablet's.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(UTUHost.next() instanceof LoginActivity);
		assertEquals(1, server.sessionsOf("alice@utu").size());
		tablet.close();
	}
}
