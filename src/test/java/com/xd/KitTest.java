/*
 * Gives each test a fresh server, points the kit's HTTP service at it and resets the kit's static
 * login, binding and display flags. It then drives the kit from outside: the example game activity
 * starts, and each activity the kit asks Android to open is launched in turn. Server replies
 * arrive on the main looper, so tests idle that looper in waitFor until a condition holds, and
 * they read outcomes from game.results. Views are found through XDPlatform.rootDialog, so page
 * works only after a page dialog is up, and startGame must run before launchNext, waitForResult or
 * page.
 */
package com.xd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import example.GameActivity;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the kit as a game joins it: the example game activity sets the kit up and opens the login,
 * against a fresh stand-in server. The kit's statics outlive a test, so each test starts them over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {
    protected StandInServer server;
    protected GameActivity game;

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so accounts, codes and orders from one test never reach the
        // next; stopServer closes it.
        server = StandInServer.start();
        XDHTTPService.setServer(server.address());
        // XDUser's state is static, so a user logged in by an earlier test would otherwise still
        // be there.
        XDUser.logout();
        XDPlatform.isBinding = false;
        XDPlatform.isNeedCallback = true;
        XDPlatform.isIn3rdActivity = false;
        // Cleared so that page() and the rootDialog assertions only see a dialog opened in this
        // test.
        XDPlatform.rootDialog = null;
        XDCore.setEmulatorPay(false);
        XDPlatform kit = XDPlatform.getInstance();
        kit.setUseTapTap(false);
        kit.setHideQQ(false);
        kit.setHideWX(false);
        kit.setHideGuester(false);
        kit.setHideVC(false);
        kit.setUseWXWeb(false);
        kit.setUseQQWeb(false);
        idleFor(6000);  // the five-tap hint counts from boot
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The game starts with these extras (see GameActivity); returns the activity it opened. */
    protected Activity startGame(String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        // Extras come in key/value pairs: startGame("taptap", "tt") puts the extra "taptap" with
        // the value "tt". An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs the game through create, start and resume, and the game asks the kit for
        // its first screen there.
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Returns the kit's first activity rather than the game, because the game is reachable
        // through the game field.
        return launchNext();
    }

    /** Android's part: brings up the activity the kit asked for last. */
    protected Activity launchNext() throws Exception {
        // Takes the intent off Robolectric's record, so each started activity is launched only
        // once. If nothing was started, intent is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The same intent is passed on, so its extras reach the launched activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Idles the main thread until the condition holds (replies of the server arrive there). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of a 10 ms sleep allow roughly five seconds of real time. The sleep gives the
        // server's threads time to answer before the next idle.
        for (int i = 0; i < 500; i++) {
            // idle() runs the tasks already queued without moving the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected void waitForResult(final String result) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // List.contains compares whole entries with equals, so "2 " matches only an entry
                // that is exactly "2 ", not "25 ".
                return game.results.contains(result);
            }
        });
    }

    /** Waits for an alert with that message and returns it. */
    protected AlertDialog waitForAlert(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest dialog is checked, so an alert that a newer dialog has covered
                // never matches.
                Dialog d = ShadowDialog.getLatestDialog();
                // String.valueOf turns a null message into "null", so the check does not throw
                // while the alert is still being built.
                return d instanceof AlertDialog && d.isShowing()
                        && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(message);
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void idleFor(long millis) {
        // This moves the looper's virtual clock forward and runs every delayed post due within
        // that time, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A view of the kit's page dialog, by name. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T page(String name) {
        // This throws if no page dialog has been shown. It returns null when the named view is not
        // on the current page, and go() and pay() in RechargeTest rely on that to wait for a page.
        return (T) XDPlatform.rootDialog.findViewById(Res.id(name));
    }

    /** Taps a view, after the pause that XDClickProxy wants between taps. */
    protected void tap(View view) {
        idleFor(600);
        view.performClick();
        // Runs whatever the click posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
