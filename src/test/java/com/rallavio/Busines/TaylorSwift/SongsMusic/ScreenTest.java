/*
 * Drives the audio screen under Robolectric on a 360 x 800 dp display, with a real AudioService
 * and AudioCacheService created in setUp and registered so the screen's bind calls reach their
 * binders. Robolectric does not run started services by itself, so run() takes each queued start
 * intent and hands it to the playback service, or runs the playlist manager as an intent service,
 * until nothing more is queued. start() and open() record every screen so tearDown can close them
 * before the services are destroyed. Tests click views and menu items, call run() so the services
 * can react, and then check views, toasts, share intents and the service's state.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screen as a user meets it, with the services run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {
    /**
     * Every screen a test opened, kept so tearDown can take each one down through its lifecycle.
     */
    private final List<ActivityController<Audio554547>> screens = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * The one playback service every screen binds to, so tests read playback state straight from
     * it.
     */
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        app = RuntimeEnvironment.getApplication();
        // Every source the media player shadow sees reports a 90,000 ms duration and no
        // preparation delay, which is why a playing track shows a total of "1:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Binding by component returns this service's own binder, so the screen and the test share
        // one AudioService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is registered against this exact intent, so only a bind that uses this
        // action and class receives the cache binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
    }

    /** Closes the screens, whose receivers would otherwise hear the next test's local broadcasts. */
    @After
    public void tearDown() {
        // Screens close before the services are destroyed, so no screen is left bound to a
        // destroyed service.
        for (ActivityController<Audio554547> screen : screens) {
            screen.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
    }

    /** Runs the playlist manager and playback service on what the screen starts, until it rests. */
    private void run() {
        // The loop is capped at 50 rounds so services that keep starting each other end the test
        // instead of hanging it, and it returns as soon as the start queue is empty.
        for (int i = 0; i < 50; i++) {
            // Idling first runs work the last command posted to the main thread, which may queue
            // more start intents.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio554547_PlaylistManager.class.getName())) {
                // As the system does for an intent service, a fresh playlist manager is created
                // for each intent, handles it and is destroyed. Intents for any other component
                // are dequeued and dropped.
                Robolectric.buildIntentService(Audio554547_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
        }
    }

    private void pass(int millis) {
        // Advancing the main looper's clock runs every delayed post due within the span, which
        // drives the screen's elapsed-time and blink timers.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the screen, with its playlist still loading. */
    private Audio554547 start() {
        // setup() takes the activity through create, start, resume and visible, but the playlist
        // manager's start is only queued, so the list stays empty until run() is called.
        ActivityController<Audio554547> controller = Robolectric.buildActivity(Audio554547.class).setup();
        screens.add(controller);
        return controller.get();
    }

    private Audio554547 open() {
        Audio554547 screen = start();
        run();
        return screen;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String shown(Audio554547 screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Children are counted in layout order, which matches adapter positions here because the list
     * is unscrolled and all four rows fit on this display.
     */
    private static View row(Audio554547 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getChildAt(position);
    }

    @Test
    public void openingShowsTitleControlsAndTrackRows() {
        Audio554547 screen = open();
        assertEquals("Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals(0xff1565c0, ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getChildCount());
        assertEquals("Morning Tone", text(row(screen, 0), R.id.row_title));
        assertEquals("A live stream", text(row(screen, 3), R.id.row_description));
        // On opening, the first row is already marked, before anything plays.
        assertTrue(row(screen, 0).isActivated());
        assertFalse(row(screen, 1).isActivated());
    }

    private void clickMenu(Audio554547 screen, int id) {
        // Work posted by earlier steps runs before the item fires, and the assertion requires the
        // toolbar to report the item as handled.
        ShadowLooper.idleMainLooper();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        run();
    }

    private String sharedText(Audio554547 screen) {
        // The started activity is taken off the queue, so each call reads the next share intent in
        // order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysAndControlsFollowPlayback() {
        // The playlist manager has not run yet, which is why next only raises the "There is no
        // playlist" toast.
        Audio554547 screen = start();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        run();
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Evening Tone", shown(screen, R.id.track_title));
        assertEquals("1:30", shown(screen, R.id.time_total));
        assertTrue(row(screen, 1).isActivated());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After 3,500 ms of playback the time reads "0:03", because the formatter drops partial
        // seconds.
        pass(3500);
        assertEquals("0:03", shown(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next moves from row 1 to row 2, and prev moves back to row 1.
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Sample Song", audio.getTrackTitle());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Evening Tone", shown(screen, R.id.track_title));
        clickMenu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.prev).performClick();   // while stopped the marked row follows the move
        run();
        assertTrue(row(screen, 0).isActivated());
        assertFalse(row(screen, 1).isActivated());
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsAndTheNextStartBindsAgain() {
        ActivityController<Audio554547> controller = Robolectric.buildActivity(Audio554547.class).create().start().stop();
        // One connection is released for each of the two services.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // The restarted controller is recorded so tearDown closes it.
        screens.add(controller.start().resume().visible());
        run();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        row(controller.get(), 1).performClick();
        run();
        assertTrue(audio.isPlaying());
    }

    @Test
    public void draggingSeekBarSeeksTrack() {
        Audio554547 screen = open();
        screen.findViewById(R.id.play).performClick();
        run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The touch lands at the middle of the track, between the left and right padding. On a
        // 90,000 ms track this is about 45,000 ms, and the 40,000 to 50,000 window allows for the
        // thumb offset.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same point, with no move between them, make the bar
        // jump to that point and report the seek.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        run();
        int position = audio.getPosition();
        assertTrue(String.valueOf(position), (position > 40_000) && (position < 50_000));
        assertEquals(TimeFormatter.format(position), shown(screen, R.id.time_current));
    }

    @Test
    public void modeButtonsAndMenuSetModesThatLastAcrossStarts() {
        Audio554547 screen = open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // When shuffle is off its icon is white at half alpha (0x80ffffff); when it is on, it is
        // opaque white.
        assertEquals(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        clickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A second screen opened in the same test must read back the modes the first screen set,
        // both on its indicator and on its checked menu items.
        Audio554547 again = open();
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesModesWithToastAndIcon() {
        Audio554547 screen = open();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Three clicks go from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The three arrays
        // hold the expected toast, mode and icon for each click.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // ALL_TRACKS and OFF use the same drawable, so only the toast and the mode tell them
        // apart.
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // The first click turns shuffle on and the second turns it off again, leaving the order
        // sequential.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareNamesPlayingTrackOrApp() {
        Audio554547 screen = start();
        // When nothing is playing, the share text names the app. Once row 2 plays, it names that
        // track and adds its remote url.
        clickMenu(screen, R.id.share);
        assertEquals("Listening to Songs", sharedText(screen));
        row(screen, 2).performClick();
        run();
        clickMenu(screen, R.id.share);
        assertEquals("Listening to Sample Song http://audio.example.com/sample.mp3", sharedText(screen));
    }

    private AlertDialog longPress(Audio554547 screen, int position) {
        row(screen, position).performLongClick();
        // The long press shows the context menu as the newest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressOpensTrackContextMenu() {
        Audio554547 screen = open();
        AlertDialog menu = longPress(screen, 0);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            entries.append(menu.getListView().getAdapter().getItem(i)).append(';');
        }
        assertEquals("Track info;Set as ringtone;Set as notification sound;Set as alarm sound;Share;", entries.toString());
        // Index 4 is the Share entry.
        shadowOf(menu).clickOnItem(4);
        assertEquals("Listening to Morning Tone", sharedText(screen));
        // Sharing from the context menu does not start playback, so going to the current track
        // still finds none.
        clickMenu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTextJoinsAlbumArtistYearAndRemoteUrl() {
        Audio554547 screen = open();
        // The adapter's playlist items are edited in place. The share text is built when Share is
        // clicked, so it picks up these values.
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        playlist.getItem(0).album = "Dawn";
        playlist.getItem(0).artist = "Test Tone Band";
        playlist.getItem(0).year = "2024";
        playlist.getItem(1).title = "";
        playlist.getItem(2).year = "1999";
        // Album, artist and year are joined with ", " inside parentheses. An empty title falls
        // back to the file name, a year alone gives "(1999)", and a remote url follows after a
        // space.
        String[] expected = { "Listening to Morning Tone (Dawn, Test Tone Band, 2024)", "Listening to evening_tone.wav",
                "Listening to Sample Song (1999) http://audio.example.com/sample.mp3" };
        for (int i = 0; i < 3; i++) {
            shadowOf(longPress(screen, i)).clickOnItem(4);
            assertEquals(expected[i], sharedText(screen));
        }
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        // A negative time shows "0:00". At 3,600,000 ms an hours field appears, and 36,125,000 ms
        // is 10 h, 2 min and 5 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:01", TimeFormatter.format(61_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }

    private AspectRatioImageView measure(String fitMask, int parentWidth, int parentHeight) {
        // The reference id names an ancestor whose size, scaled by 0.5 for width and 0.25 for
        // height, caps the view. The inner LinearLayout makes the lookup climb past a parent that
        // lacks the id.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMask, fitMask)
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25")
                .addAttribute(R.attr.referenceViewId, "@id/recycler").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        // A 2:1 drawable of 200 x 100.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, parentHeight));
        LinearLayout inner = new LinearLayout(app);
        reference.addView(inner);
        inner.addView(view);
        // The width is fixed at 300 and the height may be at most 300.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsAttributes() {
        // The ancestor caps 300 x 300 at 360 * 0.5 by 800 * 0.25; the 200 x 100 drawable fits 180 x 90.
        AspectRatioImageView fit = measure("width|height", 360, 800);
        assertEquals(180, fit.getMeasuredWidth());
        assertEquals(90, fit.getMeasuredHeight());
        // With only "width" in the mask, the zero-sized reference does not shrink the 300 width,
        // and the height follows the drawable's 2:1 ratio to 150.
        AspectRatioImageView byWidth = measure("width", 0, 0);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());
        // In a window whose views lack the reference id, the walk ends at the root: no cap.
        ((ViewGroup) fit.getParent()).removeView(fit);
        ((ViewGroup) open().findViewById(android.R.id.content)).addView(fit);
        fit.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(150, fit.getMeasuredHeight());
    }
}

