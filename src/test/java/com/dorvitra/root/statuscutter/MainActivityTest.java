/*
 * Checks MainActivity's routing. Without the stored consent flag it goes to PrivacyActivity, whose
 * OK button stores consent and the default ad choice "2203". With the flag it goes to
 * HomeActivity, making the app's folders on the first run and refreshing the ad choice from a
 * server. The ad-control request is redirected through the JVM's default ProxySelector, either to
 * a closed loopback port, which makes the request fail, or to a local adchoose_server.
 * restore_proxy puts back the saved selector after each test, so one test's redirection cannot
 * affect later tests.
 */
package com.dorvitra.root.statuscutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import adcontrol.adchoose_server;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Consent, first run and the ad choice. */
public class MainActivityTest extends app_test_base {
    /**
     * Captured when JUnit builds the test instance, before any test replaces the selector.
     */
    private final ProxySelector default_proxy = ProxySelector.getDefault();

    @After
    public void restore_proxy() {
        ProxySelector.setDefault(default_proxy);
    }

    /**
     * Any activity that routes elsewhere must also finish itself; the intent it started is
     * returned for the caller to check.
     */
    private Intent launched(Activity from) {
        assertTrue(from.isFinishing());
        return shadowOf(from).getNextStartedActivity();
    }

    /** PrivacyActivity, with its dialog showing the linked policy. */
    private Activity privacy() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms and conditions", shadowOf(dialog).getTitle().toString());
        // The dialog's view is a TextView holding the policy link, which must end with the policy
        // page's path.
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().endsWith("/statuscutter/privacy_policy.html"));
        return privacy;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void first_launch_asks_consent_and_ok_stores_it() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PrivacyActivity.class.getName(), launched(main).getComponent().getClassName());

        Activity privacy = privacy();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean(app.getString(R.string.prvcy_acptd_pref_nam), false));
        // Accepting also seeds the ad choice with "2203", which later tests treat as the value the
        // server replaces.
        assertEquals("2203", prefs().getString(app.getString(R.string.pref_ad_choose), null));
        // After OK, PrivacyActivity goes back to MainActivity, which will now find the consent
        // flag.
        assertEquals(MainActivity.class.getName(), launched(privacy).getComponent().getClassName());
    }

    @Test
    public void cancelled_consent_stores_nothing() {
        Activity privacy = privacy();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(privacy.isFinishing());
        // Cancel writes no key at all, so the next MainActivity launch asks for consent again.
        assertTrue(prefs().getAll().isEmpty());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PrivacyActivity.class.getName(), launched(main).getComponent().getClassName());
    }

    private void point_ad_control_at(int port) {
        // Every URI resolves to an HTTP proxy at loopback:port, so any client that asks the
        // default selector lands on the test's socket, whatever host it names.
        final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxy;
            }

            // Failures are not recorded; the request fails as it normally would.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private Intent launch_with_consent() {
        // commit writes synchronously, so the flag is stored before MainActivity reads it.
        prefs().edit().putBoolean(app.getString(R.string.prvcy_acptd_pref_nam), true).commit();
        return launched(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Binds a free loopback port and closes it when the try block ends, so a later connection to
     * that port is refused and the ad request fails.
     */
    private static int closed_port() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void first_run_makes_the_folders_then_later_runs_go_home() throws IOException {
        // The ad request fails here, yet the launch must still reach HomeActivity.
        point_ad_control_at(closed_port());
        assertEquals(HomeActivity.class.getName(), launch_with_consent().getComponent().getClassName());
        File media = new File(ext_dir, "StatusCutter/statuscutter"), extras = new File(ext_dir, "StatusCutter/extras");
        assertTrue(media.isDirectory() && extras.isDirectory());
        // This flag marks the first run as done.
        assertTrue(prefs().getBoolean(app.getString(R.string.main_exe_pref_nam), false));

        // With the media folder deleted, a second launch must not recreate it: folders are made
        // only while the first-run flag is unset.
        media.delete();
        assertEquals(HomeActivity.class.getName(), launch_with_consent().getComponent().getClassName());
        assertFalse(media.exists());
    }

    @Test
    public void ad_choice_comes_from_the_server_and_stays_when_it_fails() throws IOException {
        String key = app.getString(R.string.pref_ad_choose);
        // Seeded with "2203" so that a change to "2207" can only come from the server.
        prefs().edit().putString(key, "2203").commit();
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        HttpServer server = adchoose_server.start("2207", 0);
        point_ad_control_at(server.getAddress().getPort());
        launch_with_consent();
        // The server is stopped before the check, so the fetch must have completed within the
        // launch.
        server.stop(0);
        assertEquals("2207", prefs().getString(key, null));

        // The proxy still points at the stopped server, so this fetch fails and the stored "2207"
        // must stay.
        launch_with_consent();
        assertEquals("2207", prefs().getString(key, null));

        // A reply that is not valid JSON must also leave the earlier choice in place.
        server = adchoose_server.start("not \"json", 0);
        point_ad_control_at(server.getAddress().getPort());
        launch_with_consent();
        server.stop(0);
        assertEquals("2207", prefs().getString(key, null));
    }
}
