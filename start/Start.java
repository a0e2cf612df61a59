// Starts CrewTab as its users run it, with Robolectric as the Android host: this is the start, no test.
// It plays Android's part: launches the manifest's launcher, starts each activity the app asks for,
// drops each that finishes, runs the clock past delayed posts, and prints each screen once it has settled.
// System properties (see README): crewtab.packages (folder served by stubs/UpdateServer), crewtab.user
// ("UserID,UserName,AirlineName,UserRule", standing in for the sign-in), crewtab.offline, crewtab.taps.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeno.android.crewtab.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.UpdateServer;

/**
 * Runs as a JUnit test so that RobolectricTestRunner provides the Android host; main drives it
 * through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the activity shown now; each launch replaces it.
     */
    private ActivityController<? extends Activity> current;
    /**
     * The number of toasts already printed, so waitQuiet prints a toast only when the count has
     * grown.
     */
    private int toasts;

    public static void main(String[] args) {
        // A failed run prints each stack trace and exits with 1; a successful run exits with 0.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String packages = System.getProperty("crewtab.packages", "");
        // The server and proxy are set up only when a packages folder is given; port 0 picks a
        // free port.
        if (!packages.isEmpty()) {
            UpdateServer server = new UpdateServer(0, new File(packages));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.port()));
        }
        String user = System.getProperty("crewtab.user", "");
        if (!user.isEmpty()) {
            // Needs four comma-separated fields in the order UserID, UserName, AirlineName,
            // UserRule.
            String[] fields = user.split(",");
            app.getSharedPreferences("appshareddata", 0).edit().putString("UserID", fields[0])
                    .putString("UserName", fields[1]).putString("AirlineName", fields[2])
                    .putString("UserRule", fields[3]).commit();
        }
        // Boolean.getBoolean is true only when the property's value is "true", in any case.
        if (Boolean.getBoolean("crewtab.offline")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // The manifest's launcher activity starts the run.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        // An empty property splits to one empty string, which is skipped; each tap is trimmed and
        // followed by a settle.
        for (String tap : System.getProperty("crewtab.taps", "").split(",")) {
            if (!tap.isEmpty()) {
                System.out.println("> tap " + tap);
                tap(current.get(), tap.trim());
                settle();
            }
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> previous = current;
        // setup runs create, start and resume. The previous activity is torn down only if it is
        // finishing, and otherwise stays alive behind the new one.
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        if (previous != null && previous.get().isFinishing()) {
            previous.pause().stop().destroy();
        }
    }

    /** Follows each activity start; prints the screen once quiet, then lets the clock pass delayed posts. */
    private void settle() throws Exception {
        // Starts from each new activity are followed until the screen is quiet. The screen is then
        // printed, and 4 s of clock time pass so the 3 s hand-over post can fire. If nothing
        // starts after that, settle returns.
        while (true) {
            waitQuiet();
            if (!followStarts()) {
                System.out.print(screen(current.get()));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                waitQuiet();
                if (!followStarts()) {
                    return;
                }
            }
        }
    }

    /** Starts what the app asked for: its own activities in turn, another app's intent printed. */
    private boolean followStarts() throws ClassNotFoundException {
        boolean started = false;
        // Drains every pending start in order. Intents for this package are launched, and every
        // other intent is only printed.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
                started = true;
            } else {
                System.out.println("  intent to another app: " + next.getAction() + " " + next.getData() + " " + next.getType());
            }
        }
        return started;
    }

    /** Idles the main looper while Volley and AsyncTasks work, until the screen stays the same for 1.5 s. */
    private void waitQuiet() throws InterruptedException {
        String last = "";
        // Each change to the screen text or the toast count restarts the 1.5 s window; the 50 ms
        // sleep lets background threads progress between idles.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 1500; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen(current.get()) + ShadowToast.shownToastCount();
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
        }
        // Only the latest toast's text is printed, even when several were shown during the wait.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        views(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void views(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // The order matters: Button is a TextView and ListView is a ViewGroup, so the narrower
        // checks must come first.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                out.append("  row: ").append(((TextView) row.findViewById(R.id.item_title)).getText())
                        .append(" | ").append(((TextView) row.findViewById(R.id.item_counter)).getText()).append("\n");
            }
        } else if (view instanceof Button) {
            out.append("  [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            // Multi-line text is indented on every line to match the other output.
            out.append("  ").append(((TextView) view).getText().toString().trim().replace("\n", "\n  ")).append("\n");
        } else if (view instanceof ImageButton) {
            // An ImageButton has no text, so it is printed by its id's entry name.
            out.append("  [").append(view.getResources().getResourceEntryName(view.getId())).append("]\n");
        } else if (view instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) view;
            out.append("  progress ").append(progress.getProgress()).append("/").append(progress.getMax()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the list row or button that shows this text, or the view with this id name. */
    private static void tap(Activity activity, String target) {
        ListView list = activity.findViewById(R.id.fileListView);
        // List rows are matched first by title, and only when the list exists and is shown.
        for (int i = 0; list != null && list.isShown() && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(target)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Next the target is tried as an id name, such as btnUpdate.
        View button = activity.findViewById(activity.getResources().getIdentifier(target, "id", activity.getPackageName()));
        if (button == null) {
            // Otherwise a touchable Button with exactly this text is used; if several match, the
            // last one wins.
            for (View view : activity.findViewById(android.R.id.content).getTouchables()) {
                if (view instanceof Button && ((Button) view).getText().toString().equals(target)) {
                    button = view;
                }
            }
        }
        // A missing or hidden target stops the run with an exception instead of tapping nothing.
        if (button == null || !button.isShown()) {
            throw new IllegalArgumentException("Nothing on the screen shows " + target);
        }
        button.performClick();
    }
}
