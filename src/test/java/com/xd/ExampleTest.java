/*
 * Checks that the example game's start screen is XDStartView and that it shows the WeChat, QQ,
 * account, guest, close and legal controls.
 */
package com.xd;

import android.app.Activity;
import android.view.View;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDStartView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExampleTest extends KitTest {
    @Test
    public void theExampleGameOpensTheStartScreenWithItsButtons() throws Exception {
        Activity start = startGame();
        assertTrue(start instanceof XDStartView);
        for (String button : new String[]{"weixin", "qq", "xd", "youke", "close", "legal_check"}) {
            assertEquals(button, View.VISIBLE, start.findViewById(Res.id(button)).getVisibility());
        }
        // The TapTap button stays hidden in this default start.
        assertEquals(View.GONE, start.findViewById(Res.id("taptap")).getVisibility());
    }
}
