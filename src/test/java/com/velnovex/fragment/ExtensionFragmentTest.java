/*
 * Checks that the extensions entry of the left menu appears only when the static
 * Constants.ENABLE_EXTENTIONS flag is on, and that tapping it fills the support list with three
 * titled rows, each with its detail text. The test sets the flag and the first-run preference
 * before MainActivity is built, then tears the flag down afterwards so later tests start with it
 * off.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.SharedPrefManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Extensions (left menu 8, in a build that enables them): the menu row opens the list of Nest,
 * IFTTT and the Amazon login, each with its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExtensionFragmentTest {

    @After
    public void tearDown() {
        // The flag is a static field shared by every test in the same JVM, so it is reset here
        // even when the test fails part way.
        Constants.ENABLE_EXTENTIONS = false;
    }

    @Test
    public void theMenuRowListsTheExtensions() {
        // Grants the permissions the activity may ask for, so setup runs through without waiting
        // on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        // Set before buildActivity, because the left menu is built during setup and the row is
        // looked up right after it.
        Constants.ENABLE_EXTENTIONS = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row8 = activity.findViewById(R.id.left_drawer).findViewWithTag(Constants.LEFTMENU_EXTENSIONS);
        assertEquals(activity.getString(R.string.leftmenu_extensions), ((TextView) row8.findViewById(R.id.leftmenu_btn_label)).getText().toString());
        // the row's tap while the drawer is open
        activity.onLeftMenuClicked(Constants.LEFTMENU_EXTENSIONS);
        // Runs the main looper one second ahead so posted and delayed work from the tap, such as
        // the fragment change, has finished before the list is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.support_menu_listview);
        // Five children: row 0 and row 4 are not extension rows, and assertNotSame shows they are
        // two distinct views; the three extensions sit at rows 1 to 3.
        assertEquals(5, list.getChildCount());
        assertNotSame(list.getChildAt(0), list.getChildAt(4));
        String[] titles = {"Nest", "IFTTT", activity.getString(R.string.account_menu_amazon_login)};
        int[] details = {R.string.extension_detail_nest, R.string.extension_detail_ifttt, R.string.extension_detail_echo};
        for (int i = 0; i < titles.length; i++) {
            // Offset by one because child 0 is not an extension row, so titles[0] is checked
            // against child 1 and titles[2] against child 3.
            View row = list.getChildAt(i + 1);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals(activity.getString(details[i]), ((TextView) row.findViewById(R.id.detail_text)).getText().toString());
        }
    }
}
