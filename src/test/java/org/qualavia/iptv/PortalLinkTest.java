/*
 * Checks that a start asks a link server for the portal address and opens its answer with the
 * device's MAC added, and that the activity keeps running when nothing answers. PortalLinkServer,
 * on port 1121, answers with BASE. awaitLink runs the looper until the WebView has loaded a URL
 * starting with BASE.
 */
package org.qualavia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.qualavia.iptv.stubs.PortalLinkServer;

public class PortalLinkTest extends AppTest {

    private static final String BASE = "http://127.0.0.1:8080/portal/";

    private String awaitLink() {
        idleUntil(() -> shadowOf(webView()).getLastLoadedUrl().startsWith(BASE));
        return shadowOf(webView()).getLastLoadedUrl();
    }

    @Test
    public void opensTheAnsweredLinkAndReportsTheSameDeviceOnLaterStarts() throws Exception {
        try (PortalLinkServer server = new PortalLinkServer(1121, BASE)) {
            start();
            // The start writes a file named after the serial under Documents in external storage.
            assertTrue(new File(storage.getRoot(), "Documents/" + portal().getSNM()).isFile());
            assertFalse(shadowOf(webView()).getLastLoadedUrl().startsWith(BASE));
            server.start(); // the answer comes after the start
            String link = awaitLink();
            // The link is BASE, then "?mac=", then the MAC: 0B followed by five more upper-case
            // pairs.
            String mac = link.substring(BASE.length() + "?mac=".length());
            assertTrue(mac, mac.matches("0B(:[A-Z0-9]{2}){5}"));

            // The call stands in for the page load, and the app replies by handing that MAC to
            // Messu.mess.
            shadowOf(webView()).getWebViewClient().onPageFinished(webView(), link);
            assertEquals("javascript:Messu.mess(\"" + mac + "\")", shadowOf(webView()).getLastLoadedUrl());

            // A second start answers with the same link, so the MAC stays the same for the device
            // across starts.
            start();
            assertEquals(link, awaitLink());
        }
    }

    @Test
    public void startsWithNothingListening() {
        start();
        idleUntil(() -> sent().size() == 3); // about:blank, the default link, then the task's answer
        // With no server listening, the second URL loaded is the built-in https default, and the
        // activity does not finish.
        assertTrue(sent().get(1), sent().get(1).startsWith("https://"));
        assertFalse(activity.isFinishing());
    }
}
