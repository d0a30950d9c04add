/*
 * Shows two buttons wired to this activity's onClick. Skip finishes at once with RESULT_OK.
 * Sign-in starts LoginActivity for REQUEST_LOGIN, and onActivityResult finishes with RESULT_OK
 * only when that returns RESULT_OK.
 */
package com.velnovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnovex.VelnovexApp;
import com.velnovex.R;

/**
 * First-run screen, started by MainActivity for request 1000. It offers sign-in through
 * LoginActivity or going on without an account; either way it finishes with RESULT_OK and
 * MainActivity picks the first screen.
 */
public class LandingActivity extends BaseActivity {

    private static final int REQUEST_LOGIN = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        findViewById(R.id.landing_signin).setOnClickListener(this);
        findViewById(R.id.landing_skip).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart rather than onCreate, so the main activity reference points here
        // again whenever this screen comes back to the front.
        VelnovexApp.setMainActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.landing_signin:
                startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
                break;
            case R.id.landing_skip:
                // The result is set before finish so the caller receives RESULT_OK instead of the
                // default RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A completed sign-in ends the first run; a cancelled one stays here to choose again.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
