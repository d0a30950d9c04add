package com.velnovex.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.velnovex.R;
import com.velnovex.VelnovexApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * VelnovexDialog on an activity other than MainActivity, before MainActivity exists.
 */
@RunWith(RobolectricTestRunner.class)
public class VelnovexDialogTest {

    private final int[] results = {-1, -1};

    @Before
    public void showOnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VelnovexApp.setMainActivity(activity);
    }

    @Test
    public void choiceDialogAppearsAndReturnsItsButton() {
        VelnovexDialog.showChoiceDialog(R.id.Dialog_Login_Message, "Title", "Message", "Yes", "No", new VelnovexDialog.DialogResultCallback() {
            @Override
            public void dialogFinishedWithResult(int result) {
                results[0] = result;
            }
        });
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.basedialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, results[0]);
    }

    @Test
    public void secondDialogWithTheSameIdAppearsWhileTheFirstIsAttached() {
        VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "First", "");
        ShadowLooper.idleMainLooper();
        Dialog first = ShadowDialog.getLatestDialog();

        VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Second", "", "Ok", false, new VelnovexDialog.DialogResultCallback() {
            @Override
            public void dialogFinishedWithResult(int result) {
                results[1] = result;
            }
        });
        ShadowLooper.idleMainLooper();

        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        second.findViewById(R.id.basedialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, results[1]);
    }
}
