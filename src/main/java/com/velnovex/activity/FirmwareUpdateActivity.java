/*
 * Runs the firmware update screen: it asks for confirmation, drives the shared FirmwareManager
 * through an update, and shows step, progress and result. onCreate loads the update targets,
 * builds views and looping fade animations, and registers mListener as the manager's callback.
 * Tapping Update sets blockBackButton and moves the manager to its candidate-selection state. From
 * then on, the manager reports back through mListener with step text, percent progress and a final
 * result. Success shows the post-update panel, while failure shows a dialog that can retry or
 * leave. blockBackButton is shared between the click handler, onBackPressed and the result
 * callback, and it keeps the user on the screen while an update runs.
 */
package com.velnovex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.FirmwareUpdateCallback;
import com.velnovex.interfaces.VelnoVexMasterManagerCallback;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.FirmwareManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;

public class FirmwareUpdateActivity extends BaseActivity implements  View.OnClickListener {

    ImageView backBtnImg;
    ProgressBar progressBar;
    TextView stepcountTv;
    TextView updatingVelnovexTv;
    Button updateBtn, laterBtn;
    ImageView velnovexLogoImg, velnovexGreyIcon, velnovexGreenIcon;
    TextView headerTv;
    RelativeLayout infoProgressLayout, infoLayout, updateProgressLayout, meshUpdateLayout;
    /**
     * Filled in two ways, from the manager's candidate name at step 2 and from the reason string
     * on success, and read by showPostUpdateUI to build its message.
     */
    private String currentVelnovexName;
    protected Dialog alertDialog;
    private AlphaAnimation onAnimation4, offAnimation4, onAnimation, offAnimation, offAnimation1, offAnimation2, offAnimation3;
    View dash1,dash2,dash3;
    /**
     * Passed to the manager in onCreate, and it also chooses which failure dialog is shown and
     * whether declining moves the manager to its next state.
     */
    private boolean isDummyMode;
    /**
     * Set when Update is tapped and cleared when the manager reports a result, so Back does
     * nothing for the whole update.
     */
    boolean blockBackButton = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Targets are loaded before the callback is registered at the end of onCreate, so updates
        // start from the current velnovex list.
        FirmwareManager.sharedManager().setPotentialUpdateTargets(GroupManager.sharedManager().allIlumis());
        // Asks for a fresh cloud check of which firmware is available before the screen is drawn;
        // the same call is repeated after each confirmed version change.
        VelnovexMasterManager.sharedManager().updateFirmwareAvailableFromCloud();

        setContentView(R.layout.activity_firmware_update);

        backBtnImg = (ImageView) findViewById(R.id.back_btn);
        backBtnImg.setOnClickListener(this);
        laterBtn = (Button) findViewById(R.id.firmware_basedialog_cancel);
        laterBtn.setOnClickListener(this);
        infoLayout = (RelativeLayout) findViewById(R.id.firmwareupate_info_layout);
        updateProgressLayout = (RelativeLayout) findViewById(R.id.update_progress_layout);
        infoProgressLayout = (RelativeLayout) findViewById(R.id.info_progress_layout);

        headerTv = (TextView) findViewById(R.id.firmwareupdate_header);
        headerTv.setOnClickListener(this);

        stepcountTv = (TextView) findViewById(R.id.stepcount_tv);
        updatingVelnovexTv = (TextView) findViewById(R.id.updating_velnovex_tv);
        progressBar = (ProgressBar) findViewById(R.id.update_progressbar);
        updateBtn = (Button) findViewById(R.id.firmware_basedialog_ok);
        updateBtn.setOnClickListener(this);

        velnovexLogoImg = (ImageView) findViewById(R.id.velnovex_logo_img);
        velnovexGreyIcon = (ImageView) findViewById(R.id.velnovex_grey_icon);
        velnovexGreenIcon = (ImageView) findViewById(R.id.velnovex_icon_grey);
        meshUpdateLayout = (RelativeLayout) findViewById(R.id.mesh_update_layout);

