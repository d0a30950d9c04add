/*
 * Tracks what is playing from broadcasts sent by the stock player, the known music sources and
 * audio-effect session openings. The receiver extracts artist, track, playing state, player and
 * audio session. broadcastMusicStatus then saves these to "MusicServicePreferences", sends
 * ACTION_MUSIC_UPDATED with the same values and calls the bound client's callback. onCreate
 * reloads the saved state before registering the receiver. Clients bind to get the instance
 * through MusicServiceBinder and set musicServiceCallback; unbinding clears it.
 */
package com.velnovex.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velnovex.models.DeviceMusicSource;
import com.velnovex.models.DeviceMusicSource.SupportedPlayers;

public class MusicService extends Service {

    private final MusicServiceBinder binder = new MusicServiceBinder();
    /**
     * Audio session ID from the last audio-effect session broadcast; 0 means none has been seen.
     */
    public int audioSession;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = this.getSharedPreferences("MusicServicePreferences", 0);
        artist = preferences.getString(EXTRA_ARTIST, "");
        track = preferences.getString(EXTRA_TRACK, "");
        audioSession = preferences.getInt(EXTRA_AUDIO_SESSION, 0);
        // The player is stored as an enum ordinal defaulting to 0, so player is never null after
        // onCreate. Reordering SupportedPlayers changes what saved values mean.
        player = DeviceMusicSource.SupportedPlayers.values()[preferences.getInt(EXTRA_PLAYER, 0)];
        playing = preferences.getBoolean(EXTRA_PLAYING, false);

        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");

