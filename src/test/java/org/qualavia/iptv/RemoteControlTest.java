/*
 * Drives the activity with remote-control key events and checks what each key does to ExoPlayer
 * and which portal calls it sends, per page. press() reports only the URLs one key added. Pages
 * are chosen with showToast and setPage, the side picker is opened with msidebar, and the looper's
 * clock is moved forward to reach the idle countdown and the exit timers. Exit is the trapped
 * System.exit from AppTest.
 */
package org.qualavia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class RemoteControlTest extends AppTest {

    @Rule
    public StreamServer streams = new StreamServer();

    /** What the app sent to the portal for one key. */
    private List<String> press(int keyCode) {
        // The slice is copied so that later sends do not change the returned list.
        int before = sent().size();
        key(keyCode);
        return new ArrayList<>(sent().subList(before, sent().size()));
    }

    @Test
    public void menuAndPlayPauseKeysPauseAndResumeVideo() {
        start();
        play("vclub.show", streams.url("/film.ts"), 0);
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(player().getPlayWhenReady());

        play("epg_simple.show", streams.url("/archive.m3u8"), 0);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void arrowAndMediaKeysSeekWhilePlaying() {
        start();
        play("vclub.show", streams.url("/film.ts"), 0);
        // Each pair is a key and the expected position after it: right +60 s, up +10 min, down −10
        // min, left −60 s, fast-forward +60 s, rewind −60 s. Starting at 0, the positions run
        // 60000, 660000, 60000, 0, 60000, 0.
        int[][] steps = {{KeyEvent.KEYCODE_DPAD_RIGHT, 60_000}, {KeyEvent.KEYCODE_DPAD_UP, 660_000},
                {KeyEvent.KEYCODE_DPAD_DOWN, 60_000}, {KeyEvent.KEYCODE_DPAD_LEFT, 0},
                {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 60_000}, {KeyEvent.KEYCODE_MEDIA_REWIND, 0}};
        for (int[] step : steps) {
            key(step[0]);
            assertEquals(KeyEvent.keyCodeToString(step[0]), step[1], player().getCurrentPosition());
        }
    }

    @Test
    public void stopAndBackEndVideo() {
        start();
        play("vclub.show", streams.url("/film.ts"), 0);
        // STOP only pauses; BACK also leaves the player IDLE.
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player().getPlayWhenReady());

        play("vclub.show", streams.url("/film.ts"), 0);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(player().getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void colourAndMenuKeysCallThePortalPerPage() {
        start();
        portal().showToast("tv.show");
        // On a tv page red, green and yellow send rccolor 1 to 3 and MessuTV.messr/messg/messy,
        // while blue sends only rcu('0').
        assertEquals(List.of("javascript:Player.rccolor('1')", "javascript:MessuTV.messr()"), press(KeyEvent.KEYCODE_PROG_RED));
        assertEquals(List.of("javascript:Player.rccolor('2')", "javascript:MessuTV.messg()"), press(KeyEvent.KEYCODE_PROG_GREEN));
        assertEquals(List.of("javascript:Player.rccolor('3')", "javascript:MessuTV.messy()"), press(KeyEvent.KEYCODE_PROG_YELLOW));
        assertEquals(List.of("javascript:Player.rcu('0')"), press(KeyEvent.KEYCODE_PROG_BLUE));
        portal().setPage("1");
        // On page 1 MENU toggles the colour menu: '1' while rcu is 0, and '0' after the portal set
        // it to 1.
        assertEquals(List.of("javascript:Player.rcu('1')"), press(KeyEvent.KEYCODE_MENU));
        portal().setRCU("1");
        assertEquals(List.of("javascript:Player.rcu('0')"), press(KeyEvent.KEYCODE_MENU));

        portal().showToast("vclub.show");
        assertEquals(List.of("javascript:Player.rccolor('1')", "javascript:MessuVC.messr()"), press(KeyEvent.KEYCODE_PROG_RED));
        assertEquals(List.of("javascript:Player.rccolor('2')", "javascript:MessuVC.messg()"), press(KeyEvent.KEYCODE_PROG_GREEN));
        // On a vclub page yellow sends messy and then rcu('0') with no rccolor, and blue sends
        // rccolor('4') and messb.
        assertEquals(List.of("javascript:MessuVC.messy()", "javascript:Player.rcu('0')"), press(KeyEvent.KEYCODE_PROG_YELLOW));
        assertEquals(List.of("javascript:Player.rccolor('4')", "javascript:MessuVC.messb()"), press(KeyEvent.KEYCODE_PROG_BLUE));
    }

    @Test
    public void spaceAndBackCloseTheSidePickerAndZeroIsSwallowed() {
        start();
        portal().showToast("tv.show");
        portal().msidebar();
        // A SPACE with the side picker open closes it through MessuVC.picker(); a second SPACE
        // sends nothing. BACK closes the picker the same way.
        assertEquals(List.of("javascript:MessuVC.picker()"), press(KeyEvent.KEYCODE_SPACE));
        assertEquals(List.of(), press(KeyEvent.KEYCODE_SPACE));
        portal().msidebar();
        assertEquals(List.of("javascript:MessuVC.picker()"), press(KeyEvent.KEYCODE_BACK));
        // KEYCODE_0 is reported as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
    }

    @Test
    public void fourHoursWithoutKeysCountDownThenStopAndClose() {
        start();
        play("tv.show", streams.url("/channel.ts"), 0);
        TextView count = activity.findViewById(R.id.brojac);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // 30 s before four hours without a key, the countdown is visible with 20 to 39 seconds
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(30));
        assertEquals(View.VISIBLE, count.getVisibility());
        assertTrue(count.getText().toString(), count.getText().toString().matches("(?s)[23]\\d sec to Sleep!.*"));

        // Any key hides the countdown and starts the four hours again; when they run out, playback
        // is stopped and the app's exit is trapped as Exit.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, count.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(30));
        assertThrows(Exit.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)));
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void exitPageClosesOnEnterOrOnOkWithLogOutElseGoesBackToTheMenu() {
        start();
        portal().showToast("exit");
        // On the exit page, RIGHT then LEFT then OK goes back to the menu, after which green acts
        // as on a tv page.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("javascript:Player.rccolor('2')", "javascript:MessuTV.messg()"), press(KeyEvent.KEYCODE_PROG_GREEN));

        portal().showToast("exit");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT then OK leads to the exit within a second.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // returns at once: the screen is not frozen for the second
        assertThrows(Exit.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));

        start();
        portal().showToast("exit");
        // ENTER on the exit page exits at once.
        assertThrows(Exit.class, () -> key(KeyEvent.KEYCODE_ENTER));
    }
}
