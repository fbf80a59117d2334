package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background through a MediaPlayer. Local tracks are asset
 * files, remote tracks and live streams are streamed from their url. Clients start it with the
 * audio actions below and follow it through local broadcasts in the default category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.START";
    private static final String ACTION_PLAY = "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.STOP";
    private static final String ACTION_PREV = "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.PREV";
    private static final String ACTION_NEXT = "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_PREFIX = "com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.";
    private static final String EXTRA_PREFIX = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.";

    private static volatile AudioService instance;                                    // the running service, told of loaded playlists

    public int startPosition;                                                           // where the next prepared track starts, in ms
    private final Handler handler = new Handler(Looper.getMainLooper());                // runs the playlist hand-overs on the main thread
    private Playlist playlist;                                                          // the playlist being played
    private AudioItem currentItem;                                                      // the track in the player, null when stopped
    private MediaPlayer player;                                                         // the player of currentItem
    private PlaybackState state = PlaybackState.Stopped;                                // the playback state
    private boolean pauseRequested;                                                     // true if a track being prepared stays paused
    private boolean autoPlay;                                                           // true if the next playlist handed over is played
    private String pendingPlaylistId;                                                   // the playlist a PLAY request waits for
    private int pendingIndex = -1;                                                      // the track that PLAY request plays

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Handles the audio actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            start(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if ((playlistId == null) || ((playlist != null) && playlistId.equals(playlist.id) && playlist.canPlayAt(index))) {
                pauseRequested = false;
                play(index);
            } else if ((playlist == null) || !playlistId.equals(playlist.id)) {
                // The playlist is loaded in the background; onPlaylistLoaded hands it over.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", title));
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                pauseRequested = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if ((playlist != null) && playlist.playPrevious()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
                changeTrack();
            } else {
                stopPlayback();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist that the playlist manager loaded to the running service.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands a playlist that the playlist manager expanded to the running service.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if ((service != null) && (newPlaylist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Plays a handed-over playlist when a start waits for it, or keeps it when the service has none.
     */
    private void receivePlaylist(Playlist newPlaylist) {
        if (autoPlay && ((pendingPlaylistId == null) || pendingPlaylistId.equals(newPlaylist.id))) {
            int index = (pendingIndex >= 0) ? pendingIndex : newPlaylist.getIndex();
            setAutoPlay(false);
            setPlaylist(newPlaylist);
            pauseRequested = false;
            play(index);
        } else if ((playlist == null) || (playlist.size() == 0)) {
            setPlaylist(newPlaylist);
        }
    }

    /**
     * START: resumes a paused track when no other track is asked for, else plays the track asked
     * for, or the playlist's current one.
     */
    private void start(int index) {
        pauseRequested = false;
        AudioItem requested = (playlist != null) ? playlist.getItem(index) : null;
        if ((state == PlaybackState.Paused) && ((index < 0) || AudioItem.isSameTrack(requested, currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (index >= 0) {
            if ((state == PlaybackState.Stopped) || !AudioItem.isSameTrack(requested, currentItem)) {
                play(index);
            }
        } else if ((state == PlaybackState.Stopped) && (playlist != null)) {
            play(playlist.getIndex());
        }
    }

    /**
     * After PREV or NEXT moved the index: a stopped service only reports the move, as the stopped
     * state that the screen redraws its rows on, else the new track plays.
     */
    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()));
        } else {
            play(playlist.getIndex());
        }
    }

    /**
     * Opens the track at index and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setIndex(index);
        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isLocal()) {
                String folder = playlist.folder;
                String path = ((folder == null) || folder.isEmpty()) ? currentItem.url : folder + "/" + currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            fail(R.string.playback_error_open);
            return;
        }
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (pauseRequested) {
            pauseRequested = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Goes on to the track that the playlist's repeat and shuffle modes pick, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.PlaylistTrigger.COMPLETION)) {
            play(playlist.getIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(R.string.playback_error_play);
        return true;
    }

    /**
     * Stops, then broadcasts ERROR with the reason and the track's title.
     */
    private void fail(int reasonId) {
        String message = getString(reasonId, getTrackTitle());
        stopPlayback();
        send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        pauseRequested = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (state != newState) {
            state = newState;
            send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Sets whether the next playlist handed over is played. Either way a PLAY request that waits
     * for its playlist is dropped.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        pendingPlaylistId = null;
        pendingIndex = -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return the track in the player, else the playlist's current track
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /**
     * @return the title of the track in the player, or the no-track text
     */
    public String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * @return the position in ms, or -1 before the track is prepared
     */
    public int getPosition() {
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in ms, or -1 before the track is prepared
     */
    public int getDuration() {
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ? player.getDuration() : -1;
    }

    /**
     * Moves a prepared track to position, or makes it the start of the one being prepared.
     */
    public void seekTo(int position) {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
        send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getStartAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
