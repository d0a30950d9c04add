/*
 * Opens Support from the left menu of a freshly started MainActivity and checks what each row
 * starts. Top rows open a web page or a screen, and the third row's children start mail, phone or
 * the support page.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Support (left menu 6): each row opens its page, the mail or phone app, or the rate-and-feedback
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    @Test
    public void eachRowOpensItsPage() {
        // This class sets up on its own, without StartedWithALight, so no light or Bluetooth is
        // involved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onLeftMenuClicked(Constants.LEFTMENU_SUPPORT);
        ShadowLooper.idleMainLooper();
        SupportFragment support = (SupportFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
        ExpandableListView list = (ExpandableListView) support.getView().findViewById(R.id.support_menu_listview);

        // Indexed by row: a URL means a web page is expected, and null marks row 3, which starts
        // nothing, and row 4, which opens HelpFragment.
        String[] pages = {Constants.URL_GETTIG_STARTED, Constants.URL_FAQ, Constants.URL_TROUBLESHOOTING, null, null, Constants.URL_LEGAL, Constants.URL_HOME};
        for (int row = 0; row < pages.length; row++) {
            // The row number is passed as both the group position and the id.
            support.onGroupClick(list, null, row, row);
            // getNextStartedActivity removes the intent it returns, so each row's check sees only
            // what that row started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (pages[row] != null) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(pages[row], started.getDataString());
            } else if (row == 4) {
                assertEquals(HelpFragment.class.getName(), started.getComponent().getClassName());
            } else {
                assertEquals(null, started);
            }
        }

        // Child 0 of row 3 is mail, child 1 is phone and child 2 is the support page.
        support.onChildClick(list, null, 3, 0, 0);
        // The started intent wraps the mailto intent in its EXTRA_INTENT extra, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + Constants.SUPPORT_EMAIL, mail.getDataString());
        support.onChildClick(list, null, 3, 1, 0);
        assertEquals("tel:" + Constants.SUPPORT_PHONE_NUMBER, shadowOf(activity).getNextStartedActivity().getDataString());
        support.onChildClick(list, null, 3, 2, 0);
        assertEquals(Constants.URL_SUPPORT, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
