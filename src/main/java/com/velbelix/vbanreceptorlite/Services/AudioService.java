/*
 * Runs an Android service that exposes the native receiver through a media session and a
 * media-style foreground notification. onCreate stores a static AudioServiceBinder and, on
 * Lollipop and later, creates the static session and marks it stopped. onBind then fills the
 * metadata, builds the notification and goes foreground. Media buttons arrive through
 * onStartCommand and reach the session callback, which drives the native stream through the
 * binder, rebuilds the notification, updates the playback state and broadcasts the change.
 * onDestroy and onTaskRemoved run the same teardown.
 */
package com.velbelix.vbanreceptorlite.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import velbelix.vbanreceptorlite.R;

public class AudioService extends Service
{
    /**
     * Static, so the anonymous callback and every method here share one session. Only
     * initMediaSession assigns it, and teardown releases it without setting it back to null.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Created in onCreate and set to null on teardown on Lollipop and later, so each guarded use
     * checks it for null first. It is a different instance from the binder that onBind returns,
     * though both wrap this service.
     */
    public static AudioServiceBinder binder = null;
    public static String TAG = "AudioService";

    public static AudioServiceBinder getBinder() {
        return binder;
    }

    public AudioService() {
        super();
        Log.i(TAG, "VBANPlaybackService constructor");
    }

    /**
     * Replaced by every buildNotification call, so a build must run before
     * startForegroundNotification reads it.
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public NotificationCompat.Action previousAction;
    public NotificationCompat.Action pauseAction;
    public NotificationCompat.Action nextAction;
    public NotificationCompat.Action playAction;

    /**
     * Rebuilds the builder with the actions previous, then play or pause, then next. The compact
     * view shows action index 1. With the library loaded, isPlaying() 0 puts play there and 1 puts
     * pause there. With no binder or no library only two actions exist, so index 1 is next. An
     * isPlaying() value other than 0 or 1 adds neither play nor pause, which also leaves next at
     * index 1.
     */
    public final void buildNotification()
    {
        // Media style attached to the session token
        androidx.media.app.NotificationCompat.MediaStyle mediaNotificationStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1);

