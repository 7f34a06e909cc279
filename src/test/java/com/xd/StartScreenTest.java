/*
 * Checks the start screen the game opens first: the legal box that gates every button, which
 * buttons show under the kit's flags, where each button leads, the hint-button taps and leaving
 * with 5. Flags are set before startGame, because the screen reads them when it starts. start
 * holds the current start activity, and tap(String) taps its views by resource name. started() and
 * webPage() read the next intent Android was asked to start.
 */
package com.xd;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;
import com.xd.xdsdk.XDPlatform;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartScreenTest extends KitTest {
    /**
     * The kit is a shared singleton whose flags KitTest resets before each test, so a test's own
     * flag settings do not carry over.
     */
    private final XDPlatform kit = XDPlatform.getInstance();
    private Activity start;

    private void tap(String button) {
        tap(start.findViewById(Res.id(button)));
    }

    private void tick() {
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String webPage() {
        Intent i = started();
        assertEquals(XDWebView.class.getName(), i.getComponent().getClassName());
        // The test compares only the path, so the expected values stay short.
        return i.getStringExtra("url").replace("https://www.sdk-vendor.example/", "");
    }

    private int shown(String view) {
        return start.findViewById(Res.id(view)).getVisibility();
    }

    private void assertLoginPage() throws Exception {
        assertTrue(start.isFinishing());
        // The login page is an XDViewActivity that shows the page dialog, so the start screen must
        // be finishing before it opens.
        assertTrue(launchNext() instanceof XDViewActivity);
        assertTrue(XDPlatform.rootDialog.isShowing());
        assertNotNull(page("loginButton"));
    }

    @Test
    public void untickedEveryButtonOnlyAlerts() throws Exception {
        start = startGame();
        for (String b : new String[]{"youke", "xd", "weixin", "qq", "hint_button"}) {
            // Resetting means an alert from the previous button cannot satisfy waitForAlert.
            ShadowDialog.reset();
            tap(b);
            waitForAlert("进入游戏前，请先阅读并同意");
        }
        // With the tap in the loop above, the hint button has now been tapped five times unticked,
        // and the version still stays hidden.
        for (int i = 0; i < 4; i++) tap("hint_button");
        assertNull(started());
        assertFalse(start.isFinishing());
        assertEquals(INVISIBLE, shown("version"));
        assertTrue(game.results.isEmpty());
    }

    @Test
    public void accountButtonOpensTheLoginPage() throws Exception {
        start = startGame();
        tick();
        tap("xd");
        assertLoginPage();
    }

    @Test
    public void guestButtonLogsAGuestIn() throws Exception {
        start = startGame();
        tick();
        tap("youke");
        waitForResult("2 ");
        assertTrue(XDUser.getUser().isGuester());
        assertTrue(start.isFinishing());
    }

    @Test
    public void weChatAndQQWithoutTheirAppsOpenWebLogins() throws Exception {
        start = startGame();
        tick();
        tap("weixin");
        // No messaging apps are installed under Robolectric, so both buttons fall back to web
        // logins; the weixin one carries the game's client_id.
        assertEquals("oauth/sdk_weixin_login?client_id=example-game", webPage());
        tap("qq");
        assertEquals("oauth/sdk_qq_login", webPage());
    }

    @Test
    public void tapTapAnswersAndTheGameHears2() throws Exception {
        kit.setUseTapTap(true);
        start = startGame("taptap", "tt");
        tick();
        tap("taptap");
        idleFor(600);  // TapTap is asked 500 ms later; a new account gets the real-name page
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        RealNameDialog d = (RealNameDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById("name")).setText("张三");
        ((TextView) d.findViewById("id_number")).setText("11010519491231002X");
        tap(d.findViewById("submit"));
        waitForResult("2 ");
        // An account from the taptap login has site "4".
        assertEquals("4", XDUser.getUser().getSite());
    }

    @Test
    public void hintTapsShowVersionThenSendDiagnostics() throws Exception {
        start = startGame();
        tick();
        // Five taps show the SDK version; five more send exactly one diagnostics report carrying
        // the version and the app id.
        for (int i = 0; i < 5; i++) tap("hint_button");
        TextView version = start.findViewById(Res.id("version"));
        assertEquals(VISIBLE, version.getVisibility());
        assertEquals(XDPlatform.getSDKVersion(), "" + version.getText());
        assertTrue(server.diagnostics().isEmpty());
        for (int i = 0; i < 5; i++) tap("hint_button");
        waitFor(() -> server.diagnostics().size() == 1);
        JSONObject d = server.diagnostics().get(0);
        assertEquals(XDPlatform.getSDKVersion(), d.getString("sdk_version"));
        assertEquals("example-game", d.getString("app_id"));
    }

    @Test
    public void privacyLinkOpensThePrivacyPage() throws Exception {
        start = startGame();
        tap("legal_info");
        // The privacy link works without the box ticked.
        assertEquals("privacy", webPage());
    }

    @Test
    public void closeAndBackLeaveWith5() throws Exception {
        start = startGame();
        tap("close");
        assertTrue(start.isFinishing());
        assertEquals("[5 ]", game.results.toString());
        // startGame rebuilds the game activity, so results start empty again and back reports a
        // single 5.
        start = startGame();
        start.onBackPressed();
        assertTrue(start.isFinishing());
        assertEquals("[5 ]", game.results.toString());
    }

    @Test
    public void noWeChatIdAndQQHiddenGoStraightToLogin() throws Exception {
        kit.setHideQQ(true);
        // An empty "wx" extra together with hidden QQ leaves no third-party button, so the kit
        // goes straight to the login page.
        start = startGame("wx", "");
        assertLoginPage();
    }

    @Test
    public void hiddenWeChatAndGuestLeaveQQ() throws Exception {
        kit.setHideWX(true);
        kit.setHideGuester(true);
        start = startGame();
        // QQ is still shown, so the screen stays open instead of skipping to login.
        assertFalse(start.isFinishing());
        assertEquals(GONE, shown("weixin"));
        assertEquals(GONE, shown("youke"));
        assertEquals(VISIBLE, shown("qq"));
    }

    @Test
    public void tapTapModeShowsQQOnlyAtTheBottom() throws Exception {
        kit.setUseTapTap(true);
        // In taptap mode, the taptap button replaces the account button and QQ moves to the bottom
        // row.
        start = startGame("taptap", "tt");
        assertEquals(VISIBLE, shown("taptap"));
        assertEquals(GONE, shown("qq"));
        assertEquals(VISIBLE, shown("qq_bottom"));
        assertEquals(GONE, shown("xd"));
        assertEquals(GONE, shown("wechat_iv"));
        kit.setHideQQ(true);
        kit.setHideWX(true);
        start = startGame("taptap", "tt");
        assertFalse(start.isFinishing());  // TapTap keeps the screen
        assertEquals(GONE, shown("qq_bottom"));
        assertEquals(VISIBLE, shown("taptap"));
    }
}
