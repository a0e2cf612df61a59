/*
 * Robolectric tests that drive MainActivity over a small CrewTab folder in the emulated external
 * storage. launch makes two PDFs in Manuals and one at the root. The tests then read the rows back
 * through the list's adapter, tap rows by their shown text, and check the title, the directory
 * label, the started intents and whether the activity finishes. A row string joins title and
 * counter with one space, so "Manuals 2" is the folder with its two files and "readme.pdf pdf" is
 * a file with its extension.
 */
package com.brimeno.android.crewtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The folder that the tests expect MainActivity to list, as the "Directory: CrewTab" checks
     * show.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "CrewTab");

    /**
     * The files are made before the activity is built, so they exist when setup runs it through
     * create, start and resume. mkdirs comes first so that createNewFile inside Manuals has a
     * parent.
     */
    private MainActivity launch() throws Exception {
        new File(root, "Manuals").mkdirs();
        new File(root, "Manuals/ops.pdf").createNewFile();
        new File(root, "Manuals/fuel.pdf").createNewFile();
        new File(root, "readme.pdf").createNewFile();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The rows as shown, "title counter", in list order. */
    static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.fileListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, so the
            // texts are read without depending on which rows are on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_counter)).getText());
        }
        return rows;
    }

    private static void tap(MainActivity activity, String row) {
        ListView list = activity.findViewById(R.id.fileListView);
        int position = rows(activity).indexOf(row);
        // The position is also passed as the id, matching ArrayAdapter, whose item id is the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts in place and returns the same list; used where the order of the listing is not
        // asserted. On a subList it also reorders the backing list.
        Collections.sort(rows);
        return rows;
    }

    private static String directory(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtDirectory)).getText().toString();
    }

    @Test
    public void listsTheManualsAndBrowsesIntoAFolderAndBack() throws Exception {
        // The stored version 3 is what the title shows as "Version : 3".
        RuntimeEnvironment.getApplication().getSharedPreferences("appshareddata", 0).edit().putInt("currentversion", 3).commit();
        MainActivity activity = launch();
        assertEquals("CrewTab Manuals, Version : 3", activity.getTitle().toString());
        assertEquals("Directory: CrewTab", directory(activity));
        assertEquals(Arrays.asList("Manuals 2", "readme.pdf pdf"), sorted(rows(activity)));

        tap(activity, "Manuals 2");
        assertEquals("Directory: Manuals", directory(activity));
        List<String> inFolder = rows(activity);
        // Inside a folder the back row comes first and the two files follow at positions 1 and 2,
        // which subList(1, 3) takes.
        assertEquals("Back to CrewTab ...", inFolder.get(0));
        assertEquals(Arrays.asList("fuel.pdf pdf", "ops.pdf pdf"), sorted(inFolder.subList(1, 3)));

        tap(activity, "Back to CrewTab ...");
        assertEquals("Directory: CrewTab", directory(activity));
        assertEquals(Arrays.asList("Manuals 2", "readme.pdf pdf"), sorted(rows(activity)));
    }

    @Test
    public void opensAFileInAnotherApp() throws Exception {
        MainActivity activity = launch();
        tap(activity, "readme.pdf pdf");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(root, "readme.pdf")), intent.getData());
        assertEquals("application/pdf", intent.getType());
        // assertEquals on the whole flag value means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void updateButtonHandsOverToTheUpdateScreen() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnUpdate).performClick();
        assertEquals(updateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFolderResetsTheVersionAndAsksForTheUpdate() {
        // The activity is built without launch, so no files are made, and the test expects the
        // stored version 4 to be reset to 0, a toast, and a hand-over to updateActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("appshareddata", 0).edit().putInt("currentversion", 4).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default of -1 tells a reset to 0 apart from a missing key.
        assertEquals(0, activity.getSharedPreferences("appshareddata", 0).getInt("currentversion", -1));
        assertEquals("Application Folder Deleted or SDCard Removed, Trying to reset application ", ShadowToast.getTextOfLatestToast());
        assertEquals(updateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
