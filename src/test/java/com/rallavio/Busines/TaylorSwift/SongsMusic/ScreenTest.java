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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
    private Application app;
    private AudioService audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.out.println("DEBUG setup files " + java.util.Arrays.toString(app.getFilesDir().list()) + " " + app.getFilesDir() + " cur " + (Audio554547_PlaylistManager.getCurrentPlaylist() == null ? null : Audio554547_PlaylistManager.getCurrentPlaylist().getIndex()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the playlist manager and playback service on what the screen starts, until it rests. */
    private void run() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio554547_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio554547_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
        }
    }

    private void wait(int millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Audio554547 open() {
        Audio554547 screen = Robolectric.buildActivity(Audio554547.class).setup().get();
        run();
        System.out.println("DEBUG opened index " + ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getIndex());
        return screen;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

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
        System.out.println("DEBUG files " + java.util.Arrays.toString(app.getFilesDir().list()) + " index " + ((PlaylistAdapter) list.getAdapter()).playlist.getIndex() + " status " + Audio554547_PlaylistManager.readStatus(app));
        assertEquals(4, list.getChildCount());
        assertEquals("Morning Tone", text(row(screen, 0), R.id.row_title));
        assertEquals("A live stream", text(row(screen, 3), R.id.row_description));
        assertTrue(row(screen, 0).isActivated());
        assertFalse(row(screen, 1).isActivated());
    }

    private void clickMenu(Audio554547 screen, int id) {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        run();
    }

    private String sharedText(Audio554547 screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysAndControlsFollowPlayback() {
        Audio554547 screen = Robolectric.buildActivity(Audio554547.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        run();
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Evening Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:30", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertTrue(row(screen, 1).isActivated());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        System.out.println("DEBUG pos0 " + audio.getPosition() + " " + SystemClock.uptimeMillis());
        wait(3000);
        System.out.println("DEBUG pos3 " + audio.getPosition() + " " + SystemClock.uptimeMillis());
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        wait(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        wait(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Sample Song", audio.getTrackTitle());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Evening Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        clickMenu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingSeekBarSeeksTrack() {
        Audio554547 screen = open();
        screen.findViewById(R.id.play).performClick();
        run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        run();
        int position = audio.getPosition();
        assertTrue(String.valueOf(position), (position > 40_000) && (position < 50_000));
        assertEquals(TimeFormatter.format(position), text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void modeButtonsAndMenuSetModesThatLastAcrossStarts() {
        Audio554547 screen = open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        clickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        Audio554547 again = open();
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesModesWithToastAndIcon() {
        Audio554547 screen = open();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareNamesPlayingTrackOrApp() {
        Audio554547 screen = Robolectric.buildActivity(Audio554547.class).setup().get();
        clickMenu(screen, R.id.share);
        assertEquals("Listening to Songs", sharedText(screen));
        for (int i = 0; i < 4; i++) System.out.println("DEBUG row " + i + " " + text(row(screen, i), R.id.row_title));
        row(screen, 2).performClick();
        run();
        clickMenu(screen, R.id.share);
        assertEquals("Listening to Sample Song http://audio.example.com/sample.mp3", sharedText(screen));
    }

    private AlertDialog longPress(Audio554547 screen, int position) {
        row(screen, position).performLongClick();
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
        shadowOf(menu).clickOnItem(4);
        assertEquals("Listening to Morning Tone", sharedText(screen));
        clickMenu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTextJoinsAlbumArtistYearAndRemoteUrl() {
        Audio554547 screen = open();
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        playlist.getItem(0).album = "Dawn";
        playlist.getItem(0).artist = "Test Tone Band";
        playlist.getItem(0).year = "2024";
        playlist.getItem(1).title = "";
        playlist.getItem(2).year = "1999";
        String[] expected = { "Listening to Morning Tone (Dawn, Test Tone Band, 2024)", "Listening to evening_tone.wav",
                "Listening to Sample Song (1999) http://audio.example.com/sample.mp3" };
        for (int i = 0; i < 3; i++) {
            shadowOf(longPress(screen, i)).clickOnItem(4);
            assertEquals(expected[i], sharedText(screen));
        }
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:01", TimeFormatter.format(61_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }

    private AspectRatioImageView measure(String fitMask, int parentWidth, int parentHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMask, fitMask)
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25")
                .addAttribute(R.attr.referenceViewId, "@id/recycler").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, parentHeight));
        LinearLayout inner = new LinearLayout(app);
        reference.addView(inner);
        inner.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsAttributes() {
        AspectRatioImageView fit = measure("width|height", 800, 400);
        assertEquals(200, fit.getMeasuredWidth());
        assertEquals(100, fit.getMeasuredHeight());
        AspectRatioImageView byWidth = measure("width", 0, 0);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());
    }
}
