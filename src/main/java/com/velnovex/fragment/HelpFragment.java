/*
 * Opens a screen with a back button and at once shows the Zendesk rate-my-app dialog, which offers
 * a store rating button and a send-feedback button. Feedback is set up by
 * SampleFeedbackConfiguration. It builds the request subject from the Parse session and attaches a
 * diagnostic report from getInfoString: the public String fields of Build, the app version and
 * build, the user id or a not-logged-in note, and the local configuration as a dictionary. The
 * submission and selection listeners have empty bodies, so the dialog's outcome is not handled
 * here.
 */
package com.velnovex.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.velnovex.R;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ParseManager;
import com.parse.ParseUser;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskRequestService;
import com.zendesk.sdk.rating.ui.RateMyAppButtonContainer;
import com.zendesk.sdk.rating.ui.RateMyAppDialog;
import com.zendesk.service.ErrorResponse;

import java.lang.reflect.Field;

/**
 * Runs as a FragmentActivity with its own layout, so onBackPressed finishes this screen.
 */
public class HelpFragment extends FragmentActivity implements View.OnClickListener {

    ImageView backBtnImg;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_our_app);

        backBtnImg = (ImageView) findViewById(R.id.back_btn);
        backBtnImg.setOnClickListener(this);

        // Built and shown in every onCreate, so each time the activity is recreated the dialog
        // appears again.
        new RateMyAppDialog.Builder(this)
                .withAndroidStoreRatingButton()
                .withSendFeedbackButton(new SampleFeedbackConfiguration(), new ZendeskRequestService.SubmissionListener() {
                    public void onSubmissionStarted() {
                    }

                    public void onSubmissionCompleted() {
                    }

                    public void onSubmissionCancel() {
                    }

                    public void onSubmissionError(ErrorResponse errorResponse) {
                    }
                }
                )
                .withSelectionListener(new RateMyAppButtonContainer.RateMyAppSelectionListener() {
                    public void selectionMade(int selection) {

                    }
                })
                .build().showAlways(this);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener, and it goes through onBackPressed.
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;

            default:
                break;
        }
    }

        /**
         * Reads Build's public fields by reflection and keeps those typed String; get(null) works
         * because these are static fields. A read that throws is logged and skipped, so the rest
         * of the report is still built.
         */
        private String getInfoString() {

        String fileContents = "Device Info:\n";
        for (Field field : Build.class.getFields()) {

            if (field.getType().equals(String.class)) {
                try {
                    fileContents += field.getName() + ": ";
                    fileContents += field.get(null).toString() + "\n";
                }
                catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

        String versionName;
        int versionCode = 0;

        // If the package lookup fails, the version reads ?.? and the build stays 0.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?.?";
        }

        fileContents += "\n";
        fileContents += "App Version: " + versionName + "\n";
        fileContents += "App Build: " + versionCode;
        fileContents += "\n\n";

        // The session is checked before getObjectId is read from the current Parse user.
        if (ParseManager.sharedManager().isUserSessionValid()) {
            fileContents  += "User: " + ParseUser.getCurrentUser().getObjectId();
        } else {
            fileContents  += "User: not logged in";
        }

        fileContents += "\n\n";
        fileContents += "Local Configuration: \n";

        fileContents += ConfigManager.sharedManager().getConfiguration().toDictionary(true, true).toString();

        return fileContents;
    }

    /**
     * An inner (non-static) class, so getAdditionalInfo can call the activity's getInfoString; it
     * supplies the subject and extra text for the feedback request.
     */
    class SampleFeedbackConfiguration extends BaseZendeskFeedbackConfiguration {

        @Override
        public String getRequestSubject() {
            String userContact;
            // The subject names a signed-in user by Parse object id, or Anonymous User when no
            // session is valid.
            if (ParseManager.sharedManager().isUserSessionValid()) {
                userContact = ParseUser.getCurrentUser().getObjectId();
            } else {
                userContact =  "Anonymous User";
            }

            return "Android support requst from " + userContact;
        }

        @Override
        public String getAdditionalInfo() {
            return getInfoString();
        }

    }
}
