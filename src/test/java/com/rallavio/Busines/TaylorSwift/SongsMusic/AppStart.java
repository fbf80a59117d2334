package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start. Robolectric runs Android code only under a JUnit runner, so this plays the
 * system's part: it launches the manifest's launcher activity, runs the services that the app
 * starts or binds, lets the loopers run, and prints what the screen shows.
 * Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** The long-running services, one instance each, as the system keeps them. */
    static final Map<Class<?>, Service> running = new HashMap<>();

    /** The started services' intents that runServices ran, in order. */
    static final List<Intent> handled = new ArrayList<>();

    /** Creates the playback and cache services and hands their binders to the screen's bindings. */
    static void bindServices(Application app) {
        bind(app, "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.START", AudioService.class);
        bind(app, "com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.START", AudioCacheService.class);
    }

    /**
     * Starts a test as a new process would: Robolectric keeps the app's and the support library's
     * statics from test to test, and a new broadcast manager keeps screens that earlier tests left
     * open from hearing this test's broadcasts.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio554547_PlaylistManager.setCurrentPlaylist(null);
        running.clear();
        handled.clear();
    }

    private static void bind(Application app, String action, Class<?> cls) {
        Service service = runningService(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
    }

    @SuppressWarnings("unchecked")
    static Service runningService(Class<?> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<Service>) cls).create().get();
            running.put(cls, service);
        }
        return service;
    }

    /** Runs every started service until the app rests: nothing new to start and no task running. */
    @SuppressWarnings("unchecked")
    static void runServices(Application app) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        for (int quiet = 0; quiet < 20; ) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(25);
                continue;
            }
            quiet = 0;
            if (String.valueOf(intent.getAction()).endsWith("action.START") && !intent.hasExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TRACK_INDEX")) {
                continue; // Robolectric lists the screen's bindings too, and a binding starts nothing
            }
            handled.add(intent);
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                runningService(cls).onStartCommand(intent, 0, 1);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 50));
        bindServices(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        runServices(app);
        activity.findViewById(R.id.play).performClick();
        runServices(app);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        runServices(app);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("build.dir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String rowText(View row) {
        if (row instanceof TextView) {
            return String.valueOf(((TextView) row).getText());
        }
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = rowText(group.getChildAt(i));
                if (!part.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