        // This channel ID must match the one createNotificationChannel registers.
        notificationBuilder = new NotificationCompat.Builder(this, "com.velbelix.vbanreceptorlite");
        notificationBuilder.setStyle(mediaNotificationStyle)
                .setSmallIcon(R.mipmap.vban_receptor)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.vban_receptor));

        previousAction = new NotificationCompat.Action(R.drawable.lb_ic_skip_previous,
                "previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        notificationBuilder.addAction(previousAction);
        if (binder != null && binder.isLibLoaded() > 0) {
            if (binder.isPlaying() == 0) {
                playAction = new NotificationCompat.Action(R.drawable.lb_ic_play,
                        "play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
                notificationBuilder.addAction(playAction);
            }
            if (binder.isPlaying() == 1) {
                pauseAction = new NotificationCompat.Action(R.drawable.lb_ic_pause,
                        "pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
                notificationBuilder.addAction(pauseAction);
            }
        }
        nextAction = new NotificationCompat.Action(R.drawable.lb_ic_skip_next,"next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        notificationBuilder.addAction(nextAction);
        notificationBuilder.setColor(getResources().getColor(R.color.vban_background_color));

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    /**
     * Called only from onCreate on Lollipop and later, so every other use of mediaSession depends
     * on that call having run.
     */
    public final void initMediaSession() {
        mediaSession = new MediaSessionCompat(getApplicationContext(), "VBANReceptorMediaSession");

        // Each transport callback acts only when the binder exists and the native library reports
        // loaded; otherwise it falls straight through to the default handler.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                if (binder != null && binder.isLibLoaded() > 0)
                {
                    // The stream stops before the notification is rebuilt because
                    // buildNotification reads isPlaying() to pick play or pause; swapping the two
                    // steps would show the old button.
                    binder.stopAudioStream();
                    rebuildNotification(AudioService.this);
                    // Re-posts the rebuilt notification. This does nothing while the session still
                    // has no metadata.
                    startForegroundNotification();
                    setPlaybackState(AudioService.this, PlaybackStateCompat.STATE_PAUSED);
                    broadcastMessage(AudioService.this, "RECEPTOR_StopAudioStream");
                }
                super.onPause();
            }

            @Override
            public void onPlay() {
                if (binder != null && binder.isLibLoaded() > 0)
                {
                    binder.startAudioStream();
                    rebuildNotification(AudioService.this);
                    startForegroundNotification();
                    setPlaybackState(AudioService.this, PlaybackStateCompat.STATE_PLAYING);
                    broadcastMessage(AudioService.this, "RECEPTOR_StartAudioStream");
                }
                super.onPlay();
            }

            @Override
            public void onSkipToNext() {
                if (binder != null && binder.isLibLoaded() > 0)
                {
                    // Forwards the skip to the native side with idStream 1. No notification
                    // rebuild, state change or broadcast follows.
                    binder.midiNext(1);
                }
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                if (binder != null && binder.isLibLoaded() > 0)
                {
                    binder.midiPrev(1);
                }
                super.onSkipToPrevious();
            }

            @Override
            public void onStop() {
                if (binder != null && binder.isLibLoaded() > 0)
                {
                    binder.stopAudioStream();
                    rebuildNotification(AudioService.this);
                    startForegroundNotification();
                    // Only the reported state differs from onPause; the stream call, the
                    // notification and the broadcast text are the same.
                    setPlaybackState(AudioService.this, PlaybackStateCompat.STATE_STOPPED);
                    broadcastMessage(AudioService.this, "RECEPTOR_StopAudioStream");
                }
                super.onStop();
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * Registers the channel only once. If a channel with this ID already exists it is kept as it
     * is, so later edits to the importance, lights or vibration here do not reach it.
     */
    public final void createNotificationChannel() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getNotificationChannel needs API 26; the only caller, startForegroundNotification, runs
        // this method behind that SDK check.
        if (notificationManager.getNotificationChannel("com.velbelix.vbanreceptorlite") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("com.velbelix.vbanreceptorlite",
                    "MediaSession",
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription("MediaSession and MediaPlayer");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        else {
            Log.d(TAG, "createChannel: Existing channel reused");
        }
    }

    /**
     * Goes foreground with ID 501, the same ID that onDestroy and onTaskRemoved cancel. It returns
     * early while the session has no metadata, which stays the case until updateMetadata has run
     * with the library loaded.
     */
    public void startForegroundNotification() {

        if (mediaSession.getController().getMetadata() == null)
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        startForeground(501, notificationBuilder.build());
    }

    /**
     * Sends an implicit broadcast with the action "AudioServiceEvent" and the text in the
     * "message" extra; a receiver must register for that action to see it.
     */
    public final void broadcastEvent(String message) {
        Intent broadcastIntent = new Intent("AudioServiceEvent");
        broadcastIntent.putExtra("message", message);
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Play, pause, next and previous are advertised. The position is reported as unknown and the
     * speed as 0.
     */
    public final void updatePlaybackState(int state) {
        // Build the playback state with the supported actions
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
         .setActions(PlaybackStateCompat.ACTION_PAUSE
                 | PlaybackStateCompat.ACTION_PLAY
                 | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
             .build();
        // mediaSession starts null, so this requires initMediaSession to have run.
        AudioService.mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Puts the stream name in the title and the stream IP in the artist. It returns without change
     * when there is no binder or the library is not loaded (isLibLoaded() gives -1 when unlinked).
     * The metadata then stays null, which keeps startForegroundNotification from posting.
     */
    public final void updateMetadata() {
        if (binder == null || binder.isLibLoaded() <= 0)
            return;

        String streamName = binder.getCurrentStreamName();
        String streamIp = binder.getCurrentStreamIp();


        MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, streamName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, streamIp)
                .build();

            AudioService.mediaSession.setMetadata(meta);
    }

    /**
     * Runs in the order the later steps need: metadata first so the foreground gate passes, then
     * the state, then a fresh builder before posting. The state is always reported as playing
     * here, whatever isPlaying() returns.
     */
    public void refreshService() {
        updateMetadata();
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
        buildNotification();
        startForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // On Lollipop and later the notification goes up as soon as a client binds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateMetadata();
            buildNotification();
            startForegroundNotification();
        }
        // The session exists only if onCreate ran initMediaSession, which it does only on Lollipop
        // and later.
        AudioService.mediaSession.setActive(true);

        return new AudioServiceBinder(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before the session so that the callbacks and buildNotification can reach the
        // native side.
        binder = new AudioServiceBinder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            initMediaSession();
            // No stream plays yet, so a play/pause button starts one.
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }

    }

    @Override
    public void onDestroy() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE also takes the notification out of the status bar.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

        if (AudioService.mediaSession != null)
        {
            AudioService.mediaSession.release();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (notificationManager != null)
            {
                // Cancels the same ID 501 that startForeground posted.
                notificationManager.cancel(501);
            }

            if (binder != null) {
                binder = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleIntent passes a media-button intent from the notification's pending intents to the
        // session, which calls the matching callback above; handleIntent ignores intents that
        // carry no media button.
        MediaButtonReceiver.handleIntent(AudioService.mediaSession, intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent intent ) {

        // Repeats the onDestroy teardown when the app's task is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

        if (AudioService.mediaSession != null)
        {
            AudioService.mediaSession.release();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (notificationManager != null)
            {
                notificationManager.cancel(501);
            }

            if (binder != null) {
                binder = null;
            }
        }

        super.onTaskRemoved(intent);
    }

    /**
     * These static forwarders are what the session callback calls with AudioService.this.
     */
    static public void broadcastMessage(AudioService instance, String string) {
        instance.broadcastEvent(string);
    }

    static public void rebuildNotification(AudioService instance) {
        instance.buildNotification();
    }

    static public void setPlaybackState(AudioService instance, int state) {
        instance.updatePlaybackState(state);
    }
}
