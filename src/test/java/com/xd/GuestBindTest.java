/*
 * Tests guest login and the upgrade of a guest to a full account from the user center's bind page:
 * with an existing account, by registering a phone, and through TapTap, plus leaving the bind page
 * without upgrading. After each upgrade it checks that the server no longer lists the guest, the
 * binding flags are cleared and the device's stored guest id is gone. It also checks that closing
 * the page then reports the owed login result.
 */
package com.xd;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GuestBindTest extends KitTest {
    /**
     * Name of the guest logged in by guestToBindPage, saved before the upgrade renames the user.
     */
    private String guest;

    /** From the start screen: ticks the legal box and taps the guest button. */
    private void tapGuest(String... extras) throws Exception {
        Activity start = startGame(extras);
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
        tap(start.findViewById(Res.id("youke")));
    }

    /** A guest logs in and opens the user center's upgrade row (the bind page). */
    private void guestToBindPage(String... extras) throws Exception {
        tapGuest(extras);
        waitForResult("2 ");
        guest = XDUser.getUserName();
        XDPlatform.getInstance().openUserCenter();
        launchNext();
        // The upgrade row shows only for a guest; waitUpgraded checks that it is gone afterwards.
        assertEquals(View.VISIBLE, page("upgradeAcount").getVisibility());
        tap(page("upgradeAcount"));
        assertTrue(XDPlatform.isBinding);
    }

    private void waitUpgraded() throws Exception {
        // Polls until the user's site is no longer "0".
        waitFor(() -> !XDUser.getUser().isGuester());
        assertFalse(server.isGuest(guest));  // bound at the server, not a new session beside it
        assertFalse(XDPlatform.isBinding);
        // closeHears later collects the owed result as a second code 2, after which isNeedCallback
        // is true again.
        assertFalse(XDPlatform.isNeedCallback);
        assertEquals("", new GuestId(game, XDPlatform.getAppid()).getGuestId());  // the guest button makes a new guest
        assertEquals(View.GONE, page("upgradeAcount").getVisibility());
    }

    /** Closes the page; the game has then heard these results in all. */
    private void closeHears(String results) throws Exception {
        tap(page("close"));
        waitFor(() -> game.results.toString().equals(results));
    }

    @Test
    public void guestLoginStoresTheGuestAndLogsTheSameGuestInAgain() throws Exception {
        tapGuest();
        waitForResult("2 ");
        String id = XDUser.getUser().getID();
        assertTrue(XDUser.getUser().isGuester());
        // The first guest login stores the new guest's id on the device.
        assertFalse(new GuestId(game, XDPlatform.getAppid()).getGuestId().isEmpty());
        // Again, from the compact login page (no WeChat, no QQ) that the start screen opens.
        XDPlatform.getInstance().setHideWX(true);
        XDPlatform.getInstance().setHideQQ(true);
        XDPlatform.getInstance().openLogin(game);
        launchNext();
        // First the start screen, then the login page it opens by itself.
        launchNext();
        assertEquals(View.VISIBLE, page("youke").getVisibility());
        ((CheckBox) page("legal_check")).setChecked(true);
        tap(page("youke"));
        waitFor(() -> game.results.size() == 2);
        // The stored id logs the same guest in again, and the game hears code 2 a second time.
        assertEquals(id, XDUser.getUser().getID());
        assertTrue(XDUser.getUser().isGuester());
        assertEquals("[2 , 2 ]", game.results.toString());
    }

    @Test
    public void aGuestTheServerDoesNotKnowIsRefused() throws Exception {
        startGame();
        // startGame runs first so that the game activity exists to store the unknown guest id.
        new GuestId(game, XDPlatform.getAppid()).setGuestId("no-such-guest");
        XDPlatform.getInstance().openLogin(game);
        Activity start = launchNext();
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
        tap(start.findViewById(Res.id("youke")));
        waitForAlert("游客账号不存在");
        // The refusal reaches the game as code 6, with the alert text as its message.
        waitForResult("6 游客账号不存在");
        assertNull(XDUser.getUser());
        assertEquals("[6 游客账号不存在]", game.results.toString());
    }

    @Test
    public void upgradeWithAnExistingAccountAfterAWrongPassword() throws Exception {
        server.addAccount("alice", "secret1", "13800000000", false);
        guestToBindPage();
        assertEquals("账号升级", ((Button) page("loginButton")).getText().toString());
        ((TextView) page("username")).setText("alice");
        ((TextView) page("password")).setText("wrong");
        tap(page("loginButton"));
        waitForAlert("用户名或密码错误");
        // A failed upgrade leaves binding on and the user still a guest.
        assertTrue(XDPlatform.isBinding);
        assertTrue(XDUser.getUser().isGuester());
        ((TextView) page("password")).setText("secret1");
        tap(page("loginButton"));
        waitUpgraded();
        assertEquals("alice", ((TextView) page("username")).getText().toString());
        assertEquals("1", XDUser.getUser().getSite());
        closeHears("[2 , 2 ]");
        assertTrue(XDPlatform.isNeedCallback);
    }

    @Test
    public void upgradeByRegisteringAPhone() throws Exception {
        guestToBindPage();
        tap(page("switchToRegister"));
        ((TextView) page("phone_number")).setText("13912345678");
        tap(page("action"));
        // The number typed as 13912345678 reaches the server as +8613912345678.
        waitFor(() -> server.lastCode("+8613912345678") != null);
        ((TextView) page("username")).setText("bob");
        ((TextView) page("password")).setText("secret2");
        ((TextView) page("code")).setText(server.lastCode("+8613912345678"));
        ((CheckBox) page("legal_check")).setChecked(true);
        tap(page("submit"));
        waitUpgraded();
        assertEquals("bob", ((TextView) page("username")).getText().toString());
        // The newly registered account is not a guest at the server.
        assertFalse(server.isGuest("bob"));
        closeHears("[2 , 2 ]");
    }

    @Test
    public void backOnTheBindPageReturnsToTheUserCenterAndCloseReports10() throws Exception {
        guestToBindPage();
        tap(page("back"));
        // Back leaves binding mode and returns to the user center with the upgrade row shown.
        assertFalse(XDPlatform.isBinding);
        assertEquals(View.VISIBLE, page("upgradeAcount").getVisibility());
        tap(page("upgradeAcount"));
        assertTrue(XDPlatform.isBinding);
        // Closing the user center as a guest reports code 10 after the login's 2 and clears
        // binding.
        closeHears("[2 , 10 ]");
        assertFalse(XDPlatform.isBinding);
        assertTrue(XDUser.getUser().isGuester());
    }

    @Test
    public void tapTapModeBindsTheGuestThroughTapTap() throws Exception {
        XDPlatform.getInstance().setUseTapTap(true);
        guestToBindPage("taptap", "tt-example");
        // In TapTap mode the bind page has no account login button, only the TapTap one.
        assertNull(page("loginButton"));
        tap(page("taptap"));
        idleFor(600);
        waitUpgraded();
        // A TapTap bind leaves site "4".
        assertEquals("4", XDUser.getUser().getSite());
        // The username field shows the bound account's name.
        assertEquals(XDUser.getUserName(), ((TextView) page("username")).getText().toString());
    }
}
