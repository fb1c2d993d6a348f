/*
 * Drives QuaroroSdk through one accepted sign-in with disconnect and one refused sign-in against
 * StandIn, under Robolectric. start builds a configuration that points a websocket base URL at the
 * origin's port plus one, and registers callbacks that append to a shared event log. await then
 * turns the main looper until a seen predicate matches or twenty seconds pass. Each test then
 * compares the whole log string, so the order of the callbacks and the absence of extra ones are
 * both checked.
 */
package com.quaroro.acisionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import server.StandIn;

/** Sign-in (WAMP over websocket, SASL PLAIN) against the stand-in server, through the native replacement. */
@RunWith(RobolectricTestRunner.class)
public class QuaroroSdkTest {

    /**
     * Callbacks append here in the order they fire. JUnit makes a new instance for each test
     * method, so each test starts with an empty log.
     */
    private final StringBuilder events = new StringBuilder();

    private QuaroroSdk start(String user, String password) throws Exception {
        String origin = StandIn.start();
        // Takes the digits after the origin's last colon and adds one, e.g. an origin ending in
        // :8080 gives a base URL on port 8081.
        int port = Integer.parseInt(origin.substring(origin.lastIndexOf(':') + 1)) + 1;
        QuaroroSdkConfiguration config = new QuaroroSdkConfiguration("chave-video-varejo", user, password);
        config.setBaseUrl("ws://127.0.0.1:" + port);
        config.setPersistent(true);
        config.setApplication(RuntimeEnvironment.getApplication());
        config.setAllowMobileData(true);
        config.setAllowMobileDataForWebrtc(true);
        return new QuaroroSdk(config, new QuaroroSdkCallbacks() {
            @Override
            public void onConnected(QuaroroSdk sdk) {
                events.append("connected;");
            }

            @Override
            public void onAuthenticationFailure(QuaroroSdk sdk, AuthenticationFailureData data) {
                events.append("failure;");
            }

            @Override
            public void onDisconnected(QuaroroSdk sdk) {
                events.append("disconnected;");
            }
        });
    }

    private void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // Returns quietly on timeout, and the exact assertEquals after each call is what then
        // fails. Idling the main looper on each turn lets callbacks posted to it run on the test
        // thread between polls.
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Callable<Boolean> seen(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This is a substring match, so "connected;" is also found inside "disconnected;".
                // The exact comparisons after each wait keep the sequence strict.
                return events.indexOf(event) >= 0;
            }
        };
    }

    @Test
    public void signsInWithPlainAndConnects() throws Exception {
        QuaroroSdk sdk = start("client.00011234567", "4321");
        await(seen("connected;"));
        assertEquals("connected;", events.toString());
        // The expected address is the user name followed by @ and a domain.
        assertEquals("client.00011234567@video.elnoza.example", sdk.getAddress());
        assertTrue(sdk.getWebrtc() != null);
        sdk.disconnect();
        await(seen("disconnected;"));
        assertEquals("connected;disconnected;", events.toString());
    }

    @Test
    public void refusedPasswordEndsInAuthenticationFailure() throws Exception {
        // Uses the same password as the accepted case; only the user name differs, and it lacks
        // the "client." prefix. The failure callback must fire before the disconnect callback.
        start("cliente-sem-prefixo", "4321");
        await(seen("disconnected;"));
        assertEquals("failure;disconnected;", events.toString());
    }
}
