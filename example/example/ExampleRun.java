// Runs the example under Robolectric against the stand-in server: the game starts, the kit's start
// screen opens and the player logs in as a guest. Prints what the player sees and every result code,
// and writes the start screen to target/start-screen.png.
//   mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes View.draw paint real pixels into the bitmap that save() writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void play() throws Exception {
        // The server runs and XDHTTPService points at it before GameActivity is built, so every
        // request the kit makes from onCreate on reaches it, and the finally block below can stop
        // it.
        StandInServer server = StandInServer.start();
        XDHTTPService.setServer(server.address());
        try {
            // setup() takes the activity through create, start and resume, so its onCreate has
            // already run init and openLogin when this returns.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Robolectric only records a started activity, so the start screen exists only once
            // launchNext builds it.
            Activity start = launchNext();
            System.out.println("[player] " + start.getClass().getSimpleName() + " shows:");
            show(start.getWindow().getDecorView(), "  ");
            save(start.getWindow().getDecorView(), "target/start-screen.png");

            System.out.println("[player] ticks the privacy box and taps the guest button");
            ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
            start.findViewById(Res.id("youke")).performClick();
            // The HTTP reply arrives on a library thread, while Robolectric runs main-looper tasks
            // only when told to. Each round runs what was posted to the UI thread, then sleeps 10
            // ms. It stops as soon as the game has a result, or after 500 rounds, which is at
            // least 5 seconds.
            for (int i = 0; i < 500 && game.results.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("[player] the game heard " + game.results);
        } finally {
            // In finally, so an exception in the run still stops the server.
            server.stop();
        }
    }

    /**
     * Builds and sets up the activity named by the last recorded Intent. It needs an activity to
     * have been started with an explicit component.
     */
    private static Activity launchNext() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Invisible or gone views are skipped along with all their children. Views without an id are
     * not printed, but their children still are, at the same indent, since the indent is passed
     * down unchanged.
     */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            CharSequence word = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            String text = word == null ? "" : " \"" + word + "\"";
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // id it cannot name.
            try {
                System.out.println(indent + view.getClass().getSimpleName() + " "
                        + view.getResources().getResourceEntryName(view.getId()) + text);
            } catch (RuntimeException notOurs) {
                // a framework view without a name of ours
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * Before layout the width and height are 0, and Bitmap.createBitmap rejects a zero size, so
     * nothing is written then.
     */
    private static void save(View view, String file) throws Exception {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[player] screen saved to " + file);
    }
}
