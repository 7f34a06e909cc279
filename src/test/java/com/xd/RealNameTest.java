/*
 * Covers the real-name dialog that the kit shows after an unverified login, after a registration,
 * or when the game opens it directly. The tests check its text, its local and server checks on the
 * name and ID fields, the confirmation asked for on close, and the result codes sent to the game.
 * Helpers take a null XDDialog to mean a field of the page dialog and a non-null one to mean a
 * field of the real-name dialog. bars() counts progress dialogs, which shows which submits reached
 * the server.
 */
package com.xd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RealNameTest extends KitTest {
    /**
     * An ID number that both the kit and the server accept; the value typed in the failing step
     * below is refused by the server.
     */
    private static final String ID = "11010519491231002X";
    /**
     * Message of the confirmation alert that closing the real-name dialog opens for a logged-in
     * account.
     */
    private static final String LEAVE = "未进行实名认证的游戏用户将无法正常游戏";

    /** The real start: tick the box, tap a button (xd: on to the login page). */
    private void start(String button) throws Exception {
        Activity s = startGame();
        // The box must be ticked first; StartScreenTest shows that an unticked start screen only
        // alerts.
        tap(s.findViewById(Res.id("legal_check")));
        tap(s.findViewById(Res.id(button)));
        // Only the account button opens another activity (the login page); the guest button logs
        // in from the start screen.
        if (button.equals("xd")) {
            launchNext();
        }
    }

    private void login(String user) throws Exception {
        start("xd");
        type(null, "username", user);
        type(null, "password", "secret1");
        tap(page("loginButton"));
    }

    private XDDialog dialog() throws Exception {
        // Both checks are needed, because a RealNameDialog that has already been dismissed stays
        // the latest dialog until another one opens.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog && ShadowDialog.getLatestDialog().isShowing());
        return (XDDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private <T> T v(XDDialog d, String name) {
        // XDDialog.findViewById takes a view name here, not a resource id.
        return (T) (d == null ? page(name) : d.findViewById(name));
    }

    private void type(XDDialog d, String field, String text) {
        ((EditText) v(d, field)).setText(text);
    }

    private String text(XDDialog d, String view) {
        return ((TextView) v(d, view)).getText().toString();
    }

    /** Progress bars shown so far, or -1 while one is up. */
    private long bars() {
        long n = 0;
        for (Dialog b : ShadowDialog.getShownDialogs()) {
            if (b instanceof ProgressDialog) {
                // Each dismissed progress dialog adds one. A showing one sets n to Long.MIN_VALUE,
                // and later additions keep it far below zero, so Math.max clamps it to -1. For
                // example, [dismissed, dismissed] gives 2 and [dismissed, showing, dismissed]
                // gives -1.
                n = b.isShowing() ? Long.MIN_VALUE : n + 1;
            }
        }
        return Math.max(n, -1);
    }

    private void ok(String alert, int button) throws Exception {
        waitForAlert(alert).getButton(button).performClick();
        // Lets the tasks posted by the alert button run before the next step.
        idleFor(100);
    }

    private XDDialog unverifiedLogin() throws Exception {
        server.addAccount("ann", "secret1", "13800000000", false);
        // Marks the account unverified, so logging in with it brings up the check.
        server.setVerified("ann", false);
        login("ann");
        return dialog();
    }

    @Test
    public void anUnverifiedLoginPassesTheCheckOnceAndThenSkipsIt() throws Exception {
        XDDialog d = unverifiedLogin();
        assertEquals("安全实名认证", text(d, "title"));
        assertTrue(text(d, "content").startsWith("你的账号尚未通过实名认证"));
        // This is the baseline. The empty-name and empty-ID alerts leave the count unchanged,
        // which shows that they are checked without the server, while each ID submit adds exactly
        // one.
        long bars = bars();
        tap(v(d, "submit"));
        ok("请填写真实姓名", AlertDialog.BUTTON_POSITIVE);
        type(d, "name", "张三");
        tap(v(d, "submit"));
        ok("请填写真实有效证件信息", AlertDialog.BUTTON_POSITIVE);
        assertEquals(bars, bars());
        type(d, "id_number", "110105194912310021");
        tap(v(d, "submit"));
        ok("身份证号码不正确", AlertDialog.BUTTON_POSITIVE);
        assertEquals(bars + 1, bars());
        assertTrue(d.isShowing());
        assertTrue(game.results.isEmpty());
        type(d, "id_number", ID);
        ((EditText) v(d, "id_number")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForResult("2 ");
        assertFalse(d.isShowing());
        assertEquals(bars + 2, bars());

        // The server now holds ann as verified, so the second login reports 2 with no dialog.
        login("ann");
        waitForResult("2 ");
        assertFalse(ShadowDialog.getLatestDialog() instanceof RealNameDialog);
    }

    @Test
    public void leavingNeedsAConfirmationButAGuestLeavesAtOnce() throws Exception {
        XDDialog d = unverifiedLogin();
        tap(v(d, "close"));
        ok(LEAVE, AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertTrue(game.results.isEmpty());
        tap(v(d, "close"));
        // The positive button keeps the dialog open; only the negative button leaves, reporting 5.
        ok(LEAVE, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[5 Real name verify cancel.]", game.results.toString());
        assertFalse(d.isShowing());

        start("youke");
        // This guest login reports 2 with no dialog, so the guest account passes the check at
        // first.
        waitForResult("2 ");
        // The guest's name, issued by the server, is now marked unverified, so the next guest
        // start brings up the check.
        server.setVerified(XDUser.getUserName(), false);
        start("youke");
        d = dialog();
        tap(v(d, "close"));
        assertEquals("[5 Real name verify cancel.]", game.results.toString());
        assertFalse(d.isShowing());
        // A guest's close asks nothing, so no alert replaces the real-name dialog as the latest
        // one.
        assertTrue(d == ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewRegistrationGetsTheShortText() throws Exception {
        start("xd");
        tap(page("switchToRegister"));
        type(null, "username", "cat");
        type(null, "password", "secret1");
        type(null, "phone_number", "13900000000");
        tap(page("action"));
        // The SMS code is kept by the server under the number with the +86 default country code,
        // once the send request arrives.
        waitFor(() -> server.lastCode("+8613900000000") != null);
        type(null, "code", server.lastCode("+8613900000000"));
        tap(page("legal_check"));
        tap(page("submit"));
        XDDialog d = dialog();
        assertEquals("注册成功", text(d, "title"));
        // A new registration gets its own title and shorter text instead of the unverified-login
        // wording.
        assertTrue(text(d, "content").startsWith("根据《网络游戏管理暂行办法》"));
    }

    @Test
    public void theGameOpensTheCheckItself() throws Exception {
        // Without setVerified, this account logs in with no check, so the game has to open the
        // dialog itself.
        server.addAccount("bob", "secret1", "13800000001", false);
        login("bob");
        waitForResult("2 ");
        RealNameDialog.openRealName();
        XDDialog d = dialog();
        type(d, "name", "张三");
        type(d, "id_number", ID);
        tap(v(d, "submit"));
        // A check the game opened reports 25 on success instead of a login result.
        waitForResult("25 ");
        assertFalse(d.isShowing());

        RealNameDialog.openRealName();
        tap(v(dialog(), "close"));
        ok(LEAVE, AlertDialog.BUTTON_NEGATIVE);
        // A check the game opened reports 26 with the message on cancel, where a login check
        // reports 5.
        assertEquals("[2 , 25 , 26 Real name verify cancel.]", game.results.toString());
    }
}
