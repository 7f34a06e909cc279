// Example host: the game's activity. It sets the kit up, opens the login and prints every result
// code the kit reports. Intent extras "wx", "qq" and "taptap" replace its WeChat, QQ and TapTap app ids.
package example;

import android.app.Activity;
import android.os.Bundle;

import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's result codes arrive in onResult. The results list holds each one as "code msg" for
 * ExampleRun to poll.
 */
public class GameActivity extends Activity implements OnResultListener {
    public final List<String> results = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before openLogin. The TapTap id defaults to empty, and WeChat and QQ get
        // example ids unless the Intent gives others.
        XDPlatform.getInstance().init(this, "example-game", extra("wx", "wx-example-game"),
                extra("qq", "qq-example-game"), extra("taptap", ""), false);
        XDPlatform.getInstance().openLogin(this);
    }

    /**
     * Returns the Intent's string extra, or otherwise when it is absent. An empty string given as
     * an extra is kept, not replaced.
     */
    private String extra(String name, String otherwise) {
        String value = getIntent().getStringExtra(name);
        return value == null ? otherwise : value;
    }

    @Override
    public void onResult(int code, String msg) {
        System.out.println("[game] result " + code + " " + msg);
        // ExampleRun's wait loop ends once this list is non-empty.
        results.add(code + " " + msg);
    }
}
