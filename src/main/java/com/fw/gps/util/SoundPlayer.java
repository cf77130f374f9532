/*
 * Keeps one app-wide MediaPlayer on the alarm stream. play() resets it and loads a raw resource
 * before starting, and stop() halts it. All methods are synchronized, so play and stop from
 * different threads do not interleave.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

/**
 * Plays an alarm sound from a raw resource (NoticeWorker) and stops it again (DeviceMessage). One
 * player is shared by the whole app.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private Context context;
    private MediaPlayer player;

    private SoundPlayer(Context context) {
        // Keeps the application context, so the shared instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    /** Makes the player, set to the alarm stream, if there is none yet. */
    public synchronized void init() {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
        }
    }

    public synchronized void play(int rawRes) {
        init();
        try {
            // Reset returns the player to idle from any state, so each play cuts off the sound
            // before it.
            player.reset();
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawRes);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has taken it.
            afd.close();
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        // Stops only while sound is playing, so calling stop when idle does nothing.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }
}
