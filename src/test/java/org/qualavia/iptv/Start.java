package org.qualavia.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.qualavia.iptv.stubs.PortalLinkServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under its host: boots the real MainActivity under Robolectric as the system
 * would, against the link-server stand-in on this machine, and prints what the app shows.
 * The README's start command runs it; it is not part of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String PORTAL = "http://127.0.0.1:8080/portal/";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
        try (PortalLinkServer server = new PortalLinkServer(1121, PORTAL).start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = activity.findViewById(R.id.activity_main_webview);
            for (int i = 0; i < 250 && !webView.getUrl().startsWith(PORTAL); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String link = webView.getUrl();
            System.out.println("The WebView opened: " + link);
            // Robolectric's WebView loads no page: do the page's part.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, link);
            System.out.println("The app told the portal: " + shadowOf(webView).getLastLoadedUrl());
            PlayerView playerView = activity.findViewById(R.id.player_view);
            System.out.println("The player view holds: " + playerView.getPlayer());
        }
    }
}