        // Every fade here takes 700 ms; each one-shot animation is made to loop by starting its
        // partner from its end listener.
        onAnimation4 = new AlphaAnimation(0f, 1f);
        onAnimation4.setDuration(700);
        offAnimation4 = new AlphaAnimation(1f, 0f);
        offAnimation4.setDuration(700);

        onAnimation = new AlphaAnimation(0f, 1f);
        onAnimation.setDuration(700);
        offAnimation = new AlphaAnimation(1f, 0f);
        offAnimation.setDuration(700);
        offAnimation1 = new AlphaAnimation(1f, 0f);
        offAnimation1.setDuration(700);

        offAnimation2 = new AlphaAnimation(1f, 0f);
        offAnimation2.setDuration(700);
        offAnimation3 = new AlphaAnimation(1f, 0f);
        offAnimation3.setDuration(700);

        dash1 = findViewById(R.id.view1);
        dash2 = findViewById(R.id.view2);
        dash3 = findViewById(R.id.view3);

        // Starts the waiting indicator: each dash fades out and then starts the next dash's fade,
        // in the cycle 1→2→3→1. With 700 ms per fade, one full pass takes 2.1 s. Setting alpha to
        // 1 before a dash starts and to 0 after it ends keeps only the fading dash visible.
        dash1.startAnimation(offAnimation1);
        velnovexGreyIcon.startAnimation(offAnimation);

        offAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dash2.setAlpha(1f);
                dash2.startAnimation(offAnimation2);
                dash1.setAlpha(0f);
            }

        });
        offAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dash3.setAlpha(1f);
                dash3.startAnimation(offAnimation3);
                dash2.setAlpha(0f);
            }

        });
        offAnimation3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dash1.setAlpha(1f);
                dash1.startAnimation(offAnimation1);
                dash3.setAlpha(0f);
            }

        });

        // The grey icon pulses without end: the fade-in ends by starting the fade-out, and the
        // fade-out ends by starting the fade-in again.
        onAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                velnovexGreyIcon.startAnimation(offAnimation);

            }

        });
        offAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                velnovexGreyIcon.startAnimation(onAnimation);
                // The tag works as a one-time flag that showPostUpdateUI sets. At the next end of
                // the grey icon's fade-out, the logo starts its own fade loop (offAnimation4 ↔
                // onAnimation4). Clearing the tag keeps later pulses from restarting that loop.
                if (velnovexLogoImg.getTag() != null && velnovexLogoImg.getTag().equals(R.drawable.velnovex_icon_grey)) {
                    velnovexLogoImg.startAnimation(offAnimation4);
                    velnovexLogoImg.setTag(null);
                }
            }

        });
        onAnimation4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                velnovexLogoImg.startAnimation(offAnimation4);
            }
        });
        offAnimation4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                velnovexLogoImg.startAnimation(onAnimation4);

            }
        });


        // The bar runs from 0 to 100, so progress values from the manager are read as percentages.
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // The application context does not depend on this activity's lifetime, which suits a
        // shared manager. The callback is registered last, after all views it touches are bound.
        FirmwareManager.sharedManager().setContext(getApplicationContext());
        FirmwareManager.sharedManager().setCallback(mListener);
        FirmwareManager.sharedManager().setDummyMode(isDummyMode);
    }

    @Override
    public void onBackPressed() {
        // While an update runs, the system Back key and every path in this class that calls
        // onBackPressed do nothing.
        if(!blockBackButton) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onStart() {

        super.onStart();
        // Registers this screen with the app each time it becomes visible.
        VelnovexApp.setMainActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back resets the manager before leaving, while Later leaves first and resets after.
            // On Back the reset is skipped while back is blocked.
            case R.id.back_btn:
                if (!blockBackButton) {
                    FirmwareManager.sharedManager().reset();
                }
                onBackPressed();
                break;
            // Tapping the header jumps straight to the post-update panel without any update
            // result.
            case R.id.firmwareupdate_header:
                showPostUpdateUI();
                break;
            case R.id.firmware_basedialog_cancel:
                onBackPressed();
                FirmwareManager.sharedManager().reset();
                break;
            case R.id.firmware_basedialog_ok:

                // Back is blocked before the state change so that a callback arriving early cannot
                // be interrupted by leaving.
                blockBackButton = true;
                FirmwareManager.sharedManager().stateMachineTransition(FirmwareManager.FW_UPDATE_STATE.FM_STATE_SELECT_CANDIDATE);

                // The loaded slide-in is forced to 700 ms to match the other fades. One Animation
                // instance is set on both layouts, so they slide in together.
                final Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_fromright);
                anim.setDuration(700);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                infoLayout.setVisibility(View.GONE);
                infoProgressLayout.setVisibility(View.VISIBLE);
                infoProgressLayout.setAnimation(anim);
                updateProgressLayout.setVisibility(View.VISIBLE);
                updateProgressLayout.setAnimation(anim);

                break;
            default:
                break;
        }
    }


    private FirmwareUpdateCallback mListener = new FirmwareUpdateCallback() {
        @Override
        public void firmwareUpdateStep(final int step) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message array is indexed directly by step, so every step the manager
                    // sends must be a valid index into firmware_update_msgs.
                    String msgArray[] = getResources().getStringArray(R.array.firmware_update_msgs);

                    // Only step 2 names the device. For example, with the candidate "Desk",
                    // msgArray[2] is formatted with "Desk", while other steps show their array
                    // text as it is.
                    if (step == 2) {
                        currentVelnovexName = FirmwareManager.sharedManager().getCandidateName();
                        if (currentVelnovexName != null) {
                            String msg = String.format(msgArray[step], currentVelnovexName);
                            updatingVelnovexTv.setText(msg);
                        } else {
                            // This generic text is used when the candidate name is null, for
                            // example when the MAC address matches no known velnovex.
                            updatingVelnovexTv.setText("Updating velnovex");
                        }
                    } else {
                        updatingVelnovexTv.setText(msgArray[step]);
                    }

                    // The number of the current step is shown on its own as plain text, such as
                    // "3".
                    stepcountTv.setText(String.valueOf(step));
                }
            });

        }

        @Override
        public void firmwareUpdateProgress(final int progress) {
            // Sets the bar directly to the given percentage, with no smoothing between updates.
            progressBar.setProgress(progress);
        }

        @Override
        public void firmwareUpdateStartAnimation(String stateName) {

        }

        @Override
        public void firmwareUpdateStopAnimation(String stateName) {

        }

        @Override
        public void firmwareUpdateWasSuccessful(final boolean success, final String reason) {

            // Leaves FOTA mode on every result, success or failure, before the UI reacts.
            VelnovexSDK.sharedManager().exitFOTAMode();

            // Clears the block as soon as any result arrives, so either outcome lets the user
            // leave again.
            blockBackButton = false;

            if(success){
                // On success, the reason string carries the velnovex name that the post-update
                // message uses.
                currentVelnovexName = reason;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPostUpdateUI();
                    }
                });

            }
            else {
                // In dummy mode the dialog offers OK and Continue; any result other than 1 lets
                // the manager move on to its next state.
                if ( isDummyMode ){
                    VelnovexDialog.showChoiceDialog(R.id.Dialog_Firmware_Update_Stopped, getString(R.string.update_stopped), reason,  "OK", "Continue", new VelnovexDialog.DialogResultCallback() {
                        @Override
                        public void dialogFinishedWithResult(int result) {
                            if(result != 1 && isDummyMode) {
                                FirmwareManager.sharedManager().continueNextState();
                            }
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VelnovexDialog.showChoiceDialog(R.id.Dialog_Firmware_Update_Stopped, getString(R.string.update_stopped), reason, "Retry", "Cancel", new VelnovexDialog.DialogResultCallback() {
                                @Override
                                public void dialogFinishedWithResult(int result) {
                                    // The manager is reset before acting on the choice in both
                                    // cases. A result of 1 then selects a candidate again to
                                    // retry, and any other result leaves the screen.
                                    FirmwareManager.sharedManager().reset();

                                    if (result == 1) {
                                        FirmwareManager.sharedManager().selectCandidate();
                                    } else {
                                        if (isDummyMode) {
                                            FirmwareManager.sharedManager().continueNextState();
                                        } else {
                                            FirmwareUpdateActivity.this.onBackPressed();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void firmwareUpdateVersionMatchConfirmed(byte[] macAddress, int version, int stack_version, int bootload_version) {
            // The device is found by its MAC address; an unknown address leaves the stored data,
            // the cloud check and the saved configuration unchanged.
            Velnovex  velnovex = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);

            if ( velnovex != null ){
                // Keeps the stored model number and records the three reported versions, then
                // refreshes cloud availability and saves the configuration so the new versions
                // persist.
                GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnovex, velnovex.getModelNumber(), version, stack_version, bootload_version);
                VelnovexMasterManager.sharedManager().updateFirmwareAvailableFromCloud();
                ConfigManager.sharedManager().saveConfiguration(null);
            }
        }

        @Override
        public void firmwareUpdateCheckDeviceInfo(Velnovex velnovex, final VelnoVexMasterManagerCallback callback) {
            // Passes the device-info request on to the master manager, which replies through the
            // callback the firmware manager supplied.
            VelnovexMasterManager.sharedManager().updateDeviceInfoForVelnovex(velnovex, callback);
        }

        @Override
        public String firmwareUpdateGetTargetName(byte[] macAddress) {
            // Returns null for an unknown MAC, and the step-2 text then falls back to its generic
            // wording.
            Velnovex  candidate = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);

            if ( candidate != null){
                return candidate.getName();
            }

            return null;
        }

        @Override
        public void firmwareUpdateIsAvaialble(int velnovexAmountNeedUpdte) {

            // Puts the number of devices that need an update into the prompt, converted to a
            // string first, so the message is expected to use a string placeholder.
            String msg = String.format(getResources().getString(R.string.update_firmware_msg), String.valueOf(velnovexAmountNeedUpdte));
            VelnovexDialog.showChoiceDialog(R.id.Dialog_Firmware_Update, getString(R.string.new_firmware_update), msg, getString(R.string.label_yes), getString(R.string.label_no), new VelnovexDialog.DialogResultCallback() {
                @Override
                public void dialogFinishedWithResult(int result) {
                    Log.w("FirmwareManager", " result = " + result);

                    // A result of 1 opens a new instance of this screen. The flag marks the launch
                    // as not coming from the user, so the current activity is not told that the
                    // user is leaving.
                    if(result == 1) {
                        Intent intent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        startActivity(intent);

                    }else {
                        // Declining resets the manager, and in dummy mode it also moves the
                        // manager on to its next state so the flow continues.
                        FirmwareManager.sharedManager().reset();

                        if(isDummyMode){
                            FirmwareManager.sharedManager().continueNextState();
                        }
                    }
                }
            });
        }

        @Override
        public void firmwareUpdateLoadTarget() {
            // This reloads the targets from every known velnovex, the same list that onCreate loads.
            FirmwareManager.sharedManager().setPotentialUpdateTargets(GroupManager.sharedManager().allIlumis());
        }
    };


    /**
     * This panel replaces the info and progress views and names currentVelnovexName in the message.
     * Its OK button resets the manager before leaving.
     */
    private void showPostUpdateUI() {
        // Hides the header, the info panel and the info-progress panel and shows the green icon
        // and mesh panel. updateProgressLayout's visibility is left unchanged.
        velnovexGreenIcon.setVisibility(View.VISIBLE);
        headerTv.setVisibility(View.GONE);
        infoProgressLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        velnovexLogoImg.setImageResource(R.drawable.velnovex_icon_green);
        // The tag is the flag the grey icon's fade-out listener checks. The logo starts blinking
        // at the next end of that fade, not right away.
        velnovexLogoImg.setTag(R.drawable.velnovex_icon_grey);
        meshUpdateLayout.setVisibility(View.VISIBLE);
        // The mesh message is built from currentVelnovexName as it stands when this method runs.
        String msg = String.format(getResources().getString(R.string.mesh_update_info), currentVelnovexName);
        TextView descText = (TextView) meshUpdateLayout.findViewById(R.id.meshupdate_info_txt);
        descText.setText(msg);
        Button okBtn = (Button) meshUpdateLayout.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirmwareManager.sharedManager().reset();
                FirmwareUpdateActivity.this.onBackPressed();
            }
        });
    }


}
