/*
 * Drives the recharge and server-list screens after alice logs in with roles on chosen servers.
 * The tests check orders and coupons on the server, the history list, the pay web page and the
 * codes the game receives: 19 for back from the pay page, 17 on return from payment and 11 with
 * the picked server as JSON. texts() flattens every TextView under a view into a "a|b|" string, so
 * a whole screen can be compared at once. go() and submit() wait for views or listeners that
 * appear only after the server answers.
 */
package com.xd;

import android.app.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends KitTest {
    private Activity loginAndOpen(boolean recharge, String... roles) throws Exception {
        server.addAccount("alice", "secret1", null, false);
        // A server id may repeat; every addRole adds another role on that server.
        for (String sid : roles) server.addRole("alice", sid);
        Activity start = startGame();
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
        tap(start.findViewById(Res.id("xd")));
        launchNext();
        ((EditText) page("username")).setText("alice");
        ((EditText) page("password")).setText("secret1");
        tap(page("loginButton"));
        waitForResult("2 ");
        // recharge chooses the recharge home, otherwise the server list; launchNext returns the
        // activity the kit starts for it.
        if (recharge) XDPlatform.getInstance().openRecharge();
        else XDPlatform.getInstance().openServerList();
        return launchNext();
    }

    private void go(String button, String view) throws Exception {
        tap(page(button));
        // page() returns null until the target page's view exists, so its presence marks the page
        // as loaded.
        waitFor(() -> page(view) != null);
    }

    private List<TextView> texts(View v) {
        List<TextView> l = new ArrayList<>();
        if (v instanceof TextView) l.add((TextView) v);
        // Depth first: a view comes before its children, and the children keep their layout order,
        // so the string reads in the screen's order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    private String text(String view) {
        String s = "";
        // Every text is followed by "|", the last one too: texts "A" and "B" give "A|B|", and a
        // view with no TextView gives "".
        for (TextView t : texts(page(view))) s += t.getText() + "|";
        return s;
    }

    private TextView find(String view, String text) throws Exception {
        // contains(text + "|") can also match the end of a longer label, since "一区|" is inside
        // "网页一区|". The loop below therefore picks the TextView whose text is exactly equal.
        waitFor(() -> text(view).contains(text + "|"));
        for (TextView t : texts(page(view))) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    private void submit() throws Exception {
        // The submit listener is set only once the page's data has loaded; tapping before that
        // would do nothing.
        waitFor(() -> shadowOf((View) page("submitButton")).getOnClickListener() != null);
        tap(page("submitButton"));
    }

    private WebView pay() throws Exception {
        submit();
        // Confirming this alert opens the pay page; an order is created on the way, as the
        // server's order list shows afterwards.
        waitForAlert("官方充值平台").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> page("web") != null);
        return page("web");
    }

    @Test
    public void rechargeHomeWithNoRoleAndNoOrders() throws Exception {
        loginAndOpen(true);
        // The alipay page loads its server list when it opens, after this call, which is why 四区
        // appears in its spinner.
        server.addServer("alice", "4");
        assertEquals("支付宝充值|充值记录|礼券|", text("dialoglayout"));
        go("history", "history_list");
        assertEquals("没有您的充值记录！|", text("history_list"));
        go("back", "alipay");
        go("alipay", "Spinner01");
        assertEquals("四区", ((Spinner) page("Spinner01")).getSelectedItem());
        submit();
        // alice has no role on the picked server, so the kit alerts and no order is made.
        waitForAlert("该服务器没有游戏角色");
        assertTrue(server.orderIds("alice").isEmpty());
    }

    @Test
    public void alipayOrderPayPageBack19AndHistory() throws Exception {
        loginAndOpen(true, "2");
        go("alipay", "Spinner02");
        assertEquals("二区", ((Spinner) page("Spinner01")).getSelectedItem());
        ((Spinner) page("Spinner02")).setSelection(2);
        idleFor(100);
        assertEquals("500元宝|", text("fee_val"));
        String url = shadowOf(pay()).getLastLoadedUrl();
        String id = server.orderIds("alice").get(0);
        // The pay URL ends with the id of the order the server just created.
        assertTrue(url, url.startsWith("https://www.gamevendor.example/orders/pay/") && url.endsWith("/" + id));
        tap(page("back"));
        assertFalse(XDPlatform.rootDialog.isShowing());
        // Back on the pay page closes the dialog and reports 19.
        assertEquals("[2 , 19 ]", game.results.toString());

        XDPlatform.getInstance().openRecharge();
        launchNext();
        go("history", "history_list");
        // An unpaid order shows 0 as its pay time and 未支付 as its state.
        assertEquals("服务器|金额|支付方式|支付时间|状态|二区|50元|支付宝|0|未支付|", text("history_list"));
        server.markPaid(id);
        go("back", "alipay");
        go("history", "history_list");
        // After markPaid, the row shows a pay time in yyyy-MM-dd HH:mm form and 已支付.
        assertTrue(text("history_list").matches(".*\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\|已支付\\|"));
    }

    @Test
    public void payPageReports17OnlyOnReturnFromAlipay() throws Exception {
        loginAndOpen(true, "1");
        go("alipay", "Spinner01");
        WebView web = pay();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary link loads in the same web view and reports nothing to the game.
        client.shouldOverrideUrlLoading(web, "https://www.gamevendor.example/help");
        assertEquals("https://www.gamevendor.example/help", shadowOf(web).getLastLoadedUrl());
        // The payment host's URL adds no result; only the return URL below reports 17 and closes
        // the dialog.
        client.shouldOverrideUrlLoading(web, "https://x.alipay.com/cashier");
        assertEquals("[2 ]", game.results.toString());
        client.shouldOverrideUrlLoading(web, "https://www.gamevendor.example/orders/done");
        assertEquals("[2 , 17 ]", game.results.toString());
        assertFalse(XDPlatform.rootDialog.isShowing());
    }

    @Test
    public void couponPaysToThePickedServer() throws Exception {
        loginAndOpen(true, "3");
        // addLiquan returns the coupon's id, which is later used to check whether it was spent.
        String coupon = server.addLiquan("alice", "10元礼券", "10");
        tap(page("liquan"));
        tap(find("history_list", "10元礼券"));
        waitFor(() -> page("fee_val") != null);
        assertEquals("10元礼券|", text("fee_val"));
        // A coupon fixes the amount, so the amount spinner is hidden and only the server can be
        // picked.
        assertEquals(View.GONE, page("Spinner02").getVisibility());
        assertEquals("三区", ((Spinner) page("Spinner01")).getSelectedItem());
        submit();
        waitForAlert("充值成功！");
        waitFor(() -> server.isLiquanUsed(coupon));
        // Submitting again fails because the server has marked the coupon used.
        tap(page("submitButton"));
        waitForAlert("充值失败");
        go("back", "alipay");
        go("liquan", "history_list");
        // A used coupon no longer appears in the coupon list.
        assertEquals("", text("history_list"));
    }

    @Test
    public void serverListMoreBackAndPickStartsTheGame() throws Exception {
        // Seven roles on server 2: the played list shows five of them and a 更多 entry, and 更多 shows
        // all seven.
        Activity holder = loginAndOpen(false, "2", "2", "2", "2", "2", "2", "2");
        View more = find("serverlist", "更多");
        // The second-to-last shown dialog is the server list's loading bar, and it must be
        // dismissed by now.
        Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals("当前所在服务器：|二区|我玩过的服务器|二区|二区|二区|二区|二区|更多|服务器列表|一区|二区|三区|四区|网页版服务器|网页一区|",
                text("serverlist"));
        assertTrue(more.getLayoutParams().width > 0 && more.getLayoutParams().height > 0);
        tap(more);
        assertEquals("二区|二区|二区|二区|二区|二区|二区|", text("serverlist_all"));
        tap(page("back"));
        tap(find("serverlist", "三区"));
        // Picking a server reports 11 with JSON, using app "jsandroid" for a listed server and
        // "js" for a web server, then clears rootDialog and finishes the holder activity.
        assertEquals("[2 , 11 {\"app\":\"jsandroid\",\"sid\":\"3\",\"servername\":\"三区\"}]", game.results.toString());
        assertNull(XDPlatform.rootDialog);
        assertTrue(holder.isFinishing());
    }

    @Test
    public void newPlayerSeesTheWholeServerListAndPicks() throws Exception {
        // With no roles, 四区 is shown as both the current and the played server.
        loginAndOpen(false);
        View web = find("serverlist", "网页一区");
        assertEquals("当前所在服务器：|四区|我玩过的服务器|四区|服务器列表|一区|二区|三区|四区|网页版服务器|网页一区|", text("serverlist"));
        tap(web);
        assertEquals("[2 , 11 {\"app\":\"js\",\"sid\":\"101\",\"servername\":\"网页一区\"}]", game.results.toString());
    }
}
