package com.xd;

import android.app.*;
import android.content.pm.PackageInfo;
import android.webkit.*;
import android.widget.*;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.*;
import com.xd.xdsdk.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.*;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ThirdPartyLoginTest extends KitTest {
    static final String V = "https://www.vendor.example/oauth/", SV = "https://www.sdk-vendor.example/oauth/sdk_",
            CB = "http://www.gamevendor.example/m/oauth_callback?site=";

    @Test
    public void wechatAnswerLogsIn() throws Exception {
        start();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        WXAPIHelper.onResp(resp);
        realName();
        assertEquals("3", XDUser.getUser().getSite());
    }

    /**
     * waiting() must be false right after resume, yet idleFor(500) still lets the QQ answer
     * complete the login; the Tencent stub posts that answer to the main looper.
     */
    @Test  // back on the start screen before QQ answered: the wait ends
    public void qqAppLogsInAndResumeEndsWait() throws Exception {
        Activity start = tapQQ();
        assertTrue(XDPlatform.isIn3rdActivity);
        getInstrumentation().callActivityOnPause(start);
        getInstrumentation().callActivityOnResume(start);
        assertFalse(waiting());
        idleFor(500);
        realName();
        assertTrue(start.isFinishing());
        assertEquals("2", XDUser.getUser().getSite());
    }

    @Test
    public void qqCancelEndsWait() throws Exception {
        tapQQ();
        QQAPIHelper.getLoginListener().onCancel();
        assertFalse(waiting());
        assertTrue(game.results.isEmpty());
    }

    /**
     * Each tapQQ starts a fresh game with the QQ app installed, yet the empty "qq" extra, and then
     * web mode, still open the web page; the first WeChat page is the one webLogin finishes.
     */
    @Test  // WeChat (never installed here); QQ without app, app id or in web mode
    public void startScreenWebPages() throws Exception {
        Activity start = start(), web = open(start, "weixin");
        assertEquals(SV + "weixin_login?client_id=example-game", url(web));
        assertEquals(SV + "qq_login", url(open(start, "qq")));
        tapQQ("qq", "");
        assertEquals(SV + "qq_login", url(launchNext()));
        XDPlatform.getInstance().setUseQQWeb(true);
        tapQQ();
        assertEquals(SV + "qq_login", url(launchNext()));
        webLogin(web, "wx", V + "weixin_callback");
        assertTrue(web.isFinishing() && start.isFinishing());
        assertEquals("3", XDUser.getUser().getSite());
    }

    @Test
    public void veryCDWebPage() throws Exception {
        assertEquals(V + "vcwrap?scheme=jsios", url(loginPage(start(), "verycdLogin")));
    }

    @Test
    public void tapTapLogsInSameAccountTwice() throws Exception {
        XDPlatform.getInstance().setUseTapTap(true);
        tapTapTap(start("taptap", "tap-1"));
        realName();
        String id = XDUser.getUser().getID(), token = XDUser.getUser().getToken();
        XDPlatform.getInstance().openUserCenter();
        launchNext();
        tap(page("logoutButton"));
        waitForAlert("确定要退出").getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitForResult("7 ");
        XDPlatform.getInstance().openLogin(game);
        tapTapTap(tick(launchNext()));
        // Results run "2 ", "7 ", "2 ", so the second login's "2 " sits at index 2; waiting on
        // that index keeps the first login's "2 " from ending the wait.
        waitFor(() -> game.results.lastIndexOf("2 ") == 2);
        assertEquals(id, XDUser.getUser().getID());
        assertNotEquals(token, XDUser.getUser().getToken());
    }

    @Test  // QR and QQ pages: back reopens the start screen; a login there ends with 2
    public void emulatorPages() throws Exception {
        XDCore.setEmulatorPay(true);
        Activity qr = loginPage(start(), "weixinLogin");
        assertEquals(V + "weixin_login?twoauth=xdsdk", url(qr));
        Activity qq = loginPage(back(), "qqLogin");
        assertEquals(V + "qqwrap/true?scheme=jsios", url(qq));
        qq = loginPage(back(), "qqLogin");
        go(qq, V + "x");
        assertEquals(V + "x", url(qq));
        webLogin(qq, "qq", CB + "qq");
        assertTrue(qr.isFinishing() && qq.isFinishing());
    }

    private Activity back() throws Exception {
        tap(page("back"));
        // The cast fails unless back reopened the start screen.
        return tick((XDStartView) launchNext());
    }

    private Activity start(String... extras) throws Exception {
        return tick(startGame(extras));
    }

    private Activity tick(Activity start) {
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
        return start;
    }

    private Activity open(Activity a, String button) throws Exception {
        tap(a.findViewById(Res.id(button)));
        return launchNext();
    }

    private Activity loginPage(Activity start, String button) throws Exception {
        open(start, "xd");
        tap(page(button));
        return launchNext();
    }

    /** Taps QQ with the QQ app installed. */
    private Activity tapQQ(String... extras) throws Exception {
        // The package is registered before the tap so the kit sees QQ as installed; without it the
        // web page opens, as startScreenWebPages checks.
        Activity start = start(extras);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
        tap(start.findViewById(Res.id("qq")));
        return start;
    }

    private void tapTapTap(Activity start) {
        tap(start.findViewById(Res.id("taptap")));
        // Leaves time for the TapTap stub's answer, which is posted to the main looper.
        idleFor(500);
    }

    private boolean waiting() {
        Dialog d = ShadowDialog.getLatestDialog();
        // && binds tighter than ||, so the flag alone, or a showing ProgressDialog alone, keeps
        // the wait going.
        return XDPlatform.isIn3rdActivity || d instanceof ProgressDialog && d.isShowing();
    }

    private WebView web(Activity a) {
        return a instanceof XDWebView ? a.findViewById(Res.id("web")) : page("web");
    }

    private void go(Activity a, String url) {
        // Calls the client as if the page had navigated to url; nothing is fetched.
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    private String url(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** The page's login sets the session cookie, then the page reaches url. */
    private void webLogin(Activity a, String site, String url) throws Exception {
        // address() gives "localhost:port", split here into proxy host and port.
        String[] h = server.address().split(":");
        String cookie = new URL(CB + site + "&openid=" + site).openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(h[0], Integer.parseInt(h[1])))).getHeaderField("Set-Cookie");
        android.webkit.CookieManager.getInstance().setCookie("http://www.gamevendor.example/", cookie.split(";")[0]);
        go(a, url);
        realName();
    }

    private void realName() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        RealNameDialog d = (RealNameDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById("name")).setText("张三");
        ((TextView) d.findViewById("id_number")).setText("11010519491231002X");
        d.findViewById("submit").performClick();
        waitForResult("2 ");
    }
}
