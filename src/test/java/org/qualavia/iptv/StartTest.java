/*
 * Checks the screen a start sets up: a full-screen window kept on, the player view under a
 * transparent WebView in one FrameLayout with the ArtIPTV interface attached, the password, search
 * and countdown views hidden, and a ScreenReceiver that follows screen broadcasts.
 */
package org.qualavia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsFullScreenWithThePlayerUnderATransparentPortal() {
        start();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        PlayerView playerView = activity.findViewById(R.id.player_view);
        assertNotNull(playerView.getPlayer());
        ViewGroup screen = (ViewGroup) playerView.getParent();
        assertTrue(screen instanceof FrameLayout);
        // The player view is the earlier child, so it is drawn under the WebView, whose
        // transparent background lets the video show through the page.
        assertTrue(screen.indexOfChild(playerView) < screen.indexOfChild(webView()));
        assertEquals(Color.TRANSPARENT, shadowOf(webView()).getBackgroundColor());
        assertNotNull(portal());
        // The two input fields and the countdown stay hidden until the portal or the idle timer
        // shows them.
        assertEquals(View.GONE, activity.findViewById(R.id.edPassw).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edSearch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.brojac).getVisibility());
    }

    @Test
    public void screenReceiverFollowsTheScreen() {
        start();
        // A broadcast sent through the activity reaches ScreenReceiver, and its static flag
        // follows each screen change.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenReceiver.wasScreenOn);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(ScreenReceiver.wasScreenOn);
    }
}
