package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elvenor.advlib.__remote__.core.AdRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MPlayerViewTest {
    private LocalServer server;
    private MPlayerView player;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The Activity has been through setup, but the player is not in its layout until the
        // second test attaches it.
        player = new MPlayerView(Robolectric.buildActivity(Activity.class).setup().get());
        Bundle bundle = new Bundle();
        bundle.putString("search_id", "sid-9");
        player.setAdRequest(new AdRequest(bundle));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every report must carry the search id set in setUp. op1 holds the second being reported.
     */
    private String nextSecond() throws InterruptedException {
        Map<String, String> report = server.nextReport();
        assertEquals("sid-9", report.get("iclicashsid"));
        return report.get("op1");
    }

    @Test
    public void eachSecondIsReportedOnce() throws Exception {
        player.start();
        assertEquals("0", nextSecond());
        // Seeking to 1000 ms puts the position in second 1, so a new report follows.
        player.seekTo(1000);
        assertEquals("1", nextSecond());
        // a tick later the position is still in second 1: nothing new is reported
        assertNull(server.reports.poll(1500, TimeUnit.MILLISECONDS));
        player.seekTo(2000);
        assertEquals("2", nextSecond());
    }

    @Test
    public void tickerEndsWhenTheVideoCompletesOrTheViewGoes() throws Exception {
        player.start();
        assertEquals("0", nextSecond());
        // The completion callback is invoked directly, standing in for the video ending.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        player.seekTo(5000);
        // The 1.5 s wait is longer than one tick, so a running ticker would have reported by now.
        assertNull(server.reports.poll(1500, TimeUnit.MILLISECONDS));

        Activity activity = (Activity) player.getContext();
        // After the view is attached and restarted, reporting resumes from the kept position: 5000
        // ms gives "5".
        activity.setContentView(player);
        player.start();
        assertEquals("5", nextSecond());
        // Replacing the content view detaches the player, which ends the ticker again.
        activity.setContentView(new View(activity));
        player.seekTo(7000);
        assertNull(server.reports.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void overrideDurationStopsPlaybackAndReportsLastSecond() throws Exception {
        player.setOverrideDuration(2500);
        player.start();
        assertEquals("0", nextSecond());
        player.seekTo(3000);

        // The last report is the override's second, not the seek target's: 2500 ms gives "2", not
        // "3".
        assertEquals("2", nextSecond());
        assertEquals(ShadowVideoView.STOP, shadowOf(player).getCurrentVideoState());
    }
}