        // For each source, the bare package name and its package-prefixed state actions are
        // registered.
        for (DeviceMusicSource sc : DeviceMusicSource.getSources()) {
            iF.addAction(sc.getPackageName());
            iF.addAction(sc.getPackageName() + ".*");
            iF.addAction(sc.getPackageName() + ".queuechanged");
            iF.addAction(sc.getPackageName() + ".metadatachanged");
            iF.addAction(sc.getPackageName() + ".playbackstatechanged");
            iF.addAction(sc.getPackageName() + ".metachanged");
            iF.addAction(sc.getPackageName() + ".playstatechanged");
        }
        this.registerReceiver(musicReceiver, iF);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        broadcastMusicStatus();
        // START_STICKY asks the system to recreate the service after it is killed; every start
        // command also re-sends the current state.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding client gets the current state broadcast before receiving the binder.
        broadcastMusicStatus();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the callback on unbind keeps the service from calling into a client that has
        // left.
        musicServiceCallback = null;
        return super.onUnbind(intent);
    }

    public class MusicServiceBinder extends Binder {
        /**
         * Hands back the service object itself, so it works only for clients in the same process.
         */
        public MusicService getService() {
            // Return this service instance so clients can call public methods
            return MusicService.this;
        }
    }

    public static final String EXTRA_TRACK = "com.velnovex.music.extra.track";
    public static final String EXTRA_ARTIST = "com.velnovex.music.extra.artist";
    public static final String EXTRA_AUDIO_SESSION = "com.velnovex.music.extra.audiosession";
    public static final String EXTRA_PLAYER = "com.velnovex.music.extra.player";
    public static final String EXTRA_PLAYING = "com.velnovex.music.extra.playing";

    /**
     * Action of the broadcast sent by broadcastMusicStatus; its extras use the EXTRA_ keys, which
     * are also the preference keys.
     */
    public static final String ACTION_MUSIC_UPDATED = "com.velnovex.music.musicupdated";

    public static interface MusicServiceCallback {
        public void musicServiceUpdated(MusicService musicService);
    }

    /**
     * These initial values are replaced in onCreate by the saved or default preference values.
     */
    public boolean playing = true;
    public String artist = "";
    public String track = "";
    public DeviceMusicSource.SupportedPlayers player = null;
    public MusicServiceCallback musicServiceCallback;

    BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        // Set when a session opens before any player is known, so the next player broadcast also
        // sends the update.
        private boolean reBroadcast = false;

        // Returns the first non-null extra among the keys through an unchecked cast, so a wrong
        // type fails only where the caller uses the result.
        private <T> T getObjectFromIntentForKeys(Intent intent, String... keys) {
            for (String key : keys) {
                if (intent.hasExtra(key) && intent.getExtras().get(key) != null) {
                    return (T) intent.getExtras().get(key);
                }
            }
            return null;
        }

        private <T> T getTypedObjectFromIntentForKeys(Intent intent, Class<T> type, String... keys) {
            // Unlike the method above, values of the wrong type are skipped: a String "playing"
            // falls through to "isPlaying", and missing extras give null.
            if (intent.getExtras() == null) return null;
            for (String key : keys) {
                Object value = intent.getExtras().get(key);
                if (type.isInstance(value)) {
                    return type.cast(value);
                }
            }
            return null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            // The last dot segment names the event and the rest the sender:
            // "com.android.music.metachanged" gives actionEnd "metachanged" and package
            // "com.android.music".
            String[] split = action.split("\\.");
            String actionEnd = split[split.length - 1];

            Log.d("MUSIC", action + " / " + cmd + " / " + actionEnd);

            // Intents without extras are logged above and otherwise ignored.
            if (intent.getExtras() != null) {
                String vals = "[";
                for (String key : intent.getExtras().keySet()) {
                    vals += key;
                    vals += ", ";
                    Object obj = intent.getExtras().get(key);
                    if (obj != null) {
                        vals += obj.toString();
                    } else {
                        vals += "null";
                    }
                    vals += ", ";
                }
                vals += "]";
                Log.d("MUSIC", vals);

                if (action.contains("OPEN_AUDIO_EFFECT_CONTROL_SESSION")) {
                    int session = intent.getIntExtra("android.media.extra.AUDIO_SESSION", 0);
                    // A zero or missing session ID keeps the previous one.
                    if (session != 0) audioSession = session;

                    if (player != null) {
                        broadcastMusicStatus();
                    } else {
                        reBroadcast = true;
                    }
                } else {
                    String packageName = "";
                    // Rejoins every segment but the last to rebuild the sender's package name.
                    for (int i = 0; i < split.length - 1; i++) {
                        if (i > 0) packageName += ".";
                        packageName += split[i];
                    }

                    boolean hasMeta = false;
                    //check let's see if it is for one of the supported players:
                    if (SupportedPlayers.GOOGLE_PLAY.getPackageName().equalsIgnoreCase(packageName)) {
                        hasMeta = true;
                        player = SupportedPlayers.GOOGLE_PLAY;
                    } else if (SupportedPlayers.SPOTIFY.getPackageName().equalsIgnoreCase(packageName)) {
                        hasMeta = true;
                        player = SupportedPlayers.SPOTIFY;
                    } else if (packageName.equalsIgnoreCase("com.android.music")) {
                        hasMeta = true;
                        player = SupportedPlayers.GOOGLE_PLAY; // stock music player is treated as Google Play
                    }

                    if (hasMeta) {
                        // The local artist and track shadow the fields, hence MusicService.this
                        // below.
                        String artist = getTypedObjectFromIntentForKeys(intent, String.class, "artist", "composer");
                        String track = getTypedObjectFromIntentForKeys(intent, String.class, "track", "title", "song");
                        // Both must be present to update, so artist and track always come from the
                        // same broadcast.
                        if (artist != null && track != null) {
                            MusicService.this.artist = artist;
                            MusicService.this.track = track;
                        }

                        // Playing is updated on its own, even when artist or track is missing.
                        Boolean playing = getTypedObjectFromIntentForKeys(intent, Boolean.class, "playing", "isPlaying");
                        if (playing != null) {
                            MusicService.this.playing = playing;
                        }
                    }

                    // Packages other than the three matched above change nothing and trigger a
                    // broadcast only when one is pending from a session event.
                    if (hasMeta || reBroadcast) {
                        broadcastMusicStatus();
                        reBroadcast = false;
                    }
                }
            }
        }
    };

    public void broadcastMusicStatus() {
        // Saves before broadcasting so a restart reloads what was last announced; commit writes
        // synchronously.
        SharedPreferences preferences = this.getSharedPreferences("MusicServicePreferences", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(EXTRA_ARTIST, artist);
        editor.putString(EXTRA_TRACK, track);
        editor.putInt(EXTRA_AUDIO_SESSION, audioSession);
        editor.putInt(EXTRA_PLAYER, player.ordinal());
        editor.putBoolean(EXTRA_PLAYING, playing);
        editor.commit();


        Intent intent = new Intent(ACTION_MUSIC_UPDATED);
        intent.putExtra(EXTRA_ARTIST, artist);
        intent.putExtra(EXTRA_TRACK, track);
        intent.putExtra(EXTRA_AUDIO_SESSION, audioSession);
        // The player travels as its ordinal, so receivers index SupportedPlayers.values() the same
        // way, and player must be non-null here.
        intent.putExtra(EXTRA_PLAYER, player.ordinal());
        intent.putExtra(EXTRA_PLAYING, playing);
        getBaseContext().sendBroadcast(intent);

        if (musicServiceCallback != null) {
            // The callback runs on the calling thread, which is the main thread when the receiver
            // triggers it.
            musicServiceCallback.musicServiceUpdated(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the same state as broadcastMusicStatus, without broadcasting, so onCreate can
        // restore it next time.
        SharedPreferences preferences = this.getSharedPreferences("MusicServicePreferences", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(EXTRA_ARTIST, artist);
        editor.putString(EXTRA_TRACK, track);
        editor.putInt(EXTRA_AUDIO_SESSION, audioSession);
        editor.putInt(EXTRA_PLAYER, player.ordinal());
        editor.putBoolean(EXTRA_PLAYING, playing);
        editor.commit();
    }
}
