/*
 * Simpler base activity with no custom action bar or drawer. It sets the activity_main layout and
 * navigates fragments through a PageManager. onCreate finishes the activity when a required
 * permission is missing, unless the activity is a SplashScreenActivity. Back presses go to the
 * PageManager first, activity results are passed to the fragment in fragment_content, and onClick
 * does nothing unless a subclass overrides it.
 */
package com.velnovex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.fragment.BaseFragment;
import com.velnovex.manager.PageManager;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity implements OnClickListener {
    protected String LOG_TAG = "BaseActivity";
    protected VelnovexApp appObj;
    protected Toast toast;
    /**
     * Built during field initialization, before onCreate, with a buffer size of 3.
     */
    protected PageManager pageManager = new PageManager(this, Constants.MAX_PAGE_BUFFER);

    protected String[] mRequiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appObj = (VelnovexApp) this.getApplication();
        // A SplashScreenActivity instance stays open even when permissions are missing. Every
        // other subclass finishes here. Finishing inside onCreate makes the system skip onStart
        // and onResume.
        if(!(this instanceof  SplashScreenActivity) && getMissingPermissions().length > 0) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != pageManager)
            pageManager.onResume();
    }

    /**
     * Returns the permissions that are not granted, in the order of mRequiredPermissions, or an
     * empty array when none are missing.
     */
    protected String[] getMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for(String permission : mRequiredPermissions) {
            if(ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        String[] missingPermissionsArray = new String[missingPermissions.size()];
        missingPermissions.toArray(missingPermissionsArray);
        return missingPermissionsArray;
    }

    @Override
    public void onBackPressed() {
        // Unlike BaseACBActivity, this tracks no current page. It leaves the app only when
        // PageManager has nothing to handle.
        if (!pageManager.onBackPressed()) {
            // Go out of the app
            super.onBackPressed();
        }
    }


    public void setTagToPreviousState(Object tag) {
        pageManager.setTagToPreviousState(tag);
    }

    public void showNextScreen(BaseFragment bFrag) {
        pageManager.pushScreen(bFrag);
    }

    public void showAsRootScreen(BaseFragment bFrag) {
        pageManager.pushAsRootScreen(bFrag);
    }

    /**
     * Intentionally empty. Subclasses that register this activity as a click listener override it.
     */
    @Override
    public void onClick(View v) {
    	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results are forwarded to the fragment shown in fragment_content, which is cast
        // to BaseFragment. If no fragment is there, nothing is forwarded.
        BaseFragment activeFrag = ((BaseFragment) getFragmentManager().findFragmentById(R.id.fragment_content));

        if(activeFrag != null) {
            activeFrag.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Object getTagFromPreviousState() {
        return pageManager.getTagFromPreviousState();
    }
}
