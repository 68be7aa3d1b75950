/*
 * Robolectric tests of the app's launcher screen and its navigation drawer. startLauncher finds
 * the launcher activity through the package manager, gives it a created AudioService to bind to,
 * and sets it up; the @After method tears both down. titleOf finds a screen's title by the
 * "<SimpleName>_activity_title" string convention, and choose clicks a drawer entry by its visible
 * title. Together they check the title in three places, the drawer's entries against a string
 * array, and the intents that two entries fire.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startLauncher; stays null in any test that never calls it, which is why teardown
     * checks for null.
     */
    private ServiceController<AudioService> service;
    /**
     * The controller of whichever class the manifest names as launcher, so the type is only known
     * to extend Activity.
     */
    private ActivityController<? extends Activity> launcher;

    @After
    public void closeTheLauncherAndTheService() {
        // After setup the activity is resumed, so it is walked down through pause and stop before
        // destroy.
        if (launcher != null) launcher.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private AppCompatActivity startLauncher() throws Exception {
        // Limiting the intent to this package makes resolveActivity return the app's own launcher
        // rather than another installed one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // resolveActivity gives null when no activity matches MAIN with the LAUNCHER category.
        assertNotNull("no launcher activity in the manifest", info);
        // asSubclass fails with ClassCastException if the manifest's class is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The launcher (Audio39249) binds AudioService: hand it a running one.
        Intent bind = new Intent(app, AudioService.class);
        // Only create() runs on the service; it is never started, just offered for binding.
        service = Robolectric.buildService(AudioService.class, bind).create();
        // Registers the service's own binder for the AudioService component. It is done before
        // setup so it is in place at whichever lifecycle step binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(bind));
        launcher = Robolectric.buildActivity(cls, main).setup();
        // The cast needs the launcher to be an AppCompatActivity, which the tests need for
        // getSupportActionBar.
        return (AppCompatActivity) launcher.get();
    }

    private static String titleOf(Activity activity, String simpleName) {
        // Example: "Html70040" looks up the string "Html70040_activity_title". If that string is
        // missing, getIdentifier returns 0 and getString throws Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier(simpleName + "_activity_title", "string", activity.getPackageName()));
    }

    /**
     * Linear search on adapter items: the first entry whose item equals the title wins.
     * performItemClick passes a freshly built row view, the position and the item id to the list's
     * click listener.
     */
    private static void choose(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no item equals the title, so a renamed or dropped entry fails with its
        // name in the message.
        throw new AssertionError("no drawer entry " + title);
    }

    @Test
    public void launcherStartsWithTitleToolbarAndDrawer() throws Exception {
        AppCompatActivity activity = startLauncher();
        // The title comes from the launcher's runtime simple name, so this test works whichever
        // class the manifest launches.
        String title = titleOf(activity, activity.getClass().getSimpleName());

        assertEquals(title, activity.getTitle().toString());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.andromo_toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        // The support action bar must show the same string as the activity and the toolbar.
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.andromo_drawer_layout);
        // The drawer list must sit inside the drawer layout, not just anywhere in the activity.
        assertNotNull(drawer.findViewById(R.id.andromo_drawer_list));
    }

    @Test
    public void drawerListsJoinedScreensAndOpensTheChosenOne() throws Exception {
        AppCompatActivity activity = startLauncher();
        ListView list = (ListView) activity.findViewById(R.id.andromo_drawer_list);

        List<String> expected = new ArrayList<String>();
        // Each name in the array is a simple class name. Names with no class in this package are
        // skipped, so the expected list holds only screens that exist. List equality also checks
        // their order.
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                Class.forName(getClass().getPackage().getName() + "." + name);
                expected.add(titleOf(activity, name));
            } catch (ClassNotFoundException e) {
                // not in the build: not listed
            }
        }
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(expected, shown);
        // Guards the entry that the next steps choose.
        assertTrue(shown.contains(titleOf(activity, "Html70040")));

        choose(list, titleOf(activity, "Html70040"));
        // Pops the intent the click started; it is null if the click started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Html70040.class.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent that was fired, so anything it carries reaches
        // the new activity.
        Activity opened = Robolectric.buildActivity(Html70040.class, started).setup().get();
        assertEquals(titleOf(activity, "Html70040"), opened.getTitle().toString());
    }

    @Test
    public void emailEntryOpensTheMailApp() throws Exception {
        AppCompatActivity activity = startLauncher();
        ListView list = (ListView) activity.findViewById(R.id.andromo_drawer_list);

        choose(list, titleOf(activity, "Email12000"));

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto Uri the scheme-specific part is the address, so it must equal the
        // configured string exactly.
        assertEquals(activity.getString(R.string.Email12000_address), mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.Email12000_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email12000_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
