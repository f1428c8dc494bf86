package org.qualavia.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the real activity as the host does; the app's System.exit(0) is trapped, not run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    /** Thrown in place of the exit that MainActivity.finish() asks for. */
    public static class Exit extends SecurityException {
    }

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith(MainActivity.class.getName())) throw new Exit();
                }
            }
        });
    }

    /** Keeps every URL that the app hands to its WebView, the javascript: calls to the portal among them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            urls.add(url);
        }
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshDevice() {
        // On a device the public Documents folder lies in external storage; make the host match.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        RecordingWebView.urls.clear();
        ScreenReceiver.wasScreenOn = true;
        MainActivity.rcu = 0;
        MainActivity.preview = -1;
        MainActivity.mpassw = 0;
        MainActivity.rcolor = 0;
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    protected WebView webView() {
        return activity.findViewById(R.id.activity_main_webview);
    }

    /** What the app sent to the portal, in order. */
    protected List<String> sent() {
        return RecordingWebView.urls;
    }

    protected MainActivity.WebAppInterface portal() {
        return (MainActivity.WebAppInterface) shadowOf(webView()).getJavascriptInterface("ArtIPTV");
    }

    protected ExoPlayer player() {
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /** The portal's steps to play a stream on a page. */
    protected void play(String page, String url, int hls) {
        portal().showToast(page);
        portal().url(url);
        portal().setHLS(hls);
        portal().play();
        idle();
    }

    protected void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a background task's result has come, as the device would. */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out " + RecordingWebView.urls);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
