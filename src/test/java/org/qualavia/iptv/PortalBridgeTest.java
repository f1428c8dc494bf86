/*
 * Calls the WebAppInterface methods the portal page uses and checks their effects: the token kept
 * across starts, the serial taken from the install time, the player box for preview pages, the
 * password and search fields, and subtitle timing from an SRT file. Replies to the portal arrive
 * as javascript: URLs, which RecordingWebView records in order.
 */
package org.qualavia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PortalBridgeTest extends AppTest {

    @Test
    public void portalKeepsItsTokenAndReadsTheSerial() throws Exception {
        start();
        // Before anything is saved the token reads as an empty string; the saved value survives a
        // new activity.
        assertEquals("", portal().readToc());
        portal().saveToc("token-42");
        assertEquals("token-42", portal().readToc());
        start();
        assertEquals("token-42", portal().readToc());
        long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        // The serial is the package's first install time written in decimal.
        assertEquals(String.valueOf(installed), portal().getSNM());
    }

    /**
     * Position comes from the view's x and y, size from its layout params, so a fixed box and a
     * full-screen layout are both checked the same way.
     */
    private void assertPlayerAt(int x, int y, int width, int height) {
        View playerView = activity.findViewById(R.id.player_view);
        assertEquals(x, playerView.getX(), 0);
        assertEquals(y, playerView.getY(), 0);
        assertEquals(width, playerView.getLayoutParams().width);
        assertEquals(height, playerView.getLayoutParams().height);
    }

    @Test
    public void previewBoxFollowsTheScreenWidthAndStaysWhileTheColourMenuIsUp() {
        start();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        portal().setPage("1");
        idle();
        // On the default screen page 1 shrinks the player to a 585 x 340 box at (620, 87), and
        // page 0 returns it to full width and 720 high.
        assertPlayerAt(620, 87, 585, 340);
        portal().setPage("0");
        idle();
        assertPlayerAt(0, 0, width, 720);
        // With rcu at 1 (the colour menu up), page 1 leaves the player full screen.
        portal().setRCU("1");
        portal().setPage("1");
        idle();
        assertPlayerAt(0, 0, width, 720);

        // rcu is static and outlives the activity, so it is reset by hand before the second start.
        MainActivity.rcu = 0;
        // On a 1920 x 1080 screen the same page gives a larger box, 875 x 515 at (925, 120).
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        start();
        portal().setPage("1");
        idle();
        assertPlayerAt(925, 120, 875, 515);
        portal().setPage("0");
        idle();
        assertPlayerAt(0, 0, 1920, 1080);
    }

    @Test
    public void passwordFieldSendsWhatIsTypedUntilEnterOrBack() {
        start();
        // After a tv page, typed text goes out at once as MessuTV.passw with the text in double
        // quotes; ENTER then sends passwch('') and BACK sends passw(''), and both hide the field.
        portal().showToast("tv.show");
        EditText password = activity.findViewById(R.id.edPassw);
        portal().mpassword("1");
        idle();
        assertEquals(View.VISIBLE, password.getVisibility());
        password.setText("1234");
        assertEquals("javascript:MessuTV.passw(\"1234\")", shadowOf(webView()).getLastLoadedUrl());
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(sent().contains("javascript:MessuTV.passwch('')"));
        assertEquals(View.GONE, password.getVisibility());

        portal().mpassword("1");
        idle();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(sent().contains("javascript:MessuTV.passw('')"));
        assertEquals(View.GONE, password.getVisibility());
    }

    @Test
    public void searchFieldSendsThreeOrMoreCharactersAndTheNextKeyClosesIt() {
        start();
        EditText search = activity.findViewById(R.id.edSearch);
        portal().msearch("1");
        idle();
        assertEquals(View.VISIBLE, search.getVisibility());
        int before = sent().size();
        // Two characters send nothing; the third sends searchbf with the text and then
        // MessuVC.search().
        search.setText("ab");
        assertEquals(before, sent().size());
        search.setText("abc");
        assertEquals(List.of("javascript:Player.searchbf(\"abc\")", "javascript:MessuVC.search()"),
                sent().subList(before, sent().size()));
        // Any key, here DPAD_DOWN, hides the field and clears its text.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("", search.getText().toString());
    }

    /**
     * Reports a position in seconds, then advances the clock 5 ms so that the work it posts runs.
     */
    private void at(int seconds) {
        portal().setTime(String.valueOf(seconds));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    @Test
    public void subtitlesShowOneOrTwoLinesAtTheirTimeAndHideAtTheirEnd() throws Exception {
        File srt = storage.newFile("film.srt");
        // Two cues: one line from 1 s to 2 s, and two lines from 3 s to 4.5 s.
        Files.write(srt.toPath(), ("1\n00:00:01,000 --> 00:00:02,000\nOne line\n\n"
                + "2\n00:00:03,000 --> 00:00:04,500\nFirst\nSecond\n").getBytes(StandardCharsets.UTF_8));
        start();
        portal().srt(srt.toURI().toString());
        // stotalDelay becomes 1 once the file has been read in the background, and the cues can
        // only be checked after that.
        idleUntil(() -> activity.stotalDelay == 1);
        at(1);
        assertTrue(sent().contains("javascript:Player.showone(\"One line\")"));
        int shown = sent().size();
        // At 2 s, the end of the first cue, hide('1') is sent after the show.
        at(2);
        assertTrue(sent().subList(shown, sent().size()).contains("javascript:Player.hide('1')"));
        at(3);
        assertTrue(sent().contains("javascript:Player.showtwo(\"First\",\"Second\")"));
        shown = sent().size();
        // 5 s lies past the second cue's end at 4.5 s, so it is hidden and stotalDelay drops back
        // to 0.
        at(5);
        assertTrue(sent().subList(shown, sent().size()).contains("javascript:Player.hide('1')"));
        assertEquals(0, activity.stotalDelay);
    }
}
