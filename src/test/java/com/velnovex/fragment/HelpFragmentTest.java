/*
 * Tests the help screen, which is launched as an activity. On start it shows a rate dialog: the
 * positive button opens the store page, and the neutral button on a second instance leads to a
 * feedback dialog. The feedback text is found by a depth-first search for the dialog's EditText.
 * The test then checks the request that ZendeskRequestService keeps in its shared preferences,
 * along with the back button.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zendesk.sdk.network.impl.ZendeskRequestService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Help (Support's rate-and-feedback row): the rate dialog opens the store page, and a feedback
 * request is kept with its subject and the app's details.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    /**
     * Depth-first search that returns the first EditText under the view, children in index order,
     * or null when none is found.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rateOpensTheStoreAndFeedbackIsKept() throws Exception {
        // Building the activity shows the rate dialog, which is then the latest dialog.
        HelpFragment help = Robolectric.buildActivity(HelpFragment.class).setup().get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts an activity whose data is the store's market URI for the
        // app's package.
        assertEquals("market://details?id=com.velnovex", shadowOf(help).getNextStartedActivity().getDataString());

        // A fresh instance is needed because the first one's rate dialog has already been
        // answered.
        help = Robolectric.buildActivity(HelpFragment.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(feedback.getWindow().getDecorView()).setText("The lights are great");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        JSONArray requests = new JSONArray(help.getSharedPreferences(ZendeskRequestService.PREFERENCES, Context.MODE_PRIVATE)
                .getString(ZendeskRequestService.KEY_REQUESTS, "[]"));
        assertEquals(1, requests.length());
        JSONObject request = requests.getJSONObject(0);
        assertEquals("Android support requst from Anonymous User", request.getString("subject"));
        assertEquals("The lights are great", request.getString("description"));
        // The additional info carries the app version and, after "Local Configuration:" and a
        // newline, the local configuration as a JSON object.
        assertTrue(request.getString("additional_info").contains("App Version: 2.4.1"));
        assertTrue(request.getString("additional_info").contains("Local Configuration: \n{"));

        help.findViewById(com.velnovex.R.id.back_btn).performClick();
        // The back button finishes the activity.
        assertTrue(help.isFinishing());
    }
}
