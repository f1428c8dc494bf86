/*
 * Plays streams from a local StreamServer through the portal bridge and checks which media source
 * ExoPlayer gets, what position and length go back to the portal, how an ended stream restarts,
 * and how pause and resume behave around screen-off. AppTest.play sends the page name, URL, HLS
 * flag and play in that order. idleUntil then lets the player's loading threads deliver their
 * results to the main looper.
 */
package org.qualavia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class PlaybackTest extends AppTest {

    /**
     * A new server is started before each test and stopped after it.
     */
    @Rule
    public StreamServer streams = new StreamServer();

    @Test
    public void hlsStreamsPlayThroughTheHlsSource() {
        start();
        play("tv.show", streams.url("/live.m3u8"), 1);
        assertEquals(streams.url("/live.m3u8"), player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player().getPlayWhenReady());
        // Waits until the playlist has been fetched and parsed; its single 10 s segment is why the
        // length reported below is 10000 ms.
        idleUntil(() -> player().getCurrentManifest() instanceof HlsManifest);

        // setTime takes seconds: "5" seeks to 5000 ms, which goes to the portal as curpos('5000').
        portal().setTime("5");
        idle();
        assertEquals(5000, player().getCurrentPosition());
        assertTrue(sent().contains("javascript:Player.takeMediaLEN('10000')"));
        assertTrue(sent().contains("javascript:Player.curpos('5000')"));
    }

    @Test
    public void progressiveStreamsPlayWithoutTextTracksAndEpgIsAlwaysHls() {
        start();
        play("tv.show", streams.url("/channel.ts"), 0);
        // Flag 0 on a tv page gives a progressive source with text tracks disabled; the .ts path
        // never sends a byte, so the player stays buffering.
        assertTrue(activity.mediaSource instanceof ProgressiveMediaSource);
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());

        // On the epg_simple page an .m3u8 is played through HLS even though the flag is 0.
        play("epg_simple.show", streams.url("/archive.m3u8"), 0);
        idleUntil(() -> player().getCurrentManifest() instanceof HlsManifest);
    }

    @Test
    public void anEndedStreamStartsOnceAgainHoweverOftenPlayWasAsked() {
        start();
        // Play is asked twice before the listener is attached; one IDLE between the first two
        // ENDED states means each end brings exactly one restart.
        play("vclub.show", streams.url("/short.mp3"), 0);
        play("vclub.show", streams.url("/short.mp3"), 0);
        List<Integer> states = new ArrayList<>();
        player().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        idleUntil(() -> {
            // Each round moves the clock 100 ms, so the half second of MP3 can reach its end under
            // the paused looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Collections.frequency(states, Player.STATE_ENDED) >= 2;
        });
        // From the first ENDED up to the last, so with exactly two ENDED states this covers one
        // restart.
        List<Integer> restart = states.subList(states.indexOf(Player.STATE_ENDED), states.lastIndexOf(Player.STATE_ENDED));
        assertEquals(states.toString(), 1, Collections.frequency(restart, Player.STATE_IDLE));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((PlayerView) activity.findViewById(R.id.player_view)).getResizeMode());
    }

    @Test
    public void pauseStopsPlaybackAndResumeAfterTheScreenWasOffPlaysAgain() {
        start();
        play("tv.show", streams.url("/channel.ts"), 0);
        // Pausing the activity leaves the player IDLE; after a screen-off broadcast, resuming
        // prepares the stream again, which shows as BUFFERING.
        controller.pause();
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.resume();
        assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
    }
}
