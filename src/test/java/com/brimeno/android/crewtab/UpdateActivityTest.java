/*
 * Robolectric tests for updateActivity against a local UpdateServer that the app reaches through
 * the HTTP proxy properties. The temporary folder packages holds the zips served as versions 1, 2
 * and so on. launch stores a signed-in user and a current version, then builds the screen. waitFor
 * and awaitReport poll until txtInfo shows a line or the server has logged a version report. The
 * tests cover the welcome text, cleanup and hand-over when up to date, applying each package in
 * turn, each error message with its Try again button, offline use, and the connectivity receiver's
 * lifetime.
 */
package com.brimeno.android.crewtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * A fresh empty folder for each test; pack writes the served N.zip files into it.
     */
    @Rule
    public TemporaryFolder packages = new TemporaryFolder();
    private UpdateServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String checkAnswer;
    private final File root = new File(Environment.getExternalStorageDirectory(), "CrewTab");
    /**
     * Read with mode 0, the same name and mode that the tests and the app code use.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appshareddata", 0);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, which port() then reports.
        server = new UpdateServer(0, packages.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        server.server.stop(0);
    }

    private updateActivity launch(int version) {
        // All four user fields and the version are written synchronously with commit before the
        // build, because setup runs onCreate right away.
        prefs.edit().putString("UserID", "7").putString("UserName", "Ann").putString("AirlineName", "Blue Air")
                .putString("UserRule", "Captain").putInt("currentversion", version).commit();
        return Robolectric.buildActivity(updateActivity.class).setup().get();
    }

    private static String text(updateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper while Volley and the AsyncTasks work, until txtInfo shows the line. */
    private static void waitFor(updateActivity activity, String line) throws InterruptedException {
        // Deadline of 30 s; the assertion message shows what txtInfo held instead.
        long end = System.currentTimeMillis() + 30000;
        while (!text(activity, R.id.txtInfo).contains(line)) {
            assertTrue("no \"" + line + "\" in:" + text(activity, R.id.txtInfo), System.currentTimeMillis() < end);
            // The sleep gives background threads time; idle then runs what they posted to the main
            // looper, where Volley delivers responses and AsyncTask runs onPostExecute.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitReport(String report) throws InterruptedException {
        // Polls for up to 10 s; the server threads append to reports, a CopyOnWriteArrayList, so
        // each contains call reads a consistent snapshot.
        for (long end = System.currentTimeMillis() + 10000; !server.reports.contains(report); Thread.sleep(20)) {
            assertTrue(server.reports.toString(), System.currentTimeMillis() < end);
        }
    }

    /** The activity that the screen starts once the 3 s hand-over has passed. */
    private static String handedOverTo(updateActivity activity) {
        // Advancing the paused main looper clock by 3 s runs posts delayed up to then. The result
        // is null when nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static boolean tryAgainShown(updateActivity activity) {
        return activity.findViewById(R.id.btnTry).getVisibility() == View.VISIBLE;
    }

    private void pack(String name, String... entries) throws IOException {
        // Writes the zip into the served folder. Entries ending in "/" become empty directory
        // entries, and every other entry holds its own name as text, for example readme.pdf holds
        // the 10 bytes "readme.pdf".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packages.getRoot(), name)))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    zip.write(entry.getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
    }

    /** Makes the server answer every update check with the given text. */
    private void answerCheckWith(String answer) {
        // The context is registered only on the first call, because HttpServer throws
        // IllegalArgumentException for a second context on the same path. Later calls only swap
        // checkAnswer. This context takes priority over "/" for every androidserver.php request,
        // version reports included.
        if (checkAnswer == null) {
            server.server.createContext("/androidserver.php", exchange -> {
                byte[] body = checkAnswer.getBytes(StandardCharsets.UTF_8);
                // For sendResponseHeaders, -1 means no body and 0 would mean a chunked body of any
                // length, so an empty answer is sent as -1.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        checkAnswer = answer;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void welcomesTheSignedInUserOrReportsTheMissingSignIn() {
        assertEquals("Welcome Ann , Blue Air , Captain", text(launch(1), R.id.txtWelcome));
        // Clearing the preferences leaves no user fields, so the welcome falls back to the error
        // text.
        prefs.edit().clear().commit();
        updateActivity activity = Robolectric.buildActivity(updateActivity.class).setup().get();
        assertEquals("An error has been occured, please contact administrator", text(activity, R.id.txtWelcome));
    }

    @Test
    public void upToDateDeviceCleansMarkedFilesReportsItsVersionAndHandsOver() throws Exception {
        // old.pdf is marked for deletion by old.pdf.del. With no zips the server answers "false"
        // at version 2, and the test expects both files gone.
        root.mkdirs();
        new File(root, "old.pdf").createNewFile();
        new File(root, "old.pdf.del").createNewFile();
        updateActivity activity = launch(2);
        waitFor(activity, "Your device is up to date");
        // txtInfo keeps every line, so earlier lines are still there after later ones.
        assertTrue(text(activity, R.id.txtInfo).contains("Checking for updates...\nYour Current version is : 2"));
        assertFalse(new File(root, "old.pdf").exists() || new File(root, "old.pdf.del").exists());
        awaitReport("User 7 now holds version 2");
        // One check at an up-to-date version produces exactly one report.
        assertEquals(1, server.reports.size());
        assertEquals(MainActivity.class.getName(), handedOverTo(activity));
    }

    @Test
    public void downloadsAndAppliesEachNewVersionInTurn() throws Exception {
        // 1.zip adds Manuals/ops.pdf and readme.pdf. 2.zip marks the Manuals folder and readme.pdf
        // with .del entries and adds notes.pdf. The server offers vtc + 1 at each check, so the
        // device goes 0 → 1 → 2, gets "false" at 2, and ends with only notes.pdf.
        pack("1.zip", "Manuals/ops.pdf", "readme.pdf");
        pack("2.zip", "Manuals.del/", "readme.pdf.del", "notes.pdf");
        updateActivity activity = launch(0);
        waitFor(activity, "Your device is up to date");
        String info = text(activity, R.id.txtInfo);
        assertTrue(info, info.contains("Downloading files for version: 1") && info.contains("Downloading files for version: 2"));
        assertTrue(info, info.contains("Extracting : Manuals/ops.pdf ...\nExtracting : readme.pdf ...") && info.contains("Completed Decompressing."));
        ProgressBar progress = activity.findViewById(R.id.pbdownload);
        assertTrue(progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
        assertEquals(2, prefs.getInt("currentversion", 0));
        assertEquals(Arrays.asList("notes.pdf"), Arrays.asList(root.list()));
        awaitReport("User 7 now holds version 1");
        awaitReport("User 7 now holds version 2");
        assertEquals(MainActivity.class.getName(), handedOverTo(activity));
        // A MainActivity built afterwards must read version 2 and list only the file the packages
        // left behind.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("CrewTab Manuals, Version : 2", main.getTitle().toString());
        assertEquals(Arrays.asList("notes.pdf pdf"), MainActivityTest.rows(main));
    }

    @Test
    public void serverErrorsAreShown() throws Exception {
        // An empty answer must show the server error and Try again.
        answerCheckWith("");
        updateActivity activity = launch(0);
        waitFor(activity, "Server Error, Contact administrator");
        assertTrue(tryAgainShown(activity));

        // A three-field answer is also a server error, and no hand-over follows.
        answerCheckWith("1,2,3");
        activity = launch(0);
        waitFor(activity, "Server Error, Contact administrator");
        assertNull(handedOverTo(activity));

        // A well-formed answer whose package is missing from the folder gets a 404, so the
        // download fails.
        answerCheckWith("1,http://www.updates.example/1.zip");
        activity = launch(0);
        waitFor(activity, "Error Occurred While Downloading... Check Connection and Try Again");
        assertTrue(tryAgainShown(activity));

        // The same answer now finds 1.zip, but its bytes are not a zip, so unzipping fails.
        Files.write(new File(packages.getRoot(), "1.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        activity = launch(0);
        waitFor(activity, "Error Occurred While Unziping...");
        assertTrue(tryAgainShown(activity));

        // The storage directory lies under a regular file named sdcard, so the CrewTab folder
        // cannot be created.
        ShadowEnvironment.setExternalStorageDirectory(new File(packages.newFile("sdcard"), "storage").toPath());
        activity = launch(0);
        waitFor(activity, "Error Occurred While Downloading... Check Connection and Try Again");
        assertTrue(text(activity, R.id.txtInfo).contains("Cannot create folder"));
        assertTrue(tryAgainShown(activity));

        // With the server stopped the check itself fails.
        server.server.stop(0);
        activity = launch(0);
        waitFor(activity, "Failed to check, Server Error or bad connection. Please try again");
        assertTrue(tryAgainShown(activity));
    }

    @Test
    public void withoutNetworkFirstUseWaitsAndLaterUseGoesOffline() throws Exception {
        // A null active network is how Robolectric reports being offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        updateActivity activity = launch(0);
        waitFor(activity, "Application needs to download data for first time use.");
        assertTrue(tryAgainShown(activity));
        assertNull(handedOverTo(activity));

        // Once a version is held, offline use goes on to the manuals instead of waiting.
        activity = launch(3);
        waitFor(activity, "Using offline data...");
        assertEquals(MainActivity.class.getName(), handedOverTo(activity));
    }

    @Test
    public void tryAgainAndConnectivityChangeCheckAgain() throws Exception {
        // The current network is kept so it can be restored later in this test.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        updateActivity activity = launch(0);
        waitFor(activity, "Application needs to download data for first time use.");
        activity.findViewById(R.id.btnTry).performClick();
        // Splitting yields one more piece than there are occurrences, so the counts 2, 3 and 4
        // each show one more check: after each tap and after the broadcast.
        assertEquals(2, text(activity, R.id.txtInfo).split("Checking for updates").length);

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        activity.findViewById(R.id.btnTry).performClick();
        assertEquals(3, text(activity, R.id.txtInfo).split("Checking for updates").length);
        waitFor(activity, "Your device is up to date");

        // The broadcast reaches the registered receiver only when the main looper is idled on the
        // next line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, text(activity, R.id.txtInfo).split("Checking for updates").length);
    }

    @Test
    public void listensForConnectivityOnlyWhileShown() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        // A pause and a resume after setup must leave exactly one registered receiver, not two.
        ActivityController<updateActivity> screen = Robolectric.buildActivity(updateActivity.class).setup().pause().resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());
        screen.pause();
        // While paused no receiver may be left for the connectivity action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).isEmpty());
    }

    @Test
    public void useOfflineHandsOverToTheManuals() throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        updateActivity activity = launch(0);
        // Even with no version held, Use offline hands over to MainActivity.
        activity.findViewById(R.id.btnUseOffline).performClick();
        assertEquals(MainActivity.class.getName(), handedOverTo(activity));
    }
}
