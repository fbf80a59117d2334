/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, binds to a playback service
 * and a cache service, and keeps the controls, seek bar and title text in step with local
 * broadcasts from those services and from a playlist manager. The playlist is either built from
 * resource arrays or loaded and expanded in the background by the playlist manager, which hands it
 * back through a static slot plus a broadcast. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so callbacks test
 * audioService and audioCacheService for null. Setting a ringtone passes through write-settings
 * and storage-permission steps keyed by request codes 1 to 3. Track info uses dialog 3 while
 * metadata loads and dialog 2 to show it.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Main audio activity. This activity uses a RecyclerView for the playlist, a Service for playback,
// and BroadcastReceivers to get playback status updates from the Service.

public class Audio554547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();   // checks whether the parent activity is reachable
    /**
     * Returned by getHandleCustomWindowColor, so the base class is told not to apply custom window
     * colors here.
     */
    protected static final boolean HANDLE_ACTION_BAR_COLOR = false;                 // don't let the parent activity set the theme colors

    /**
     * Written only by onToolbarSwatchReady, and only when the swatch primary color isn't -1; it
     * then becomes the background of the music controls.
     */
    private int toolbarColor;                                                               // the toolbar swatch color
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in the instance state, and
     * refreshSeekBar and the receivers compare it with the no-track string to decide whether a new
     * title may replace it.
     */
    private String statusText;                                                          // a text string indicating the status of the player service
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, not when
     * onStop unbinds; nearly every use tests it for null first.
     */
    private AudioService audioService;                                              // a Service for playing audio in the background
    private AudioServiceReceiver audioReceiver;                                         // a receiver for playback service state changes
    /**
     * onStart binds the cache service only when both cacheBound and cacheBinding are false, and
     * onStop unbinds when either is true and then clears both, so one binding is held at a time.
     */
    private boolean cacheBound;                                                         // true after the cache service is bound
    private boolean cacheBinding;                                                       // true after the cache service binding is requested
    private AudioCacheService audioCacheService;                                    // a Service for caching downloads
    private SetRingtoneReceiver ringtoneReceiver;                                       // a receiver for set ringtone actions
    private PlaylistManagerReceiver playlistReceiver;                                   // a receiver for playlist manager actions
    private LocalBroadcastManager localBroadcaster;                                     // a helper object for sending and receiving local broadcasts
    /**
     * A new task is made on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;                                                // an AsyncTask that syncs the cache with the playlist
    /**
     * Inflated by onCreateDialog for dialog 2; refreshTrackInfoViews fills its views and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;                                                         // the current track info dialog view
    /**
     * Restored in onCreate, taken from the dialog's scroll view in onSaveInstanceState, applied
     * after the description is filled, and reset to 0 whenever showTrackInfo opens a new dialog.
     */
    int trackInfoScrollY;                                                               // saved scroll position of the track info dialog
    String trackInfoTitle;                                                              // saved track info title
    String trackInfoAlbum;                                                              // saved track info album
    String trackInfoArtist;                                                             // saved track info artist
    String trackInfoYear;                                                               // saved track info year
    String trackInfoShoutcast;                                                          // saved track info shoutcast info
    String trackInfoDescription;                                                        // saved track info description
    /**
     * Set before showDialog(3) so onPrepareDialog knows which track to load. It is parceled into
     * the saved state, so a rebuilt activity also treats track info as pending; showTrackInfo, a
     * failed load and cancelling the progress dialog clear it.
     */
    AudioItem pendingTrack;                                                             // the track whose info is being loaded
    /**
     * The metadata loader now running; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results are shown.
     */
    TrackLoadTask loadTask;                                                             // a task that loads track metadata
    /**
     * isNewHtml compares a live track's URL with this value; when they are equal no metadata task
     * runs and an empty result is shown. It is saved and restored with the instance state, and
     * volatile makes writes from other threads visible to readers.
     */
    volatile String lastHtml;                                                           // used by isNewHtml() for shoutcast pages
    String lastFailureMessage;                                                          // the message of the last failed stream status load
    /**
     * Chooses between loading or expanding through the playlist manager and building from
     * resources in onCreate, and also gates the autosave in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;                                                 // true if the playlist is expandable
    /**
     * Reset to false in onCreate. While true, the next service connection or updateAdapter call
     * plays track 0 once and clears it.
     */
    private boolean autoPlayPending;                                                    // true if the first track should be played once possible
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configChanging;                                                     // true if configuration is changing
    protected RecyclerView recyclerView;                                                // a view with a list of tracks that can be played
    protected LinearLayoutManager layoutManager;                                        // a LayoutManager for the RecyclerView
    /**
     * Non-null only while the options menu holds the refresh item; expandRefreshAction and
     * collapseRefreshAction act on it only then.
     */
    private MenuItem refreshMenuItem;                                                   // the refresh action item
    /**
     * Records a refresh progress request made before the menu existed so onCreateOptionsMenu can
     * replay it; saved in the instance state so it survives recreation.
     */
    private boolean progressPending;                                                    // true if progress needs to be started but the action item isn't ready
    /**
     * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;                                                        // true if the refresh action is shown
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or cancel;
     * refreshTrackInfoViews and onSaveInstanceState do nothing with the dialog unless it is true.
     */
    boolean showingTrackInfo;                                                           // true if the track info dialog is displayed
    /**
     * Replaced by the service's own playlist object when the two match on connection, and by the
     * playlist manager's playlist when a load or expand finishes.
     */
    private Playlist playlist;                                                          // the playlist of this activity
    private AudioCacheOperations cacheLoader;
    private SeekBar seekBar;                                                            // a view that contains the current position within a track
    private TextView currentTimeView;                                                   // a view that contains the current track position
    private TextView totalTimeView;                                                      // a view that contains the total track length
    private TextView titleView;                                                         // a view that contains the player status
    private ImageButton playButton;                                                     // a button to start playback
    private ImageButton pauseButton;                                                    // a button to pause playback
    /**
     * Position of this class among the app's activity class names, found in onCreate; stays -1 if
     * absent. Share actions pass it to AppTitles for the fallback text.
     */
    int activityIndex = -1;                                                             // the index of this activity in the activity class list
    /**
     * Together with pendingTrackPosition this carries a ringtone request across the asynchronous
     * permission and settings callbacks; both return to -1 once the request finishes, fails or is
     * dismissed.
     */
    private int requestCode = -1;                                                       // the request code passed to requestPermissions
    /**
     * The playlist position to use once the pending permission is granted, or -1 when nothing is
     * waiting.
     */
    private int pendingTrackPosition = -1;                                               // the track position waiting for a permission
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;                              // the player type setting from the preferences
    /**
     * One Toast is kept and its text replaced, so quick repeated mode changes update one toast
     * instead of queueing several.
     */
    private Toast toast = null;                                                         // a view that shows toast text
    /**
     * Starting value until applyThemeColors replaces it with the theme primary color or the swatch
     * color.
     */
    private int accentColor = 0xdfffffff;                                                   // a theme-based accent color
    /**
     * Tint for the shuffle and repeat icons in their inactive state; applyThemeColors derives it
     * from the accent color through the toolbar theme.
     */
    private int iconColor = 0xdfffffff;                                                     // a theme-based toolbar icon color
    /**
     * Set when the playback service connects; serviceBinding marks a bind request in flight.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;                                               // true after the playback service is bound
    private boolean serviceBinding = false;                                             // true after the playback service binding is requested
    /**
     * The enabled flags decide which context menu entries populateContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;                                             // true if this activity responds to set ringtone requests
    private boolean notificationEnabled = true;                                         // true if this activity responds to set notification requests
    private boolean alarmEnabled = true;                                                // true if this activity responds to set alarm requests
    private boolean shareEnabled = true;                                                // true if this activity responds to the track context menu share request
    private boolean shareMenuEnabled = true;                                            // true if this activity shows the share action
    /**
     * Flipped on every blink tick; when a tick finds it true the time view is shown, otherwise
     * hidden.
     */
    private boolean blinkOn = false;                                                    // the current blink phase of the current time view
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * activity; task callbacks use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();                                      // a message queue handler
    private int displayRotation = -1;                                                       // the display rotation at creation
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once,
     * either when the service connects or when updateAdapter runs with the service present, and
     * then reset.
     */
    private int autoPlayTrack = -1;                                                         // the track to play once the service is bound

    // A connection to the playback service.

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service instance comes out of the binder's serviceRef; the checks below still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refresh the controls first so they show the service's current state before any
            // playlist hand-off.
            refreshSeekBar();
            // A service already paused on this playlist restarts the blinking time display, just
            // as a Paused broadcast would.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            // Hand-off rule: if the service holds a nonempty playlist that matches this one, this
            // activity adopts the service's object, so both see the same index and playback state,
            // and the adapter is pointed at it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off in this class resets startPosition to 0 and sets the
                        // service's auto-play flag.
                        audioService.startPosition = 0;
                        // isAutoPlayEnabled always returns false, so auto-play is turned off on
                        // this hand-off.
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                // A track requested by the launching intent wins over autoPlayPending; both are
                // cleared so the play happens once. For example, an intent with AutoPlayTrack 2
                // calls playTrack(2) here and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are refreshed once the service is available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // A connection to the cache service.

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cache service instance is taken from the binder the same way as the playback
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;
            // Makes "audio_cache.dat" the active cache. If the service has a map under another
            // nonempty name, that map is registered and saved under its own name before switching
            // with false; with no current name it switches with true; with no map at all it
            // switches with false.
            if (service.cacheMap != null) {
                if (!"audio_cache.dat".equals(service.currentFileName)) {
                    if ((service.currentFileName == null) || (service.currentFileName.length() <= 0)) {
                        service.switchCache("audio_cache.dat", true);
                    } else {
                        AudioCacheService.registerCache(service.currentFileName, service.cacheMap);
                        service.saveCache(service.currentFileName);
                        service.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                service.switchCache("audio_cache.dat", false);
            }
            // If the per-activity cache file isn't reported missing by isNotFound and isn't
            // already active, AudioCacheLoader is started with that file name and the
            // MERGE_AND_DELETE extra set to true.
            if (!AudioCacheService.isNotFound(service, "Audio554547_cache.dat")
                    && !"Audio554547_cache.dat".equals(service.currentFileName)) {
                Intent loadCacheIntent = new Intent(service, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME", "Audio554547_cache.dat");
                loadCacheIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.MERGE_AND_DELETE", true);
                service.startService(loadCacheIntent);
            }
            // Each connection starts a fresh sync task. The task reaches the activity through its
            // activity field, so that field is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio554547.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheLoader are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time view while playback is paused.

    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Runnable that refreshes the seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Refreshes the seek bar
         */
        @Override
        public final void run() {
            // Runs every 1000 ms while the service reports it is playing. Once playback stops, the
            // next run doesn't re-post, which ends the loop. refreshSeekBar starts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" as its text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop continues only while audio is playing, one post per second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Always false, so every playlist hand-off in the service connection turns the service's
     * auto-play off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Gets the title of this activity for analytics.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554547_activity_title);
    }

    /**
     * Gets the type of this activity for analytics.
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the array of parent activity class names.
     *
     * @return an array of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determines whether to handle custom window colors.
     *
     * @return true if custom window colors should be handled, otherwise false.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_ACTION_BAR_COLOR;
    }

    /**
     * Determines whether this is a detail page.
     *
     * @return true if this is a detail page, false if it isn't.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines whether the parent activity is reachable.
     *
     * @return true if the parent activity is reachable, otherwise false.
     */
    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the shared checker says so for this activity and
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Indicates whether the toolbar is enabled.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Refreshes the current time and indicator seekbar.
     */
    private void refreshSeekBar() {
        // Looked up again on each call because onStop sets the seekBar field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service plays this activity's playlist; otherwise the
            // else branch resets every control to the no-track state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With a loaded track, the bar's maximum becomes the track duration, so progress
                // values and durations share one unit.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there's no title view yet, no status, or the
                    // no-track text. Status or error text set by broadcasts therefore stays, and
                    // playTrack clears titleView so this branch shows the new track's title.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position of -1 sets the bar to 0 and shows "0:00"; otherwise the position
                    // is formatted by TimeFormatter.
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    // The total time follows the same rule: a duration of -1 shows as "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // The one-second updater starts only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track yet: the bar is enabled but held at 0 and the time texts aren't
                    // touched.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh; it reads audioService at
                // event time, not when it was installed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * Seeks to the position selected by the user.
                     *
                     * @param seekBar  The SeekBar whose progress has changed
                     * @param progress The current progress level
                     * @param fromUser True if the progress change was initiated by the user.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress calls from the
                        // updater and the receivers also call onProgressChanged, with fromUser
                        // false, so they are ignored here.
                        if (fromUser) {
                            if (audioService != null) {

                                // Only seek if the player is playing the current playlist.

                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Set the current time to the location selected by the user.

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null in this branch, as isPlayingCurrentPlaylist required
                // it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: disable the bar, zero the times, show the no-track
                // title, stop blinking, and redraw the rows so none still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the seekbar and the current time display.
     */
    private void resetSeekBar() {
        // Resets only the progress and the current time; the total time and title are left as they
        // are.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts blinking the current time display.
     */
    private void startBlink() {
        // The running flag stops a second post while a blink is already scheduled, for example
        // when a Paused broadcast arrives after the service connection already started blinking.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops blinking the current time display.
     */
    private void stopBlink() {
        // Does nothing while currentTimeView is null. Otherwise it removes pending ticks and
        // forces the view visible, so a stop during the hidden phase doesn't leave the time
        // invisible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the displayed play and pause buttons.
     * @param playing true if the player is playing, otherwise false
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this activity's playlist. For example,
        // if the service plays another screen's playlist, this screen shows Play even though audio
        // is playing.
        boolean playOrPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOrPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOrPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the track list.
     */
    private void updateAdapter() {
        // The adapter is created once; later calls only swap its playlist. The activity itself is
        // passed to the constructor three times along with the playlist.
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;
            if (recyclerView.getAdapter() == null) {

                // Create the recycler view items.

                adapter = new PlaylistAdapter(this, this, this, playlist);
                // setAdapter is needed only the first time; after that the else branch reuses the
                // adapter.
                recyclerView.setAdapter(adapter);
            } else {

                // Set the playlist in the existing adapter.

                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the row saved under "listIndex" by savePlaybackState, or to row 0 the
            // first time.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Pending auto-play starts only if the service is preparing, or is paused while
            // holding a different playlist. For example, with AutoPlayTrack 3 and the service
            // paused on another playlist, track 3 plays; with the service paused on this same
            // playlist nothing starts. In both cases autoPlayTrack goes back to -1.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With neither an explicit track nor autoPlayPending, return early; the flag
                    // is already false.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared after either branch so auto-play is tried at most
                // once.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the playback state.
     */
    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
        // returns -1, for example when no row is fully on screen.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playback state name and index are stored too, under
                        // "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether the player is playing the current playlist.
     * @return true if the player is playing the current playlist, otherwise false
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or playlist is missing; otherwise it depends on
        // Playlist.matches with the service's playlist.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Determines if the caller can write settings.
     * @return true if the application can write settings, otherwise false
     */
    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so writing is allowed;
        // from M on Settings.System.canWrite decides.
        boolean status = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(this);
        }
        return status;
    }

    /**
     * Determines whether the device has a phone.
     * @return true if the phone type is unknown or the device is a phone, otherwise false
     */
    private boolean hasPhone() {
        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Determines whether a cached file exists.
     * @param path the cached file path
     * @return true if the cached file exists, otherwise false
     */
    private boolean isCachedFileAvailable(String path) {
        // False for a null or empty path or an unbound cache service.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(path).exists();
    }

    /**
     * Requests storage write permission and sets the ringtone if permission was granted.
     * @param requestCode the request code
     * @param position the track position
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {

        // Save the request code and track position for later.

        this.requestCode = requestCode;
        // Storing both values lets onRequestPermissionsResult and the dialog listeners finish the
        // request later. If the permission is already granted, the switch at the end sets the
        // ringtone right away; if a rationale is needed, a dialog asks first; otherwise the system
        // prompt is shown directly.
        this.pendingTrackPosition = position;

        // If the storage permission is denied, request it.

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation. After the user sees the explanation, request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK, and Cancel itself, drops the pending
                                // request; only OK goes on to the system permission prompt with
                                // the saved request code.
                                switch (which) {
                                default:
                                    Audio554547.this.requestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio554547.this.requestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the saved field rather than the method parameter, since
                                    // this listener runs after the method has returned.
                                    ActivityCompat.requestPermissions(Audio554547.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio554547.this.requestCode);
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap drops the
                                // pending request too.
                                Audio554547.this.requestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {

                // This method will execute asynchronously and call the permission callback.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request code 1 is a ringtone, 2 a notification sound and 3 an alarm sound, the same
            // numbers as the context menu group ids and the cases in onRequestPermissionsResult.
            switch (requestCode) {
            case 1:
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared after setting so a later permission callback can't repeat this request.
            this.requestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Requests system settings write permission. Note that this method must be called from the
     * UI thread.
     * @param requestCode the request code
     * @param position the track position
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {

        // Save the request code and track position for later.

        this.requestCode = requestCode;
        // Write-settings access can only be granted from a system settings screen, so this always
        // shows an explanation first. OK opens that screen with request code 50, and
        // onActivityResult checks the outcome and then continues with the storage permission step.
        this.pendingTrackPosition = position;

        // Show an explanatory dialog box. System settings permission must be granted
        // from a settings activity.

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As in the storage dialog, any button other than OK clears the pending
                        // request.
                        switch (which) {
                        default:
                            Audio554547.this.requestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio554547.this.requestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package.
                            intent.setData(Uri.parse("package:com.rallavio.Busines.TaylorSwift.SongsMusic"));
                            // Request code 50 is the value onActivityResult checks for.
                            startActivityForResult(intent, 50);
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio554547.this.requestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Sets a track as the ringtone, notification sound or alarm sound.
     * @param position the track position
     * @param type the ringtone type
     */
    private void setRingtoneFromTrack(int position, int type) {
        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
        // phone for ringtones. Each failure shows its own toast and stops; only when all pass is
        // SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range position gives a null item, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams can't be saved as sounds; the toast names the requested type
                    // through getRingtoneTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused only when hasPhone returns false, which
                    // happens when the phone type is PHONE_TYPE_NONE. Notification and alarm
                    // sounds are not affected.
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the ringtone type.
                    // The activity registers SetRingtoneReceiver for its RINGTONE_SET and ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when external storage isn't mounted.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name of a ringtone type.
     * @param type the ringtone type
     * @return the display name
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        // TYPE_ALARM is checked first, then ringtone and notification; any other value, such as
        // TYPE_ALL, throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Handles permission request results.
     *
     * @param requestCode the request code
     * @param permissions the permissions
     * @param grantResults the permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read. An empty result array, which the system can return
        // when the request is interrupted, counts as not granted, so nothing is set.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            // Codes this class doesn't own go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every code, including those passed to the base class.
        this.requestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Handles the result of the write settings activity.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check the write settings result.

        if (requestCode == 50) {
            // The result code is ignored; write access is checked again directly. When granted and
            // a request is still pending, the storage permission step runs next; otherwise the
            // request is dropped.
            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (pendingTrackPosition != -1)) {
                    requestStoragePermissionAndSet(this.requestCode, pendingTrackPosition);
                }
            } else {
                this.requestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the total time text display.
     */
    private void setTotalTimeText(String timeText) {
        // The view is looked up lazily and cached, so callers can run before or after the controls
        // are inflated.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the current time text display.
     */
    private void setCurrentTimeText(String timeText) {
        // Cached the same way; the blink controller and stopBlink use this same field.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Loads the playlist in the background.
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The LOAD action goes to the playlist manager service. Its answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.action.LOAD", null, this, Audio554547_PlaylistManager.class);
        // The same file name is used by savePlaylist and by the expand request.
        loadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.FILENAME", "Audio554547_playlist.json");
        // onCreate passes one day normally and 0 while track info is pending or showing; onRestart
        // passes one day.
        loadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start loading the playlist.

        startService(loadIntent);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {

        // Create a new intent to generate a playlist in the background.

        Intent expandIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554547_PlaylistManager.class);

        // Save the playlist data so that the Playlist Manager can see it.

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The fixed id and class name are used as the playlist's id and className;
        // syncServicePlaylist compares both fields when matching the service's playlist.
        builder.id = "Audio554547/playlist_997518_781143_554547";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The playlist manager reads this static slot, so it is filled before the service is
        // started.
        Audio554547_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the service data.

        expandIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554547_track_files);
        // The four track arrays are sent as resource ids instead of their contents; onCreate
        // builds the non-expandable playlist from the same four arrays.
        expandIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554547_track_titles);
        expandIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554547_track_descriptions);
        expandIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554547_track_types);
        expandIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.FILENAME", "Audio554547_playlist.json");
        // The playlist is saved under the same file name after expanding.
        expandIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding the playlist.

        startService(expandIntent);
        // The expanded refresh item shows progress until a PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status collapses it.
        expandRefreshAction();
    }

    /**
     * Saves the playlist and its data to storage.
     */
    private void savePlaylist() {

        // Create a new intent to save the playlist.

        Intent saveIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.action.SAVE", null, this, Audio554547_PlaylistManager.class);

        // Set the filename used for saving and loading the playlist data.

        saveIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.FILENAME", "Audio554547_playlist.json");

        // Replace the copy of the playlist in the PlaylistManager with the most recent data.

        Audio554547_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the background save operation.

        startService(saveIntent);
    }

    /**
     * Expands the refresh action, or marks it as pending if the action item isn't ready.
     */
    private void expandRefreshAction() {
        // If the menu isn't built yet, the request is remembered in progressPending and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Cleared on a successful expand, set here otherwise, and always cleared by
            // collapseRefreshAction.
            progressPending = true;           // progress is pending until the action item is ready
        }
    }

    /**
     * Collapses the refresh action.
     */
    private void collapseRefreshAction() {
        // Clears the pending flag even without a menu item, so a finished expand isn't replayed
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Populates the track context menu.
     * @param menu the context menu
     * @param position the position of the track within the playlist
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the track position as its item id and the action as its group id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        // An invalid position adds nothing.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item gets a generic header and no info entry, but the other entries are still
            // added.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtoneFromTrack.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Formats track info for sharing.
     * @param item the track item to format
     * @return the share text
     */
    private String formatTrackTitle(AudioItem item) {
        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
        // remote item then adds " " and its URL. The result is passed into the listening_to
        // string.
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                title = item.title;
                // The brackets appear only when at least one of album, artist and year is
                // nonempty, and their order is album, artist, year, joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URL after a space; local items never show their URL here.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                title = item.url;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles item selection for the RecyclerView.
     *
     * @param position the selected position in the playlist
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other position is passed to playTrack.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Handles context menu selections.
     * @param item the selected menu item
     * @return true if a context menu item was selected, otherwise false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Positions come from the item id set in populateContextMenu; an id of -1 isn't one of
        // this menu's entries and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Without write-settings access the settings dialog comes first, and onActivityResult
        // moves on to the storage step; with access, the storage step runs directly. Groups 2 and
        // 3 follow the same path.
        case 1:                  // set ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, position);
                } else {
                    requestWriteSettingsAndSet(1, position);
                }
            }
            break;
        case 2:                  // set system notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, position);
                } else {
                    requestWriteSettingsAndSet(2, position);
                }
            }
            break;
        case 3:                  // set system alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, position);
                } else {
                    requestWriteSettingsAndSet(3, position);
                }
            }
            break;
        case 4:                 // share
            // Shares plain text through ACTION_SEND; the text is built by formatTrackTitle.
            if (shareEnabled) {
                Intent sender = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String shareText = formatTrackTitle(trackItem);
                        // An empty share text falls back to listening_to with the app title for
                        // this activity's index.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppTitles.getTitle(this, activityIndex));
                        }
                        sender = new Intent(Intent.ACTION_SEND);
                        sender.setType("text/plain");
                        sender.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sender != null) {
                    startActivity(sender);
                }
            }
            break;
        // The track is stored first because onPrepareDialog for dialog 3 reads pendingTrack to
        // choose and start a loader.
        case 6:                 // track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    pendingTrack = trackItem;
                    showDialog(3);
                }
            }
            break;
        // Download and then play. Live or non-cacheable tracks are skipped. The PLAY intent
        // carries the index, player type 0, playlist id, manager prefix and title, and is wrapped
        // in a PendingIntent the cache service fires once the download finishes.
        case 11: {              // download to cache and play
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLive()) {

                    // Generate a request code for the pending intent.

                    int requestCode = UniqueIdGenerator.next();
                    // Unique request codes keep each PendingIntent separate, since extras alone
                    // don't tell PendingIntents apart and equal ones would be reused.
                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;

                    // Create a new intent to play the track.

                    Intent trackIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.PLAY", null, this, AudioService.class);
                    // Player type 0 is the same value onStart and onClick send.
                    trackIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TRACK_INDEX", position);
                    trackIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        trackIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    trackIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio554547_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        trackIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TITLE", title);
                    }

                    // Create the intent to load the playlist in the background.

                    Intent loadIntent = Audio554547_PlaylistManager.createLoadIntent(this, "Audio554547_playlist.json");
                    // A second PendingIntent, with its own unique code, lets the service reload
                    // this playlist from its JSON file through the playlist manager.
                    trackIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));

                    // Request that the track be played when the file is downloaded.

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);
                    // getService with flags 0 can return null, in which case an error toast is
                    // shown.
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same URL, auto-play flag and PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            } break;
        // Download only. It uses the same live and cacheable checks as group 11, with auto-play
        // false in the intent form.
        case 12: {              // start downloading to cache
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(trackItem.url);
                    } else {
                        Intent intent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            } break;
        // Needs the bound cache service to read the entry's state. A cancel goes to FileDownloader
        // only when the entry is QUEUED or DOWNLOADING, and carries the URL, the current time and
        // the active cache file name.
        case 13: {              // cancel download
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    AudioCacheService service = audioCacheService;
                    String url = trackItem.url;
                    if ((service.cacheMap != null) && (url != null) && (url.length() > 0)) {
                        CacheItem.CacheState state = service.cacheMap.getState(url);
                        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                            Intent cancelIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", url);
                            cancelIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                            service.startService(cancelIntent);
                        }
                    }
                }
            }
            } break;
        // Groups 14 and 15 both call playTrack, so resume goes through the same path as a fresh
        // start.
        case 14:              // start playback
        case 15:              // start or resume playback
            playTrack(position);
            break;
        // Pausing needs the service to hold this playlist and canPlayAt to accept the position;
        // auto-play is switched off before the pause intent is sent.
        case 16:              // pause playback
            if ((audioService != null) && (playlist != null)) {
                boolean isPausable = playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position);
                if (isPausable) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:             // stop playback
            // Stop has the same conditions and auto-play reset as pause, but sends the service's
            // stop action.
            if ((audioService != null) && (playlist != null)) {
                boolean isStoppable = playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position);
                if (isStoppable) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Restart seeks to 0 and resets the cached progress when the service plays this playlist;
        // otherwise only the cached progress is reset, if the cache service is bound. The rows are
        // redrawn if either happened.
        case 18:            // restart playback
            if ((audioService != null) && (playlist != null)) {
                boolean reset = false;
                boolean isPlayable = playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position);
                if (isPlayable) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes through the bound cache service when possible, otherwise through a DELETE intent
        // with the same URL.
        case 19: {            // delete downloaded file
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(trackItem.url);
                    } else {
                        Intent intent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", trackItem.url);
                        startService(intent);
                    }
                }
            }
            } break;
        // Unknown groups go to the base class; every handled group returns true even when its
        // conditions skipped the action.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles options menu selections.
     * @param item the selected menu item
     * @return true if the item is consumed, otherwise false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed starts true; branches that can't act set it false so the base class gets a
        // chance to handle the item.
        boolean consumed = true;
        switch (item.getItemId()) {
        // This item only shows the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The list position is saved before the playlist is regenerated, so updateAdapter can
            // scroll back to it afterwards.
            savePlaybackState();
            expandPlaylist();
            break;
        // The repeat items need a playlist; without one they pass to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                consumed = false;
            }
            break;
        case R.id.share:                     // share track info
            {
                String shareText = "";
                // The service's current title comes first, if it isn't the no-track text, plus the
                // URL of a remote item. Without a service track, the playlist's current item is
                // formatted; an empty result falls back to the app title. For example, title
                // "Song" on a remote item gives listening_to("Song") followed by " " and the URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.url;
                    }
                } else if ((playlist != null) && (playlist.getIndex() != -1)) {
                    shareText = formatTrackTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, activityIndex));
                }
                Intent sender = new Intent(Intent.ACTION_SEND);
                sender.setType("text/plain");
                sender.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sender);
            }
            break;
        // After the mode change, consumed is false, so the item is also passed to the base class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        // Stop sends the service's stop action whichever playlist it is playing.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            consumed = false;
            break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Initializes the options menu.
     * @param menu The options menu in which you place your items
     * @return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefresh is set, and a progress request made before
        // the menu existed is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; each is only checked here, never
        // unchecked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so an unexpected mode checks the off entry.
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    subItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever the user presses the back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the dialog creation.
     *
     * @param id     the dialog id
     * @return the created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while metadata loads; other ids go
        // to the base class.
        Dialog dialog = null;
        switch (id) {
        case 2:         // the track info dialog
            {
            // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can reach
            // its child views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // OK and cancel both clear showingTrackInfo, so the saved state doesn't
                           // reopen the dialog.
                           showingTrackInfo = false;
                       }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                       }
                   })
                   .create();
            }
            break;
        case 3:         // the getting track info dialog
            {
            // An indeterminate progress dialog, since the loaders report no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running loader, forgets the track and removes dialog 3,
                    // so the next showDialog(3) creates a new instance. With no loader running,
                    // only the system's dismissal happens.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            } break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Shows a dialog requesting a permission.
     * @param message the permission message
     * @param listener the button listener
     * @param cancelListener the cancel listener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button code;
        // cancelListener covers back and outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the track info dialog's views from the saved track info fields.
     */
    void refreshTrackInfoViews() {
            // Runs only while the dialog is flagged as showing and inflated. The title falls back
            // to the no-title string. Each of the other sections shows its heading, divider and
            // text when its value is nonempty and hides all three otherwise; fillTrackInfo sets
            // artist, album and year to empty strings.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after the new text is
                        // laid out, so the restored offset isn't clamped to the old content
                        // height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Prepares dialogs before they are shown.
     *
     * @param id     the dialog id
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 only refreshes its views. Dialog 3 chooses a loader by track type: live streams
        // use MetadataTask, or an empty result when isNewHtml is false; local tracks use
        // AssetMetadataTask; everything else uses StreamMetadataTask. Each loader reports through
        // showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:         // the track info dialog
            refreshTrackInfoViews();
            break;
        case 3:         // the getting track info dialog
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.source.isLive()) {
                    // Metadata is fetched only when the URL differs from lastHtml; otherwise an
                    // empty result is shown right away.
                    if (isNewHtml(track.url)) {
                        TrackLoadTask.OnPostExecuteListener listener = new TrackLoadTask.OnPostExecuteListener() {
                            @Override
                            public void postExecute(Object result) {
                                showTrackInfo(track, (AudioResult) result);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        loadTask = metadataTask;
                        metadataTask.execute(track.url);
                        return;
                    }
                    showTrackInfo(track, AudioResult.empty());
                    return;
                }
                // One listener is shared by the local and stream loaders; it casts the task result
                // to AudioResult.
                TrackLoadTask.OnPostExecuteListener listener = new TrackLoadTask.OnPostExecuteListener() {
                    @Override
                    public void postExecute(Object result) {
                        showTrackInfo(track, (AudioResult) result);
                    }
                };
                // Local tracks are read from the app's assets.
                if (track.isLocal()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    loadTask = assetTask;
                    try {
                        String filename = track.url;
                        // A restored dialog can come before the playlist has loaded.
                        String folder = (playlist != null) ? playlist.folder : null;
                        // For example, folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
                        // openFd throws IOException when the asset can't be opened, for example a
                        // missing or compressed file, which leads to the catch block.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the load state is cleared, and the posted runnable removes
                        // dialog 3 and shows info built from the track alone, since a null result
                        // gives only title and description.
                        loadTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            // Posted so dialog 3 is removed after this prepare call returns rather
                            // than while it is being prepared.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-live, non-local tracks get their metadata from the stream URL.
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                loadTask = streamTask;
                streamTask.execute(track.url);
                return;
            }
            // No pending track, for example after the load was cancelled, so the empty progress
            // dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Fills the track info fields from a track and its stream status.
     * @param item the track
     * @param result the stream status, or null
     */
    private void fillTrackInfo(AudioItem item, AudioResult result) {
        String shoutcastInfo;
        // Any result other than null or the object AudioResult.empty() returns fills the stream
        // block. The title gains the result's description after a blank line, and the block lists
        // status (online when streamStatus isn't 0), current listeners against the cap, peak,
        // maximum and bitrate, one per line.
        if ((result != null) && (result != AudioResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getDescription() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerCap))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            // Without a result, only the title and the item's own description are shown.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Artist, album and year are always emptied here, so refreshTrackInfoViews hides those
        // sections.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the track info fields.
     */
    void clearTrackInfo() {
        // Empty strings rather than null, so refreshTrackInfoViews hides each section and shows
        // the no-title text.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Ends the track info load: no task or track is pending, and the dialog starts at the top.
     */
    void resetTrackInfoState() {
        // Clears the load state and scrolls the next dialog to the top.
        loadTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info dialog.
     * @param item the track
     * @param result the stream status, or null
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // The load state is cleared at once, so cancel and onDestroy find nothing to cancel. The
        // dialog work is posted to the handler because loader callbacks reach this method.
        loadTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: showingTrackInfo is set before showDialog(2), because
                    // onPrepareDialog's refreshTrackInfoViews fills the views only while that flag
                    // is true.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Indicates if the Shoutcast status is new.
     * @param url the url
     * @return true if the url differs from the last one, otherwise false
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as unchanged, so a live track without a URL shows an empty result; any
        // URL different from lastHtml, including when lastHtml is null, counts as new.
        boolean changed = false;
        if (url != null) {
            if (!url.equals(lastHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Creates the activity.
     *
     * @param savedInstanceState a bundle containing Activity state data, if any, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: controls and listeners first, then the list, this activity's index, the restored
        // state and the playlist source, with theme colors last so they reach the inflated
        // controls.
        super.onCreate(savedInstanceState);

        // Save the local broadcaster reference.

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Set the activity title.

        setToolbarTitle(R.string.Audio554547_activity_title);

        // Inflate the music controls and set the click listeners.

        ViewStub stub = findViewById(R.id.music_controls);
        // The stub's layout becomes the music controls; NO_ID lets the inflated root keep the id
        // from its own layout instead of a replacement id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView and layout manager.

        recyclerView = findViewById(R.id.recycler);
        // Item changes don't resize the RecyclerView, which lets it skip a full layout pass on
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the index of this activity in the activity class list.

        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            int index = -1;
            String thisActivityName = this.getClass().getName();
            String baseName = this.getPackageName() + ".";
            int count = classNames.length;
            for (int i = 0; i < count; ++i) {
                String activityName = baseName + classNames[i];
                if (thisActivityName.equals(activityName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore saved data.

        boolean trackInfoPending;
        // Track info counts as pending when the dialog was showing or a track was still loading;
        // the restored pendingTrack also makes dialog 3 resume its load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, so the title doesn't briefly read empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Retrieve data from the Intent object if available.

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Load an expandable playlist asynchronously, or build the playlist from the resources.

        if (!Audio554547_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is idle: an expandable playlist is loaded in the background,
            // and the list stays empty until PLAYLIST_LOADED arrives.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Showing the refresh item lets the user regenerate the playlist; a max age of 0
                // is sent while track info is pending or showing.
                needRefresh = true;

                // Check the playlist age unless track info is being shown.

                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown right away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio554547/playlist_997518_781143_554547";
                playlistBuilder.state = Playlist.PlaylistBuilder.ExpandState.DEFAULT;
                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio554547_track_files),
                                          resources.getStringArray(R.array.Audio554547_track_titles),
                                          resources.getStringArray(R.array.Audio554547_track_descriptions),
                                          resources.getStringArray(R.array.Audio554547_track_types));
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so no new request is made. On a fresh start the flags
            // are computed, and a running expand shows the refresh progress.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio554547_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Request audio stream volume control.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // Determine the display rotation.

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize theme-based colors.

        applyThemeColors(-1);
    }

    /**
     * Sets theme attribute colors in views.
     * @param swatchPrimaryColor the toolbar swatch color, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int swatchPrimaryColor) {
        // -1 means no swatch: the accent comes from the toolbar theme's primary color, or keeps
        // its previous value when the theme has no toolbar theme. An opaque white swatch also
        // equals -1 as an int and is treated the same way.
        if (swatchPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int style = ThemeUtils.getThemeStyle(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(style);
            }
        } else {
            accentColor = swatchPrimaryColor;
        }
        iconColor = accentColor;
        // The icon tint is derived from the accent through the toolbar theme; without a toolbar
        // theme it stays equal to the accent.
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int style = ThemeUtils.getThemeStyle(this, toolbarTheme);
            iconColor = ThemeUtils.getIconTint(style, accentColor);
        }
        // The play, pause, skip buttons and the time and title texts use the accent color; shuffle
        // and repeat use the icon tint, which updateShuffleIcon and updateRepeatIcon also use for
        // their inactive states.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load reloads the ad into the same container onCreate uses.
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata loader is cancelled so it can't post dialog work to a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the activity state.
     *
     * @param outState the bundle to populate
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The scroll offset is taken from the live dialog only
        // while it is showing; otherwise the last stored value isn't written.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes ads and the playlist when the activity is being restarted.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. If the manager's last status is EXPANDED, the
        // playlist is expanded again; if it is SAVED, it is reloaded with a one-day max age; any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            // Update the playlist asynchronously.

            PlaylistStatus loadRequestStatus = Audio554547_PlaylistManager.readStatus(this);
            // An expanded result is regenerated with expandPlaylist instead of being loaded.
            if (loadRequestStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadRequestStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type from the preferences.

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.

        if (!serviceBound && !serviceBinding) {
            // Binding is marked before bindService so a second onStart before the connection
            // doesn't bind twice. The START action carries player type 0.
            serviceBinding = true;
            Intent intent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service broadcast receiver.

        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.STATE_CHANGED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcaster.registerReceiver(audioReceiver, filter);
        }

        // Register the set ringtone service broadcast receiver.

        if (ringtoneReceiver == null) {
            // Ringtone broadcasts: set and error.
            IntentFilter filter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcaster.registerReceiver(ringtoneReceiver, filter);
        }

        // Register the playlist manager receiver.

        if (playlistReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcaster.registerReceiver(playlistReceiver, filter);
        }
        // The controls are brought up to date with whatever service is already bound, or reset
        // when none is.
        refreshSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a refresh or a rebuild can scroll back to
        // it.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Autosave the playlist.

        if (playlistExpandable && !Audio554547_PlaylistManager.isSavingOrExpanding(this)) {
            // Autosaves only expandable playlists, and only when the manager isn't already saving
            // or expanding.
            savePlaylist();
        }

        // Cancel long-running operations.

        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops between items; onPostExecute skips the redraw
            // once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service.

        if (serviceBound || serviceBinding) {
            // Unbinds even while a bind is still pending, so the connection can't arrive after
            // stop.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregister the receivers.

        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one.
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references.

        titleView = null;
        // Views are looked up again on the next use.
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Handles clicks on the playback buttons.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // Play gives the service this playlist and starts at the playlist's current index, or 0
        // without a playlist. Prev and next go through the service only when it plays this
        // playlist; otherwise they move the local index and redraw the rows. Shuffle toggles, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                    // Play starts the service even when the playlist is null, sending index 0.
                    int index = (playlist != null) ? playlist.getIndex() : 0;
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TRACK_INDEX", index);
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist, prev only moves this playlist's own
                // index, so the next Play starts from there.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step; for example OFF becomes ONE_TRACK and shows the
                // repeating-current-song toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Returns the current repeat mode.
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getString supplies "OFF" as the default, so the fallbacks below run only if prefs is
        // null. An unknown stored name makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the current shuffle mode.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as the repeat mode: "SEQUENTIAL" is the default, and the fallbacks run only
        // if prefs is null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the audio preferences.
     * @return the audio preferences
     */
    private SharedPreferences getAudioPreferences() {
        // Both modes are stored in this shared file, so every audio screen shows the same modes.
        return getSharedPreferences("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Updates the shuffle and repeat icons.
     */
    private void updateModeIcons() {
        // Both icons are refreshed from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Updates the shuffle icon to reflect the shuffle state.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and
        // any other value reset the drawable with the inactive icon tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates the repeat icon to reflect the repeat state.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
        // accent tint, while OFF and any other value use the inactive tint.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the current shuffle mode.
     * @param shuffleMode the shuffle mode
     * @param msg the toast message if nonempty
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Updates this activity's playlist and then the service's. A new shuffle order is made for
        // this playlist, and the service's playlist reuses it when the sizes fit. The mode is then
        // saved to preferences and the icon updated.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Reuse this playlist's shuffle order if it still fits the service playlist.

                boolean shuffleNeeded = true;
                // The order is copied when the service playlist has no items or the same count.
                // For example, a five-entry order and five service items give the service the same
                // order; four against five reshuffles the service's playlist on its own.
                if (playlist != null) {
                    if ((playlist.shuffleOrder != null)) {
                        if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffleNeeded = false;
                        }
                    }
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Saved with commit(), so getShuffleMode sees the new mode immediately.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the current repeat mode.
     * @param repeatMode the repeat mode
     * @param msg the toast message if nonempty
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service and the local playlist get the mode separately, since they may be different
        // objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Displays a toast message.
     * @param msg the message
     */
    private void showToast(String msg) {
        // The one kept toast is reused; setText replaces the message and show() displays it again.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param primaryColor the toolbar swatch primary color, or -1
     * @param iconSwatchColor the color used for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconSwatchColor) {
        // A -1 primary color leaves the controls' background alone; the icon swatch color is still
        // applied, and -1 there falls back to the theme colors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconSwatchColor);
    }

    /**
     * Sets the track title display.
     * @param title the title
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view isn't found, so the text is saved and restored
        // with the state.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a selected track.
     * @param position the track position
     */
    private void playTrack(int position) {
        // The local index is set first. Then the item is looked up through the adapter's playlist,
        // and nothing else happens unless both the item and the service exist.
        if (playlist != null) {
            playlist.setIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(position) : null) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshSeekBar replace the title with the new track's.
            titleView = null;
            // If the service isn't bound yet, the same intent is used to bind; onServiceConnected
            // then refreshes the controls, so the refresh here is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's current track.
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. If the service's playlist differs field by
        // field from this activity's and doesn't match the new one, the service keeps its
        // playlist. Otherwise the new playlist takes the service's current track index and
        // playback state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean isSame = true;
                // The same object counts as the same playlist; otherwise name, id, class, folder,
                // modes, source, index, items and shuffle order must all be equal.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            isSame = false;
                        }
                    } else {
                        isSame = false;
                    }
                }
                if (!isSame) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getIndex();
                    // The service index is kept when it still points at the track being played;
                    // otherwise the track is searched for in the new playlist.
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        // Find the track that the service is playing in the new playlist, first
                        // by item and then by url.

                        index = -1;
                        // The search tries item equality first, then a case-insensitive URL match.
                        // For example, a track whose URL differs only in letter case is still
                        // found on the second pass.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (serviceTrack.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = serviceTrack.url;
                                if ((newPlaylist.items != null) && (url != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is set only when isValidIndex accepts it, for example not after
                    // both searches fail.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setIndex(index);
                    }
                }
                // The service's playback state is copied so the list and icons show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or the new one fits; the service is given
            // the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the set ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For LOADED and EXPANDED, isSamePlaylist is false when there is no service or the
            // service holds a playlist that doesn't match; when true, audioService is known to be
            // non-null below.
            String action = intent.getAction();
            boolean isSamePlaylist = true;
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    isSamePlaylist = false;
                }
                // Modes are read before the playlist is swapped, so the stored preferences
                // override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554547_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // A loaded playlist is saved straight back, which refreshes its saved copy.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After a load the controls are refreshed, and the time starts blinking if the
                    // service is paused on this playlist.
                    refreshSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // If the playlist was not loaded, expand the playlist.

                expandPlaylist();
                return;
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanding follows the load path without saving, since the expand request already
                // saves, and then collapses the refresh progress.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554547_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
                return;
            }
            // Only ERROR broadcasts with a STATUS extra reach the switch. ERROR_EXPANDING
            // collapses the refresh progress; save and load errors change nothing on screen. An
            // unknown status name makes valueOf throw IllegalArgumentException.
            if (!"com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rallavio.Busines.TaylorSwift.SongsMusic.Audio554547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcasts while another playlist is playing.

            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts from a service playing another playlist would otherwise overwrite
                // this screen's controls.
                return;
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra would make valueOf throw.
                String stateName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the new title and the pause button and rewinds the bar and time.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the bar and buttons and blanks the title, unless it already reads
                // no-track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing calls refreshSeekBar, which sets the maximum and starts the one-second
                // updater.
                case Playing:
                    refreshSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused shows Play and blinks the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // The rows are redrawn for every state change so the playing row's look follows
                // along.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                return;
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no-track. Non-empty text is blanked while the service is
                // stopped and a real title is showing, matching the Stopped branch above.
                String trackTitle = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
                return;
            }
            // Only ERROR shows text, using the error message as the title; TRACK_CHANGED matches
            // none of these branches and changes nothing.
            if (!"com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rallavio.Busines.TaylorSwift.SongsMusic.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A task that syncs the cache state with the playlist and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute by the cache service connection; every step reads the activity's
         * playlist and services through it.
         */
        Audio554547 activity;

        /**
         * Syncs the cache state.
         *
         * @return true if the cache state changed, otherwise false
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // For each playlist item with a cache entry, storage is reconciled: a stored entry
            // whose file is gone is marked not cached, and a DOWNLOADED entry becomes cached if
            // its file exists, otherwise NONE. With the playback service present, queued items
            // download on Wi-Fi and each entry's play state is matched to the service.
            boolean hasChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts as available, since the files are only checked
                // for existence.
                boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isOnWifi = NetworkUtils.isOnWifi();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, an item from AudioItem.createEmpty()
                        // is compared instead; the state changes below also need
                        // isCurrentPlaylist, so no item is marked as playing.
                        currentItem = AudioItem.createEmpty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop ends the scan within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isPlaying = false;
                            if ((currentItem != null) && (playlistItem.url != null) && (currentItem.url != null)) {
                                // URLs are normalized and compared without case, so variants of
                                // the same URL match the playing item.
                                isPlaying = AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isStored) {
                                    if (!(isStorageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setCached(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only on Wi-Fi and only for
                                // cacheable, non-live items.
                                if (isOnWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(playlistItem.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isPlaying)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current item takes the service state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Other service states leave the entry
                            // alone.
                            if (isCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the storage reconciliation runs; play
                    // states and queued downloads are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isStored) {
                                    if (!(isStorageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setCached(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Updates the playlist adapter when the cache state has changed.
         *
         * @param hasChanged true if the cache state changed, otherwise false
         */
        @Override
        protected void onPostExecute(Boolean hasChanged) {
            // The rows are redrawn only when an entry changed and the task wasn't cancelled.
            if (!isCancelled() && hasChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
