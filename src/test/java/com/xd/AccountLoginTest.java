/*
 * Drives the account login page through the start screen against the test's server. It checks
 * focus on empty fields, the wrong-password alert, two-step login with an SMS code and its
 * 60-second resend timer, and the legal box and close button on the page that opens directly.
 * Results are read from the game's record, where "2 " is code 2 with an empty message.
 */
package com.xd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

public class AccountLoginTest extends KitTest {
    /** Start screen: tick the legal box, pick the account button; returns the login page's activity. */
    private Activity openLogin() throws Exception {
        Activity start = startGame();
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
        tap(start.findViewById(Res.id("xd")));
        Activity page = launchNext();
        assertNotNull(page("loginButton"));
        return page;
    }

    private void login(String username, String password) {
        ((EditText) page("username")).setText(username);
        ((EditText) page("password")).setText(password);
        tap(page("loginButton"));
    }

    /**
     * Counts AlertDialog instances among every dialog shown in this test, so other dialog types
     * never add to the count.
     */
    private int alerts() {
        int n = 0;
        for (Object d : ShadowDialog.getShownDialogs()) {
            n += d instanceof AlertDialog ? 1 : 0;
        }
        return n;
    }

    @Test
    public void emptyFieldsWrongAndRightPassword() throws Exception {
        // The last argument is false here and true for the two-step account below, where the
        // password alone leads on to the SMS code page.
        server.addAccount("alice", "secret1", "13800000000", false);
        Activity page = openLogin();
        Dialog dialog = XDPlatform.rootDialog;
        login("", "secret1");
        // An empty field takes the focus instead of submitting.
        assertTrue(page("username").isFocused());
        login("alice", "");
        assertTrue(page("password").isFocused());

        login("alice", "wrong");
        waitForAlert("用户名或密码错误");
        assertEquals(1, alerts());  // the empty submits sent nothing
        // A wrong password keeps the dialog open, keeps the username and logs nobody in.
        assertTrue(dialog.isShowing());
        assertEquals("alice", ((EditText) page("username")).getText().toString());
        assertNull(XDUser.getUser());

        login("alice", "secret1");
        waitForResult("2 ");
        assertEquals(1, alerts());
        String token = XDUser.getUser().getToken();
        assertFalse(token.isEmpty());
        // The token that XDUser holds is a live session for this account at the test's server.
        assertEquals("alice", server.sessionUser(token));
        assertFalse(dialog.isShowing());
        // Dismissing the dialog finishes its activity, and the game has heard exactly one result.
        assertTrue(page.isFinishing());
        assertEquals("[2 ]", game.results.toString());
    }

    @Test
    public void twoStepSendsCodeRefusesWrongCodeGoesBackAndLogsIn() throws Exception {
        server.addAccount("bob", "secret2", "13912345678", true);
        openLogin();
        login("bob", "secret2");
        waitFor(() -> page("phone_number") != null);
        // The number is masked to its first three and last four digits, so 13912345678 shows as
        // 139****5678.
        assertEquals("139****5678", ((TextView) page("phone_number")).getText().toString());
        assertNull(XDUser.getUser());

        TextView action = page("action");
        tap(action);
        waitFor(() -> action.getText().toString().equals("60秒"));
        assertFalse(action.isEnabled());
        String code = server.lastCode("13912345678");
        TextView codeField = page("code");
        // Picks a code that surely differs from the one the server sent.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        tap(page("submit"));
        waitForAlert("验证码错误");
        // The wrong code clears the field but keeps the code page, and the game hears nothing.
        waitFor(() -> codeField.getText().length() == 0);
        assertTrue(game.results.isEmpty());
        assertNotNull(page("phone_number"));
        idleFor(1000);
        // One second in, the label counts down in the fifties; after 61 seconds in all, the button
        // is back.
        assertTrue(action.getText().toString().matches("5\\d秒"));
        assertFalse(action.isEnabled());
        idleFor(60000);
        assertTrue(action.isEnabled());
        assertEquals("获取验证码", action.getText().toString());

        tap(page("back"));
        // Back returns to the login page with both fields still filled.
        assertEquals("bob", ((EditText) page("username")).getText().toString());
        assertEquals("secret2", ((EditText) page("password")).getText().toString());
        tap(page("loginButton"));
        waitFor(() -> page("phone_number") != null);
        ((TextView) page("code")).setText(code);
        tap(page("submit"));
        waitForResult("2 ");
        assertEquals("bob", server.sessionUser(XDUser.getUser().getToken()));
    }

    @Test
    public void legalBoxGatesTheDirectLoginPageAndCloseReports5() throws Exception {
        server.addAccount("carol", "secret3", "13700000000", false);
        XDPlatform.getInstance().setHideQQ(true);
        // WeChat gets an empty id and QQ is hidden, so the start screen hands on to the login page
        // and finishes itself.
        Activity start = startGame("wx", "");
        Activity page = launchNext();
        assertTrue(start.isFinishing());
        assertEquals(View.VISIBLE, page("legal_ll").getVisibility());
        CheckBox legal = page("legal_check");
        assertTrue(legal.isChecked());
        legal.setChecked(false);
        login("carol", "secret3");
        // With the box unticked, login is refused with an alert that names the privacy statement.
        waitForAlert("《星河用户隐私权声明》");
        assertNull(XDUser.getUser());

        View close = page("close");
        assertEquals("Login", close.getTag());
        tap(close);
        // Closing the login page reports code 5 and ends its activity.
        assertEquals("[5 ]", game.results.toString());
        assertTrue(page.isFinishing());
        assertNull(XDUser.getUser());
    }
}
