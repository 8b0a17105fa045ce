/*
 * Runs the app on Robolectric the way Android does: it resolves the package's launcher activity,
 * builds it, then follows each activity intent started in turn until none is left. launch does
 * this once with a Backend started and stopped around it and prints the final screen's class and
 * visible texts; tests call launchApp, follow and visibleTexts directly.
 */
package ec.unomas.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * Starts the program as Android would (the launcher activity, then each activity it starts) on Robolectric, with
 * the backend stand-in running, and prints what the resulting screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Backend backend = Backend.start();
        try {
            Activity screen = launchApp();
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : visibleTexts(screen.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            backend.stop();
        }
    }

    /** Starts the launcher activity and follows the activities it starts; returns the last one. */
    public static Activity launchApp() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // setPackage limits resolution to this app's own launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, 0);
        // resolveActivity only reports the match, so the class name is set on the intent for
        // follow to read through getComponent.
        intent.setClassName(ctx, info.activityInfo.name);
        return follow(intent);
    }

    /** Builds the activity of intent, then each of the app's activities it starts in turn; returns the last one. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        // Stops when nothing was started or the intent names no component; if the first intent
        // names none, null is returned.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Idling runs work the new activity posted, so an activity it starts from there is
            // also seen by getNextStartedActivity.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the queue, so each is followed once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The texts (and hints of empty fields) of the shown views, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Views that are not VISIBLE are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText();
            // An empty EditText adds its hint in brackets; a hint Email gives "[Email]".
            if ((s == null || s.length() == 0) && t instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth first, with children in index order, so texts come out in layout order.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
