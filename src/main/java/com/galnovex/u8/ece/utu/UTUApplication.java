/*
 * Routes two app-wide local broadcasts onto the main thread and reacts to them: one asks for a
 * new-message sound, the other reports a dissolved group or removal from a group. onCreate must
 * run first, because it builds the Handler and registers the receiver, and the receiver only posts
 * messages. handleMessage then either plays a sound and/or vibrates according to the user's
 * settings, or shows a toast and closes the open chat when it belongs to the affected group.
 * Activities supply shared state through setTopActivityCode and setCurrentChatID, which decide
 * whether a notification is skipped and whether the chat screen is told to exit.
 */
package com.galnovex.u8.ece.utu;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.NewMsgNotificationSoundType;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.media.UUMediaPlayer;

public class UTUApplication extends UTUAppBase implements Handler.Callback {


    /**
     * Created on the first sound and reused for later notifications.
     */
    private UUMediaPlayer player;
    LocalBroadcastManager localBroad;
    /**
     * Built in onCreate with this object as its callback, so messages posted by the receiver run
     * handleMessage on the thread that created it.
     */
    Handler handler;
    /**
     * Compared, ignoring case, with the notification key of each sound broadcast; a match
     * suppresses both sound and vibration.
     */
    private String topActivityCode;
    private boolean isStart = false;
    private boolean isContactsUpdated = false;
    /**
     * Message codes for handleMessage; they are final ints set to constants, so they can serve as
     * switch case labels.
     */
    private final int notify = 0;
    private final int dissolveGroup = 1;
    private String currentChatID; //当前会话的chatID

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(this);
        localBroad = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter("com.galnovex.u8.ece.utu.common.notification_sound");
        filter.addAction("com.galnovex.u8.ece.utu.group_dissolved");
        localBroad.registerReceiver(receiver, filter);

    }

    /**
     * Stores the flag at once, then writes it to the Login_Default preferences on a new thread;
     * when the flag is false, that thread also calls setIsRunning(false). The thread reads the
     * field when it runs, not the argument.
     */
    public void setIsStart(final boolean value) {

        isStart = value;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (!isStart) {
                    setIsRunning(false);
                }
                SharedPreferencesLogin spl = new SharedPreferencesLogin(getApplicationContext(), "Login_Default");
                spl.setIsStart(isStart);
            }
        });
        thread.start();
    }

    public boolean getIsContactsUpdated() {
        return isContactsUpdated;
    }

    public void setIsContactsUpdated(boolean value) {
        isContactsUpdated = value;
    }

    public void setTopActivityCode(String value) {
        topActivityCode = value;
    }


    public void setCurrentChatID(String chatID) {
        currentChatID = chatID;
    }

    public String getCurrentChatID() {
        return currentChatID;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galnovex.u8.ece.utu.common.notification_sound".equals(intent.getAction())) {
                // Notifies unless the top activity matches the broadcast's key. Example: top code
                // chat_7 with key CHAT_7 suppresses the notification, while an empty top code
                // always notifies.
                if (Utils.isNullOrEmpty(topActivityCode) || !topActivityCode.equalsIgnoreCase((intent.getStringExtra("com.galnovex.u8.ece.utu.common.notification.key")))) {
                    handler.sendEmptyMessage(notify);
                }
            } else if ("com.galnovex.u8.ece.utu.group_dissolved".equalsIgnoreCase(intent.getAction())) {
                // Item1 carries the group's UID and name, and Item2 tells whether the group was
                // dissolved (true) or the user was removed (false); broadcasts without a group are
                // ignored.
                UTUTuple2<GroupIDContract, Boolean> result = (UTUTuple2<GroupIDContract, Boolean>) intent.getSerializableExtra("com.galnovex.u8.ece.utu.group_dissolved_args");
                if (null != result && null != result.Item1) {
                    Message msg = new Message();
                    msg.what = dissolveGroup;
                    Bundle bundle = new Bundle();
                    bundle.putString("chatID", result.Item1.UID);
                    bundle.putString("chatName", result.Item1.Name);
                    bundle.putBoolean("isDissolved", result.Item2);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        }
    };

    /**
     * Returns whatever the chosen handler returns; unknown codes yield false, so the Handler
     * treats them as not handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean bool = false;
        switch (msg.what) {
            case dissolveGroup:
                bool = dissolveGroup(msg.getData());
                break;
            case notify:
                bool = startNotify();
                break;
            default:
                bool = false;
                break;
        }
        return bool;
    }

    /**
     * 群组被踢/消散/通知监听
     *
     * @param data
     * @return
     */
    public boolean dissolveGroup(Bundle data) {
        if (null == data) {
            return false;
        }
        boolean result = false;
        boolean isDissolved = data.getBoolean("isDissolved");
        String chatName = data.getString("chatName");
        String chatID = data.getString("chatID");
        // The chosen resource is used as a String.format pattern, with the group name as its
        // argument below.
        String format = getString(isDissolved ? R.string.GroupBeenDissolved : R.string.beenRemovedOutOfGroup);
        // ChatFormActivity gets the exit extra only when the affected group is the open chat;
        // SINGLE_TOP plus CLEAR_TOP delivers it to the existing instance instead of stacking a new
        // one.
        if (currentChatID != null && currentChatID.equalsIgnoreCase(chatID)) {
            //send message to chatForm if the current chatID equal chatID in bundle
            Intent intent = new Intent(UTUApplication.this, ChatFormActivity.class);
            intent.putExtra("exit", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent toChatFrom = PendingIntent.getActivity(UTUApplication.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                toChatFrom.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // The toast appears for every group event, whether or not the chat was open, so the method
        // returns true whenever data is present.
        Toast.makeText(UTUApplication.this, String.format(format, chatName), Toast.LENGTH_LONG).show();
        result = true;
        return result;
    }

    /**
     * 播放铃声或者振动，根据设置判断
     *
     * @return
     */
    private boolean startNotify() {
        UserConfig userConfig = getUserConfig();
        if (userConfig.isSound) {
            playMusic();
        }
        if (userConfig.isVibrate) {
            Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Android reads this array as alternating off and on times, starting with a wait: 10
            // ms wait, 250 ms buzz, 200 ms pause, 250 ms buzz. A repeat index of -1 plays it once.
            long[] pattern = {10, // 震动1
                    250, //暂停1
                    200, // 震动2
                    250}; // 暂停2
            vb.vibrate(pattern, -1);
        }
        return true;
    }

    /**
     * 播放某个指定的音乐
     *
     * @return
     */
    private boolean playMusic() {
        boolean result = false;
        if (getUserConfig() != null) {
            if (player == null) {
                player = new UUMediaPlayer(this);
            }
            // A System setting plays the device's default notification sound; any other setting
            // plays the bundled msg resource. The method returns false only when there is no user
            // config.
            if (getUserConfig().soundType == NewMsgNotificationSoundType.System) {
                player.playMusic(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
            } else {
                player.playMusic(R.raw.msg, false);
            }
            result = true;
        }
        return result;
    }
}
