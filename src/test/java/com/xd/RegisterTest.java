/*
 * Covers the register page reached either from the login page or from a guest's bind page. The
 * tests cover phone registration with an SMS code, the username page reached after repeated sends,
 * field checks, a taken name, and where back and close lead from each origin. send() taps the send
 * button, waits until its label counts down in 秒, then moves the virtual clock a minute so the
 * button can be tapped again. A successful registration always shows the real-name dialog, so
 * assertRegistered waits for it.
 */
package com.xd;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends KitTest {
    private static final String PHONE = "13800000000";

    /** Start screen ticked, then "xd" (login page) or a guest's user center upgrade (bind page), then register. */
    private void openRegister(boolean fromBind) throws Exception {
        Activity start = startGame();
        tap(start.findViewById(Res.id("legal_check")));
        // The guest button logs a guest in, and its user center's upgrade button leads to the bind
        // page.
        tap(start.findViewById(Res.id(fromBind ? "youke" : "xd")));
        if (fromBind) {
            waitForResult("2 ");
            XDPlatform.getInstance().openUserCenter();
            launchNext();
            tap(page("upgradeAcount"));
        } else {
            launchNext();
        }
        tap(page("switchToRegister"));
    }

    private String text(String view) {
        return this.<TextView>page(view).getText().toString();
    }

    private void type(String view, String value) {
        this.<TextView>page(view).setText(value);
    }

    private void send() throws Exception {
        // The send button stays disabled while its countdown runs, so a second send before the
        // clock moves would fail here.
        assertTrue(page("action").isEnabled());
        tap(page("action"));
        waitFor(() -> text("action").endsWith("秒"));
        // A minute of virtual time ends the countdown, which enables the button again.
        idleFor(60_000);
    }

    /** One real send, then the helper's count is set to 999 (999 real sends take minutes), then the tap. */
    private void toUsernamePage() throws Exception {
        send();
        Object helper = shadowOf(this.<View>page("action")).getOnClickListener();
        // getDeclaredField looks only at the listener's own class, so the field must be declared
        // there or NoSuchFieldException is thrown.
        Field count = helper.getClass().getDeclaredField("sendCount");
        count.setAccessible(true);
        count.setInt(helper, 999);
        tap(page("action"));
    }

    private void assertPageStays() {
        assertTrue(XDPlatform.rootDialog.isShowing());
        assertNotNull(page("submit"));
        // No user exists, because a refused registration logs no one in.
        assertNull(XDUser.getUser());
    }

    private RealNameDialog assertRegistered(String name) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        RealNameDialog d = (RealNameDialog) ShadowDialog.getLatestDialog();
        // The real-name dialog titled 注册成功 marks success, and the new name is already the current
        // user.
        assertEquals("注册成功", ((TextView) d.findViewById("title")).getText().toString());
        assertEquals(name, XDUser.getUserName());
        return d;
    }

    @Test
    public void registersByPhoneWithTheSmsCode() throws Exception {
        openRegister(false);
        type("country_code", "1");
        // The plus label follows the country code: it shows "+" while the code is non-empty and is
        // empty otherwise.
        assertEquals("+", text("plus"));
        type("country_code", "");
        assertEquals("", text("plus"));
        type("username", "bob");
        type("password", "secret1");
        tap(page("action"));
        // Sending a code needs a phone number first.
        waitForAlert("请输入手机号码");
        type("phone_number", PHONE);
        send();
        String code = server.lastCode("+86" + PHONE);
        // The typed code is always one that differs from the one the server sent.
        type("code", "000000".equals(code) ? "111111" : "000000");
        tap(page("submit"));
        // The agreement is checked before the code, so the wrong code only fails once the box is
        // ticked.
        waitForAlert("请详细阅读并同意《用户协议及隐私政策》");
        tap(page("legal_check"));
        tap(page("submit"));
        waitForAlert("验证码错误");
        assertPageStays();
        type("code", code);
        tap(page("submit"));
        RealNameDialog d = assertRegistered("bob");
        ((TextView) d.findViewById("name")).setText("张三");
        ((TextView) d.findViewById("id_number")).setText("11010519491231002X");
        tap(d.findViewById("submit"));
        waitForResult("2 ");
    }

    @Test
    public void aTakenUsernameIsRefused() throws Exception {
        server.addAccount("alice", "secret1", null, false);
        openRegister(false);
        type("username", "alice");
        type("password", "secret1");
        type("country_code", "852");
        type("phone_number", PHONE);
        send();
        // The country code typed above becomes part of the number under which the server keeps the
        // code.
        type("code", server.lastCode("+852" + PHONE));
        tap(page("legal_check"));
        tap(page("submit"));
        waitForAlert("用户名已存在");
        assertPageStays();
    }

    @Test
    public void theUsernamePageChecksItsFieldsThenRegisters() throws Exception {
        openRegister(false);
        type("username", "carol");
        type("password", "12345");
        type("phone_number", PHONE);
        toUsernamePage();
        // The username page carries over the name and password typed on the phone page.
        assertEquals("carol", text("reg_username"));
        assertEquals("12345", text("reg_password"));
        tap(page("register_checkbox"));
        // Unticking the agreement disables the register button, and ticking it again enables it.
        assertFalse(page("registerButton").isEnabled());
        tap(page("register_checkbox"));
        assertTrue(page("registerButton").isEnabled());
        type("reg_confirm", "12345");
        tap(page("registerButton"));
        // The length check comes before the confirmation match, so "12345" fails here although
        // both fields agree.
        waitForAlert("密码至少6位");
        type("reg_password", "secret1");
        tap(page("registerButton"));
        waitForAlert("确认密码不相同");
        type("reg_confirm", "secret1");
        tap(page("registerButton"));
        assertRegistered("carol");
    }

    @Test
    public void backGoesToTheLoginPageAndCloseLeavesTheLogin() throws Exception {
        openRegister(false);
        tap(page("back"));
        assertEquals("登录", text("loginButton"));
        tap(page("switchToRegister"));
        tap(page("close"));
        // Closing the register page opened from login leaves the login and reports 5.
        waitForResult("5 ");
        assertFalse(XDPlatform.rootDialog.isShowing());
    }

    @Test
    public void fromTheBindPageBackGoesToTheBindPageAndCloseSaysNothing() throws Exception {
        openRegister(true);
        tap(page("back"));
        // The label 账号升级 shows that back returned to the bind page, not to login.
        assertEquals("账号升级", text("loginButton"));
        tap(page("switchToRegister"));
        type("phone_number", PHONE);
        toUsernamePage();
        tap(page("back"));
        assertEquals("账号升级", text("loginButton"));
        tap(page("switchToRegister"));
        tap(page("close"));
        // Closing from the bind page hides the dialog and clears isBinding without reporting
        // anything, since the guest is still logged in.
        assertFalse(XDPlatform.rootDialog.isShowing() || XDPlatform.isBinding);
        assertEquals("[2 ]", game.results.toString());
    }
}
