/*
 * Runs a small HTTP server on the loopback address for the playback tests as a JUnit rule:
 * before() starts it on a free port and after() stops it. One handler picks the answer by the
 * path's ending. url() builds the address to give the app.
 */
package org.qualavia.iptv;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.rules.ExternalResource;

/**
 * A stream server on this machine: a 10 s HLS playlist (*.m3u8), half a second of MP3 frames (*.mp3),
 * and streams that never start sending.
 */
public class StreamServer extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system choose a free port; url() reads back whichever one was given.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a handler that is sleeping from holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".m3u8")) {
                // A VOD playlist with one 10 s segment and an end tag gives a 10000 ms length; its
                // seg.ts falls into the last branch and never arrives.
                byte[] playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                        + "#EXTINF:10.0,\nseg.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, playlist.length);
                exchange.getResponseBody().write(playlist);
            } else if (exchange.getRequestURI().getPath().endsWith(".mp3")) {
                // 20 frames of 417 bytes each; only the first four bytes of each frame are set,
                // and the rest stay zero.
                byte[] frames = new byte[20 * 417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
                for (int i = 0; i < frames.length; i += 417) {
                    frames[i] = (byte) 0xFF;
                    frames[i + 1] = (byte) 0xFB;
                    frames[i + 2] = (byte) 0x90;
                    frames[i + 3] = (byte) 0x64;
                }
                exchange.sendResponseHeaders(200, frames.length);
                exchange.getResponseBody().write(frames);
            } else {
                // Any other path waits 20 s and closes without sending headers, so a player on it
                // stays buffering for the whole test.
                try {
                    Thread.sleep(20_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
