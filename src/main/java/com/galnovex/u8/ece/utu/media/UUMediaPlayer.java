/*
 * Plays a sound from a raw resource id or a Uri through one MediaPlayer. While isWorking is set,
 * further playMusic calls return without effect. release() stops and frees the player and clears
 * that flag, and it runs on completion, on a player error, on setup failure, or when called by the
 * owner.
 */
package com.galnovex.u8.ece.utu.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * 播放声音的工具类
 */

public class UUMediaPlayer {

    private Context context;
    private MediaPlayer player;
    /**
     * Set at the start of playMusic and cleared only by release(), so it stays true while a sound
     * plays or loops.
     */
    private boolean isWorking;

    public UUMediaPlayer(Context context) {
        this.context = context;
    }

    public void playMusic(int resource, boolean isLoop) {
        // Builds an android.resource Uri from the app's package name and the numeric resource id.
        Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/" + resource);
        playMusic(path, isLoop);
    }

    public void playMusic(Uri uri, boolean isLoop) {
        if (isWorking) {
            return;
        }
        isWorking = true;

        if (player == null) {
            try {
                player = MediaPlayer.create(context, uri);
            } catch (Exception e) {
                Log.e("playMusic", e.getMessage());
            }
            // create() 失败时返回 null
            if (player == null) {
                release();
                return;
            }
        } else {
            try {
                player.reset();
                player.setDataSource(context, uri);
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                release();
                return;
            }
        }

        // Frees the player once a non-looping sound ends, so the next playMusic call can proceed.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                release();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release();
                // Returning false lets MediaPlayer also call the completion listener, whose
                // release() then finds player already null.
                return false;
            }
        });

        try {
            player.setLooping(isLoop);
            player.start();
        } catch (Exception e) {
            Log.e("playMusic", e.getMessage());
        }
    }

    /**
     * 释放当前mediaplayer
     */
    public void release() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing the field in finally means the next playMusic creates a fresh player
                // even if stop or release threw.
                player = null;
            }
        }
        isWorking = false;
    }

}
