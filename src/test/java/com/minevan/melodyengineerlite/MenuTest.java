/*
 * Tests MainActivity's menu and start-up with Robolectric. The menu checks cover the two ads items
 * and the exit question, and the link items that start ACTION_VIEW intents, where the manual goes
 * through a translation page when the stored language differs. They also cover the open-folder
 * item, which shows a toast when no app can view a folder. The start-up check should stop the
 * process for a foreign signing certificate or a debuggable build. opened() selects an item and
 * returns the data URI of the activity it started.
 */
package com.minevan.melodyengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** Issue 8: the start-up check, the ads stand-in and the remaining menu items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The item must start an activity; the intent is read from the shadow's queue of started
     * intents.
     */
    static String opened(MainActivity activity, int item) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void adsItemsAndExitKeepTheAppRunning() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // the options menu holds both ads items; onPrepareOptionsMenu hands it to the stand-in
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(0x7f09003e) != null && menu.findItem(0x7f090071) != null);
        // onPrepareOptionsMenu must return true for the menu to be shown.
        assertTrue(activity.onPrepareOptionsMenu(menu));
        shadowOf(activity).clickMenuItem(0x7f09003e);
        shadowOf(activity).clickMenuItem(0x7f090071);
        // A pause and resume after the ads clicks must go through with the activity intact.
        controller.pause().resume();

        activity.onOptionsItemSelected(new RoboMenuItem(0x7f09006a));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "yes" would end the JVM
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        // Answering no only closes the dialog and never finishes the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksOpenTheirPagesAndManualIsTranslated() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // first run: the device language is stored
        assertEquals(Locale.getDefault().getLanguage(), PreferenceManager
                .getDefaultSharedPreferences(activity).getString("language", null));
        assertEquals("https://www.melodyapps.example/manual-melody-engineer", opened(activity, 0x7f090085));
        assertEquals("https://www.melodyapps.example", opened(activity, 0x7f090074));
        assertEquals("https://www.melodyapps.example/melody-engineer-lite-privacy-policy", opened(activity, 0x7f09009e));
        assertEquals("http://play.google.com/store/apps/details?id=com.melodyapps.melodyengineer",
                opened(activity, 0x7f0900a1));

        // The stored language is read when an activity starts, so a new activity is built to see
        // "de".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("language", "de").commit();
        MainActivity german = Robolectric.buildActivity(MainActivity.class).setup().get();
        // hl and tl take the stored language and sl stays English, around the original manual
        // address.
        assertEquals("https://translate.google.com/translate?hl=de&sl=en&tl=de"
                + "&u=https://www.melodyapps.example/manual-melody-engineer", opened(german, 0x7f090085));
    }

    @Test
    public void openFolderShowsTheAppFolder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = new File(MainActivity.appFolderPath, "Melody_Engineer");
        // The app folder is created during start-up under the static appFolderPath.
        assertTrue(folder.isDirectory());

        // no file manager: a toast says where the folder is
        activity.onOptionsItemSelected(new RoboMenuItem(0x7f090098));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(MainActivity.appFolderPath));

        // Registers an activity whose VIEW filter takes the resource/folder type in the default
        // category, so the same menu item now resolves to it.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName files = new ComponentName("files.app", "files.app.Browse");
        packages.addActivityIfNotPresent(files);
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataType("resource/folder");
        packages.addIntentFilterForActivity(files, folders);
        activity.onOptionsItemSelected(new RoboMenuItem(0x7f090098));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The folder is passed as the intent data together with the folder MIME type.
        assertEquals(folder.getPath(), view.getDataString());
        assertEquals("resource/folder", view.getType());
    }

    @Test
    public void startupCheckRunsOnEveryStart() {
        // Robolectric's build is not debuggable and has no certificate: the check's catch goes on
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // a foreign certificate ends the process, whichever certificate the flag expects
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // Replaces the package's signatures with a single unknown certificate in the package info
        // the check reads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name)
                .signatures = new Signature[] {new Signature("308201a2a0030201020204")};
        for (boolean alternate : new boolean[] {false, true}) {
            MainActivity.useAlternateSignature = alternate;
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            // Clearing the killed list lets the next start show its own result.
            ShadowProcess.clearKilledProcesses();
        }
        MainActivity.useAlternateSignature = false;

        // so does a debuggable build
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
