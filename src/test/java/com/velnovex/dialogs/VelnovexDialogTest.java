/*
 * Tests VelnovexDialog's static show methods with hosts other than MainActivity. The first test
 * checks that a LoginActivity registers itself as VelnovexApp's main activity and that a choice
 * dialog shown there reports 1 when its OK view is clicked. The second registers a plain Activity
 * and checks that a second alert with the same id is shown as a new dialog while the first is
 * still on screen. Dialogs are posted, so the tests idle the main looper after each show and each
 * click.
 */
package com.velnovex.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;

import com.velnovex.R;
import com.velnovex.VelnovexApp;
import com.velnovex.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * VelnovexDialog on activities other than MainActivity, before MainActivity exists.
 */
@RunWith(RobolectricTestRunner.class)
public class VelnovexDialogTest {

    /**
     * Each callback writes its result here, index 0 for the first test and 1 for the second;
     * anonymous classes cannot assign captured locals, so the array field holds the results, and
     * the -1 makes a callback that never runs fail the assertion.
     */
    private final int[] results = {-1, -1};

    @Test
    public void choiceDialogFromLoginActivityBeforeMainActivityAppearsAndReturnsItsButton() {
        // Grants the same five permissions the splash asks for before LoginActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The dialog is shown on whatever VelnovexApp.getMainActivity returns, so this must
        // already be the LoginActivity.
        assertSame(login, VelnovexApp.getMainActivity());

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
        // 1 is the result for the OK view, basedialog_ok.
        assertEquals(1, results[0]);
    }

    @Test
    public void secondDialogWithTheSameIdAppearsWhileTheFirstIsAttached() {
        // A bare Activity is enough as a host once it is registered as the main activity.
        VelnovexApp.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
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
        // The second call with the same id must create a new dialog, not reuse or skip the first
        // one.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        second.findViewById(R.id.basedialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, results[1]);
    }
}
