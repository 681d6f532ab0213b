package com.galnovex.u8.ece.utu.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.host.UTUHost;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.ChatImageActivity;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.activity.UserInfoActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.DiscussImageContract;
import com.galnovex.u8.ece.utu.common.Contracts.ImageContact;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.group.GroupPeer;
import com.galnovex.u8.ece.utu.stubs.server.Store;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

/**
 * End-to-end chat tests. Alice drives the app through its screens, and when a test needs him Bob
 * is a second client logged on to the same server. Assertions read either the server's store or
 * freshly built list views.
 */
public class ChatTest extends UTUTestBase {
	private GroupPeer bob;

	/**
	 * Only tests that call bobOnline create Bob, so he may be null here. The audio source is
	 * static and set only by the voice test, so it is cleared to keep it out of later tests.
	 */
	@After
	public void closeBob() {
		if (bob != null)
			bob.close();
		ShadowAudioRecord.clearSource();
	}

	private void signIn() {
		assertNotNull(loginAs("alice", "alice123"));
	}

	/** Alice taps "send message" on Bob's user info screen. */
	private ChatFormActivity openChatWithBob() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userId", "bob@utu");
		Activity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		info.findViewById(R.id.btn_userinfo_sendmsg).performClick();
		return (ChatFormActivity) UTUHost.next();
	}

	/**
	 * Keeps only messages that list the user among their recipients, dropping any other message
	 * the store returns for that user.
	 */
	private List<Store.Message> messagesTo(String user) {
		List<Store.Message> result = new ArrayList<Store.Message>();
		for (Store.Message m : server.getStore().getMessagesFor(user, null))
			if (m.recipients.contains(user))
				result.add(m);
		return result;
	}

	/**
	 * Passes once at least count messages are there, so extra messages also satisfy it. It fails
	 * the test if UTUHost.waitFor gives up first.
	 */
	private void waitForMessagesTo(final String user, final int count) {
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messagesTo(user).size() >= count;
			}
		}));
	}

	/**
	 * Builds each row afresh, with no recycled view. Rows whose layout has no tv_content view are
	 * skipped, so an index into this list need not match an adapter position.
	 */
	private static List<CharSequence> bubbles(ChatFormActivity chat) {
		ListView list = ((PullDownView) chat.findViewById(R.id.lv_itemlist)).getListView();
		ChatMsgViewAdapter adapter = chat.getChatViewHandler().getAdapter();
		List<CharSequence> texts = new ArrayList<CharSequence>();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView content = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_content);
			if (content != null)
				texts.add(content.getText());
		}
		return texts;
	}

	private static ChatMsgContact message(String from, String to, String text, Date time) {
		ChatMsgContact msg = new ChatMsgContact();
		msg.FromUserID = from;
		msg.ToUserID = to;
		msg.MsgType = 101;
		msg.Text = text;
		msg.TimeSended = time;
		// Gives the same instant to the millisecond in the JVM's default time zone, e.g.
		// 09:05:03.007 on the day of time.
		msg.TimeSendedStr = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time);
		return msg;
	}

	private void addOldMessage(String from, String to, String text, int daysAgo) {
		// The L suffix makes the product a long. In int arithmetic it would overflow from 25 days
		// on, since 25 × 86,400,000 = 2,160,000,000.
		Date time = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
		server.getStore().addMessage(message(from, to, text, time), Store.singleChatID(from, to), time,
				Arrays.asList(to));
	}

	/** Bob, logged on as a second client. */
	private GroupPeer bobOnline() {
		// Makes one retry because the first logon of a run can outlast the engine's wait. A second
		// timeout propagates and fails the test.
		try {
			bob = new GroupPeer("bob", "bob123", server.getPort());
		} catch (ResponseTimeoutException firstLogonOfTheRunOutlastedTheEnginesWait) {
			bob = new GroupPeer("bob", "bob123", server.getPort());
		}
		return bob;
	}

	private void bobSends(String text) {
		bobOnline().send(101, message("bob@utu", "alice@utu", text, new Date()));
	}

	/**
	 * Asks the server, as Bob, for a stored file by name and decodes the ImageContact carried in
	 * the Info of the reply read from bob.last(4).
	 */
	private ImageContact fetchAsBob(String name) throws Exception {
		AsyncQueryMessageContract query = new AsyncQueryMessageContract();
		query.ID = "1";
		query.MessageType = 112;
		query.Info = new UTUTuple3<String, Integer, Boolean>(name, 1, false).serialize();
		bobOnline().send(3, query);
		// bobOnline has just replaced bob, so bob is the peer that sent the query.
		return ContractBase.getInstance(ImageContact.class, ContractBase.getInstance(AsyncQueryMessageContract.class, bob.last(4)).Info);
	}

	/** Bob sends Alice a picture (111) or a voice clip (114) as his client does. */
	private void bobSendsFile(int type, String name, byte[] data) {
		DiscussImageContract file = new DiscussImageContract();
		file.UID = UUID.randomUUID().toString();
		file.Name = name;
		file.Image = data;
		// A fresh ArrayList, unlike the fixed-size Arrays.asList view, can be added to or removed
		// from without throwing.
		file.SendedUserIDs = new ArrayList<String>(Arrays.asList("alice@utu"));
		AsyncQueryMessageContract query = new AsyncQueryMessageContract();
		query.ID = "2";
		query.MessageType = type;
		query.Info = file.serialize();
		bobOnline().send(3, query);
	}

	/** The view of the open chat's newest bubble, made anew and shown once the main looper has run; null if none. */
	private static View newestBubble(ChatFormActivity chat, int id) {
		ChatMsgViewAdapter adapter = chat.getChatViewHandler().getAdapter();
		// getCount() - 1 is -1 on an empty adapter, so callers wait for the count to grow before
		// calling this.
		View bubble = adapter.getView(adapter.getCount() - 1, null, ((PullDownView) chat.findViewById(R.id.lv_itemlist)).getListView());
		// Runs whatever getView posted to the main looper before callers inspect the view.
		UTUHost.idle(0);
		return bubble.findViewById(id);
	}

	/**
	 * x is fixed at 10, and down time equals event time on every call. Only the action and y vary.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	/**
	 * Falls back to opening tab 0 when MainActivity has no current tab activity yet.
	 */
	private static ListView recentChats(MainActivity main) {
		Activity tab = main.getCurrentActivity() != null ? main.getCurrentActivity() : UTUHost.tab(main, 0);
		return ((PullDownView) tab.findViewById(R.id.pd_msg_boday)).getListView();
	}

	/** Position of Bob's row in the recent chats; -1 if none. */
	private static int bobsRow(ListView recent) {
		// Matches by display name, not by id. A list with no adapter yet counts as having no row.
		for (int i = 0; recent.getAdapter() != null && i < recent.getAdapter().getCount(); i++) {
			TextView name = (TextView) recent.getAdapter().getView(i, null, recent).findViewById(R.id.tv_msg_username);
			if (name != null && "Bob Baker".contentEquals(name.getText()))
				return i;
		}
		return -1;
	}

	/** Unread count and last message of Bob's row in the recent chats. */
	private static String bobsRecentChat(MainActivity main) {
		ListView recent = recentChats(main);
		int i = bobsRow(recent);
		// An empty string never equals an expected row, because every expected value contains '|'.
		if (i < 0)
			return "";
		View row = recent.getAdapter().getView(i, null, recent);
		TextView count = (TextView) row.findViewById(R.id.tv_msg_bubble);
		// A hidden badge adds nothing, so "1|Hi" means one unread and "|Hello" means none.
		return (count.getVisibility() == View.VISIBLE ? count.getText() : "") + "|"
				+ ((TextView) row.findViewById(R.id.tv_msg_last_msg)).getText();
	}

	/**
	 * The result of waitFor is ignored so that the assert below fails with the last row seen
	 * instead of a bare false.
	 */
	private static void waitForBobsRecentChat(final MainActivity main, final String row) {
		UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bobsRecentChat(main).equals(row);
			}
		});
		assertEquals(row, bobsRecentChat(main));
	}

	@Test
	public void textWithEmoticonsGoesBothWaysAndShowsInRecentChats() {
		MainActivity main = loginAs("alice", "alice123");
		// Bob sends the emoticon as an IMG tag. The row must show its slash text form with one
		// unread.
		bobSends("Hi<IMG alt=表情 src=\"D:/Face/2.gif\" height=24 width=24>");
		waitForBobsRecentChat(main, "1|Hi/偷笑");

		ListView recent = recentChats(main);
		recent.performItemClick(null, bobsRow(recent), 0);
		ChatFormActivity chat = (ChatFormActivity) UTUHost.next();
		Spanned received = (Spanned) bubbles(chat).get(0);
		assertEquals("Hi/偷笑", received.toString());
		// The slash text stays in the string while a single ImageSpan draws the picture over it.
		assertEquals(1, received.getSpans(0, received.length(), ImageSpan.class).length);

		EditText input = (EditText) chat.findViewById(R.id.ed_sendText);
		input.setText("Hello ");
		// The cursor goes to the end so the emoticon lands after "Hello ". The expected text below
		// depends on this.
		input.setSelection(input.length());
		chat.findViewById(R.id.ib_emotion).performClick();
		((GridView) chat.findViewById(R.id.gv_emotionView)).performItemClick(null, 0, 0);
		chat.findViewById(R.id.ib_send).performClick();
		waitForMessagesTo("bob@utu", 1);
		final Store.Message sent = messagesTo("bob@utu").get(0);
		assertEquals("Hello <IMG alt=表情 src=\"D:/Face/1.gif\" height=24 width=24>", sent.msg.Text);
		// Bob is still online from the first step. The bubble is read only after the server has
		// delivered to him.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent.undelivered.isEmpty();
			}
		}));
		assertEquals("Hello /微笑", bubbles(chat).get(1).toString());

		// Robolectric does not return a finished activity's result to its caller by itself, so the
		// result is handed to MainActivity here.
		chat.findViewById(R.id.ib_back).performClick();
		shadowOf(main).receiveResult(chat.getIntent(), shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		// Alice's own message as the last one leaves the badge hidden.
		waitForBobsRecentChat(main, "|Hello /微笑");
	}

	@Test
	public void messageSentWhileThePeerIsOfflineArrivesAtItsNextLogin() throws Exception {
		// Alice is not logged on, so the server keeps the message undelivered.
		bobSends("Are you there?");
		// Polls up to 100 × 100 ms = 10 s. If the message never arrives, get(0) below throws.
		for (int i = 0; i < 100 && messagesTo("alice@utu").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("[alice@utu]", messagesTo("alice@utu").get(0).undelivered.toString());

		MainActivity main = loginAs("alice", "alice123");
		waitForBobsRecentChat(main, "1|Are you there?");
		// Delivery at login removes Alice from undelivered.
		assertTrue(messagesTo("alice@utu").get(0).undelivered.isEmpty());
	}

	@Test
	public void messageInTheBackgroundRaisesTheNotificationWithSoundAndVibration() {
		loginAs("alice", "alice123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userId", "bob@utu");
		ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
		// Reports the app's only process as cached to anything that lists running processes
		// through ActivityManager. Stopping the screen below also leaves nothing visible.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(process));
		screen.pause().stop();
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first wait needs only notification 2321 to exist. The second also needs ticker text,
		// which the earlier post need not carry.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).getNotification(2321) != null;
			}
		}));

		bobSends("Are you there?");
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Notification shown = shadowOf(manager).getNotification(2321);
				return shown != null && shown.tickerText != null;
			}
		}));
		Notification notification = shadowOf(manager).getNotification(2321);
		assertEquals("Bob Baker:Are you there?", notification.tickerText.toString());
		// The sound is the raw resource msg, addressed by package name and resource id.
		assertEquals("android.resource://com.galnovex.u8.ece.utu/" + R.raw.msg, String.valueOf(notification.sound));
		// Checks only the vibrate bit. Other default flags may or may not be set.
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void emptyTextIsNotSent() {
		signIn();
		ChatFormActivity chat = openChatWithBob();
		((EditText) chat.findViewById(R.id.ed_sendText)).setText("   ");
		chat.findViewById(R.id.ib_send).performClick();
		// Nothing is meant to happen, so there is no condition to wait for and a fixed 500 ms is
		// used instead.
		UTUHost.idle(500);

		assertTrue(messagesTo("bob@utu").isEmpty());
		assertTrue(bubbles(chat).isEmpty());
	}

	@Test
	public void pullingDownLoadsOlderHistory() {
		// Stores messages 12, 11 and 10 days back in both directions. The chat opens with none
		// shown, so they can only come from the pull.
		addOldMessage("bob@utu", "alice@utu", "old one", 12);
		addOldMessage("alice@utu", "bob@utu", "old two", 11);
		addOldMessage("bob@utu", "alice@utu", "old three", 10);
		signIn();
		final ChatFormActivity chat = openChatWithBob();
		assertTrue(bubbles(chat).isEmpty());

		// Drags down from y 10 to 1000 and then releases.
		View list = chat.findViewById(R.id.lv_itemlist);
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_MOVE, 1000);
		touch(list, MotionEvent.ACTION_UP, 1000);

		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bubbles(chat).size() == 3;
			}
		}));
		// The expected order is oldest first, with both senders interleaved.
		assertEquals("[old one, old two, old three]", bubbles(chat).toString());
	}

	@Test
	public void pictureIsSentAndViewedFullSize() throws Exception {
		signIn();
		ChatFormActivity chat = openChatWithBob();
		// A real 300×200 JPEG in the cache directory is what the picker answers with, as a file
		// Uri.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		final View tools = chat.findViewById(R.id.rl_insertTool);
		// Waits for the insert panel to show before tapping the picture button.
		chat.findViewById(R.id.ib_insert).performClick();
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tools.getVisibility() == View.VISIBLE;
			}
		}));
		chat.findViewById(R.id.ib_picture).performClick();
		// No picker runs, so the started intent is answered directly with RESULT_OK.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		waitForMessagesTo("bob@utu", 1);
		String text = messagesTo("bob@utu").get(0).msg.Text;
		// The stored name runs from after "D:/Image/" (9 characters, hence + 9) up to the last
		// quote in the text.
		String name = text.substring(text.indexOf("D:/Image/") + 9, text.lastIndexOf('"'));
		assertNotNull(server.getStore().getFile(name));

		// The sent picture is the newest bubble, and tapping its image opens the full size viewer.
		newestBubble(chat, R.id.iv_imagecontent).performClick();
		Activity viewer = UTUHost.next();
		assertTrue(viewer instanceof ChatImageActivity);
		assertNotNull(((ImageView) viewer.findViewById(R.id.iv_imagecontent)).getDrawable());
		UTUHost.close(viewer);

		// In the second half Bob sends a picture, and its thumbnail must appear in the chat Alice
		// still has open.
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final int before = chat.getChatViewHandler().getAdapter().getCount();
		final ChatFormActivity open = chat;
		bobSendsFile(111, "from-bob.jpg", jpeg.toByteArray());
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Until a bubble is added, the newest one is still Alice's, so the count must
				// change first.
				if (open.getChatViewHandler().getAdapter().getCount() == before)
					return false;
				ImageView thumbnail = (ImageView) newestBubble(open, R.id.iv_imagecontent);
				return thumbnail != null && thumbnail.getDrawable() != null;
			}
		}));
	}

	@Test
	public void fullSizePictureIsFetchedWhenOnlyTheThumbnailIsHere() throws Exception {
		signIn();
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.getStore().putFile("far.jpg", jpeg.toByteArray());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatImageActivity.class)
				.putExtra("imagename", "far.jpg").putExtra("imagetype", 1);
		final Activity viewer = Robolectric.buildActivity(ChatImageActivity.class, intent).setup().get();

		final File full = new File(ChatActivityContans.getImagePath(viewer) + "far.jpg");
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return viewer.findViewById(R.id.pb_wait).getVisibility() == View.GONE;
			}
		}));
		assertEquals(jpeg.size(), full.length());
		assertNotNull(((ImageView) viewer.findViewById(R.id.iv_imagecontent)).getDrawable());
	}

	@Test
	public void recordedVoiceArrivesAsAnMp3() throws Exception {
		// Feeds a 440 Hz sine of amplitude 8000 computed at 8000 samples a second.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Paces reads at 8 samples per ms, e.g. 1600 samples take 200 ms.
				SystemClock.sleep(size / 8);
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
				return size;
			}
		});
		signIn();
		ChatFormActivity chat = openChatWithBob();
		// Switches to voice input, then holds the record button for 1.5 s of real time.
		chat.findViewById(R.id.ib_audio).performClick();
		View hold = chat.findViewById(R.id.btn_sendAudio);
		touch(hold, MotionEvent.ACTION_DOWN, 10);
		Thread.sleep(1500);
		touch(hold, MotionEvent.ACTION_UP, 10);

		waitForMessagesTo("bob@utu", 1);
		String text = messagesTo("bob@utu").get(0).msg.Text;
		// The number between ':' and '#' must be positive with no leading zero, and the name must
		// end in .mp3.
		assertTrue(text, text.matches("UTUAudio:[1-9][0-9]*#.*\\.mp3"));
		// The part after '#' is the name the file is stored under on the server.
		byte[] mp3 = fetchAsBob(text.substring(text.indexOf('#') + 1)).Image;
		assertTrue(mp3.length > 100);
		// An MP3 frame begins with 11 set sync bits: the first byte is 0xFF and the top three bits
		// of the second are set.
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xE0, mp3[1] & 0xE0);

		// Records every MediaPlayer the app creates. Every data source reports 60 s long with no
		// preparation delay, so playback can start.
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		final int before = chat.getChatViewHandler().getAdapter().getCount();
		final ChatFormActivity open = chat;
		// Bob names his clip with 2 before '#'. Alice's client must save it under the audio path
		// by the name after '#'.
		final File clip = new File(ChatActivityContans.getAudioPath(chat) + "from-bob.mp3");
		bobSendsFile(114, "UTUAudio:2#from-bob.mp3", mp3);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return open.getChatViewHandler().getAdapter().getCount() > before
						&& newestBubble(open, R.id.iv_imageaudio) != null && clip.exists();
			}
		}));
		// Counts players before the tap so that only a player created by the tap is checked.
		final int played = players.size();
		newestBubble(chat, R.id.iv_imageaudio).performClick();
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.size() > played && players.get(played).isPlaying();
			}
		}));
	}
}
