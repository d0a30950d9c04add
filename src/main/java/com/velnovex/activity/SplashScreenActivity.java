/*
 * Holds app start-up until runtime permissions (API 23 and above), GPS and Bluetooth are in place,
 * then fades in the splash image over two seconds and opens MainActivity. onStart enters the chain
 * in this order: permissions, then GPS, then Bluetooth inside startSplashAnim. Each unmet
 * condition shows a non-cancelable DialogFragment. Its OK button moves toward fixing that
 * condition by requesting permissions, opening location settings or turning Bluetooth on, and its
 * Cancel finishes the activity. Permission results and the Bluetooth state broadcast re-enter the
 * chain. onStart runs again when the activity returns to the foreground, for example from location
 * settings, so every check is repeated there.
 */
package com.velnovex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;

/**
 * Shows animation on start up of application
 */
public class SplashScreenActivity extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult, so only this request's result re-enters the start-up
     * chain.
     */
    private static final int REQ_CODE_ALL_PERMISSIONS = 1;
    private static final String TAG_ASK_TO_ENABLE_BLUETOOTH = "ask_to_enable_bluetooth";
    private static final String TAG_ASK_TO_ENABLE_GPS = "ask_to_enable_gps";
    private static final String TAG_EXPLAIN_PERMISSION_PURPOSE = "explain_permission_purpose";
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_splashscreen);

        // Kept hidden until startSplashAnim makes it visible, so nothing shows before all checks
        // pass.
        findViewById(R.id.splashscreen_image).setVisibility(View.INVISIBLE);
    }


    /**
     * An empty array from getMissingPermissions leads to the GPS check. Any missing permission
     * first brings up the explanation dialog, and the actual request follows only after its OK.
     */
    private void requestPermissionsOrAskToEnableGps(){
        String[] missingPermissions = getMissingPermissions();
        // If all required permissions are already given
        if(missingPermissions.length == 0)
        {
            // Check if gps need to be enabled
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS is enabled now procede to splash animation
                startSplashAnim();
            } else {
                // Else ask the user to enable gps
                showEnableGpsDialog();
            }
        } else {
            // Else request the perissions
            showPermissionRequiredDialog();
        }
    }

    private void showPermissionRequiredDialog(){
        // Looking the dialog up by tag keeps repeated passes through the chain, and dialogs the
        // fragment manager restores after recreation, from stacking a second copy.
        PermissionRequiredDialog requiredPermissionDialog = (PermissionRequiredDialog)getFragmentManager().findFragmentByTag(TAG_EXPLAIN_PERMISSION_PURPOSE);
        if(requiredPermissionDialog == null) {
            requiredPermissionDialog = new PermissionRequiredDialog();
            requiredPermissionDialog.show(getFragmentManager(), TAG_EXPLAIN_PERMISSION_PURPOSE);
        }
    }

    private void showEnableGpsDialog(){
        AskToEnableGpsDialog askToEnableGpsDialog = (AskToEnableGpsDialog)getFragmentManager().findFragmentByTag(TAG_ASK_TO_ENABLE_GPS);
        if(askToEnableGpsDialog == null) {
            askToEnableGpsDialog = new AskToEnableGpsDialog();
            askToEnableGpsDialog.show(getFragmentManager(), TAG_ASK_TO_ENABLE_GPS);
        }
    }

    private void showEnableBluetoothDialog(){
        AskToEnableBluetoothDialog askToEnableBluetoothDialog = (AskToEnableBluetoothDialog)getFragmentManager().findFragmentByTag(TAG_ASK_TO_ENABLE_BLUETOOTH);
        if(askToEnableBluetoothDialog == null) {
            askToEnableBluetoothDialog = new AskToEnableBluetoothDialog();
            askToEnableBluetoothDialog.show(getFragmentManager(), TAG_ASK_TO_ENABLE_BLUETOOTH);
        }
    }

    /**
     * If we have missing permissions request for them
     */
    private void requestPermissions() {
        // Asks only for the permissions still missing now, not a fixed list.
        ActivityCompat.requestPermissions(this,getMissingPermissions(), REQ_CODE_ALL_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not inspected. The chain is simply re-run, so a denied permission
        // brings back the explanation dialog.
        if(REQ_CODE_ALL_PERMISSIONS == requestCode) {
            requestPermissionsOrAskToEnableGps();
        }
    }

    /**
     * Both a missing adapter (null) and a switched-off adapter lead to the Bluetooth dialog. If
     * there is no adapter, enableBluetooth later finishes the activity.
     */
    private void startSplashAnim() {
        BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
        if(ble != null && ble.isEnabled()) {
            Animation animationObj = new AlphaAnimation(0.0f, 1.0f);
            // show image for 2 secs with fade in
            animationObj.setDuration(2000L); // milliseconds


            animationObj.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // MainActivity is opened only after the fade completes.
                    navigateToNext();
                }
            });

            ImageView imgView = (ImageView) findViewById(R.id.splashscreen_image);
            imgView.setVisibility(View.VISIBLE);
            imgView.setAnimation(animationObj);
            imgView.startAnimation(animationObj);
        } else {
            showEnableBluetoothDialog();
        }
    }

    /**
     * The receiver is registered before enable() so the switch to ON is not missed. Off or
     * turning-off states finish the activity. ON unregisters the receiver and re-enters
     * startSplashAnim, which checks isEnabled again. Other states, such as turning on, are ignored
     * and leave the receiver registered.
     */
    private void enableBluetooth() {
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            unregisterReceiver(this);
                            finish();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            unregisterReceiver(this);
                            startSplashAnim();
                            break;
                    }
                }
            }
        };

        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter nothing can report a state change, so the receiver is removed and the
        // activity closes.
        if (ble == null) { unregisterReceiver(mReceiver); finish(); return; }
        ble.enable();
    }

    @Override
    protected void onStart() {
        super.onStart();
        VelnovexApp.setMainActivity(this);

        // Verify all required offline permissions are granted before you allow user to procede
        if(Build.VERSION.SDK_INT < 23) { // Not required to request for permissions before api 23
            startSplashAnim();
        } else if(Build.VERSION.SDK_INT >= 23) { // For api 23 and above we have to request
            requestPermissionsOrAskToEnableGps();
        }
    }

    /**
     * Finishing removes the splash from the back stack, so Back from MainActivity does not return
     * here.
     */
    protected void navigateToNext() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * All three dialogs cast or call getActivity() without a null check, so they expect a
     * SplashScreenActivity host that is still attached.
     */
    public static class AskToEnableBluetoothDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String TAG = "AskToEnableBluetooth";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Non-cancelable, so Back and outside touches do not dismiss it. onCancel still
            // finishes the activity if a cancel arrives.
            builder.setTitle(R.string.dialog_title_enable_bluetooth)
                    .setMessage(R.string.ask_to_enable_bluetooth)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setCancelable(false);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // After dismissing, the Bluetooth result arrives asynchronously through the receiver
            // registered in enableBluetooth.
            if(Dialog.BUTTON_POSITIVE == which) {
                // Ok clicked
                dismiss();
                ((SplashScreenActivity) getActivity()).enableBluetooth();
            } else if(Dialog.BUTTON_NEGATIVE == which) {
                // Cancel Clicked
                dismiss();
                getActivity().finish();
            } else {
                Log.wtf(TAG, "How can this dialog have any other button than positive button and negative button. " +
                        "Button clicked is: " + which);
            }
        }

        /**
         * Overrides DialogFragment.onCancel so a cancelled dialog also ends start-up.
         */
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }

    public static class AskToEnableGpsDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String TAG = "AskToEnableGpsDialog";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_enable_gps)
                    .setMessage(R.string.ask_to_enable_gps)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setCancelable(false);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(Dialog.BUTTON_POSITIVE == which) {
                // Ok clicked
                dismiss();
                // The activity is not finished here. Returning from settings calls onStart again,
                // which re-runs the chain and re-checks GPS.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else if(Dialog.BUTTON_NEGATIVE == which) {
                // Cancel Clicked
                dismiss();
                getActivity().finish();
            } else {
                Log.wtf(TAG, "How can this dialog have any other button than positive button and negative button. " +
                                "Button clicked is: " + which);
            }
        }

        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }

    public static class PermissionRequiredDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String TAG = "PermissionRequiredDialog";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_permissions_required)
                    .setMessage(R.string.explain_permission_purpose)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setCancelable(false);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // OK triggers the system permission prompt, whose outcome comes back through
            // onRequestPermissionsResult.
            if(Dialog.BUTTON_POSITIVE == which) {
                // Ok clicked
                dismiss();
                ((SplashScreenActivity)getActivity()).requestPermissions();
            } else if(Dialog.BUTTON_NEGATIVE == which) {
                // Cancel Clicked
                dismiss();
                getActivity().finish();
            } else {
                Log.wtf(TAG, "How can this dialog have any other button than positive button and negative button. " +
                                "Button clicked is: " + which);
            }
        }

        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }
}
