package com.xd;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDWebView;
import com.xd.xdsdk.XDPlatform;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import java.net.URLEncoder;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UserCenterTest extends KitTest {
    private void start(Activity s, String button) {
        ((CheckBox) s.findViewById(Res.id("legal_check"))).setChecked(true);
        tap(s.findViewById(Res.id(button)));
    }

    private String loggedIn() throws Exception {
        waitForResult("2 ");
        return XDUser.getUser().getToken();
    }

    private void logIn(String name) {
        ((TextView) page("username")).setText(name);
        ((TextView) page("password")).setText("secret1");
        tap(page("loginButton"));
    }

    private String registered() throws Exception {
        server.addAccount("alice", "secret1", "", false);
        start(startGame(), "xd");
        launchNext();
        logIn("alice");
        return loggedIn();
    }

    private Activity center() throws Exception {
        XDPlatform.getInstance().openUserCenter();
        return launchNext();
    }

    private String text(String view) {
        return ((TextView) page(view)).getText().toString();
    }

    private int portraitWidth() {
        return ((BitmapDrawable) ((ImageView) page("userPortrait")).getDrawable()).getBitmap().getWidth();
    }

    /**
     * Clicks the positive button when its label is the given one and the negative otherwise, so
     * callers name the button by its text.
     */
    private void answer(String message, String button) throws Exception {
        AlertDialog d = waitForAlert(message);
        boolean yes = button.equals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
    }

    private String webUrl() throws Exception {
        return launchNext().getIntent().getStringExtra("url");
    }

    private String autoLogin(String token, String page) throws Exception {
        return "https://www.gamevendor.example/m/autologin?token=" + token + "&redirect="
                + URLEncoder.encode("https://www.vendor.example/" + page, "UTF-8");
    }

    @Test
    public void guestSeesUpgradeAndDefaultPortraitIsOfferedBindingAndLogsOut() throws Exception {
        start(startGame(), "youke");
        String token = loggedIn();
        Activity uc = center();
        assertEquals(View.VISIBLE, page("upgradeAcount").getVisibility());
        assertEquals(64 + 2 * 8, portraitWidth());  // 64 px default, 8 dp ring
        String gate = "游客需要先升级账号，是否现在去升级？";
        // Triples of button, dialog message and chosen label: security and service take the
        // upgrade choice, logout the bind choice. Each must reach the page whose loginButton the
        // loop checks, then back.
        String[] offers = {"security", gate, "现在就去", "service", gate, "现在就去", "logoutButton", "游客账号", "马上绑定"};
        for (int i = 0; i < offers.length; i += 3) {
            tap(page(offers[i]));
            answer(offers[i + 1], offers[i + 2]);
            assertEquals("账号升级", text("loginButton"));
            tap(page("back"));
        }
        tap(page("logoutButton"));
        answer("游客账号", "继续退出");
        waitForResult("7 ");
        assertNull(XDUser.getUser());
        assertNull(server.sessionUser(token));
        assertTrue(uc.isFinishing());
        assertNull(XDPlatform.rootDialog);
    }

    @Test
    public void registeredSeesNameAvatarLoggedInPagesBindPhoneAndCloseGives10() throws Exception {
        String token = registered();
        Activity uc = center();
        assertEquals("alice", text("username"));
        assertEquals(View.GONE, page("upgradeAcount").getVisibility());
        waitFor(() -> portraitWidth() == 16 + 2 * 2 /* 16 px avatar */ && !XDLoginService.getAutoLoginUrlWithRedirect("").isEmpty());
        tap(page("security"));
        assertEquals(autoLogin(token, "security/"), webUrl());
        tap(page("service"));
        Activity service = launchNext();
        assertEquals(autoLogin(token, "service/"), service.getIntent().getStringExtra("url"));
        assertTrue(service.getIntent().getBooleanExtra("userFeedback", false));
        Object[] got = new Object[1];
        XDPlatform.rootDialog.showBindPhone(new Callback() {
            public void onSuccess(Object... data) { got[0] = data[0]; }
            public void onFailure(Object... data) { }
        });
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The bind page is started by the kit, not by a tap, so the test waits for the intent and
        // builds the XDWebView from it.
        waitFor(() -> app.peekNextStartedActivity() != null);
        ActivityController<XDWebView> web = Robolectric.buildActivity(XDWebView.class, app.getNextStartedActivity()).setup();
        assertEquals(autoLogin(token, "mobile_verify/"), web.get().getIntent().getStringExtra("url"));
        tap(web.get().findViewById(Res.id("back")));
        // The callback is checked only after the page is backed out and destroyed.
        web.pause().stop().destroy();
        assertEquals(autoLogin(token, "mobile_verify/"), got[0]);
        tap(page("close"));
        // Closing adds "10 " right after the login's "2 ".
        assertEquals(Arrays.asList("2 ", "10 "), game.results);
        assertTrue(uc.isFinishing());
    }

    @Test
    public void registeredLogoutEndsSessionAndForgetPasswordOpensPlain() throws Exception {
        String token = registered();
        Activity uc = center();
        waitFor(() -> !XDLoginService.getAutoLoginUrlWithRedirect("").isEmpty());
        tap(page("logoutButton"));
        answer("确定要退出？", "确定");
        waitForResult("7 ");
        assertNull(server.sessionUser(token));
        assertTrue(uc.isFinishing());
        assertNull(XDPlatform.rootDialog);
        XDPlatform.getInstance().openLogin(game);
        start(launchNext(), "xd");
        launchNext();
        tap(page("forget_password"));
        assertEquals("https://www.vendor.example/security/forget_pass/", webUrl());
    }
}
