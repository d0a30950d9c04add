/*
 * Runs the account screen, where the user picks sign-up or sign-in, enters an email and password
 * or uses Facebook, and can ask for a password reset. onClick routes each tap: the mode buttons
 * call setLayout, which records currentOption, points the shared input fields at the visible form
 * and fades it in, while the action buttons validate input and hand the work to the shared
 * ParseManager. ParseManager reports back through onParseActionComplete, which starts a cloud
 * configuration load, or through onParseActionError, which shows the error. The screen closes with
 * RESULT_OK only when the local broadcast saying that configuration has loaded arrives, or with
 * RESULT_CANCELED when the user confirms skipping account creation.
 */
package com.velnovex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletedListener;
import com.velnovex.interfaces.ParseListener;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.ParseManager;
import com.velnovex.manager.ReachabilityManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ParseListener{

	/**
	 * Modes stored in currentOption; setLayout sets it, and validateUserIput and the
	 * create-account button read it to choose between sign-up and sign-in rules.
	 */
	private static final int SIGNUP = 1;
	private static final int SIGNIN = 2;

    /**
     * These point at the email and password fields of whichever layout setLayout last showed; they
     * stay null until setLayout first runs, and every handler that reads them relies on that.
     */
    private EditText emailEditText;
    private EditText pwdEditText;
    /**
     * Bound only in sign-up mode and read only when currentOption is SIGNUP.
     */
    private EditText verifyPwdEditText;
	private View signupLayout;
	private View signinLayout;
	/**
	 * Zero until setLayout runs, which matches neither mode, so validateUserIput and the
	 * create-account button treat it like sign-in.
	 */
	private int currentOption;

    /**
     * Shared manager instance; onCreate makes this activity its listener.
     */
    private ParseManager parseManager;
    
    /**
     * Registered in onCreate and unregistered in onDestroy; a successful login ends here, once the
     * configuration loaded from the cloud is announced.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter admits only this action, and the check keeps the receiver from reacting
			// to anything else if it is ever registered for more.
			if(action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD")){
				VelnovexDialog.dismissDialog(R.id.Dialog_Config_Load);
				LoginActivity.this.setResult(Activity.RESULT_OK);
				LoginActivity.this.finish();
			}
		}
	};
	/**
	 * Length in milliseconds of both the fade-in and the fade-out in animateViewIn.
	 */
	int fadeduration = 500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		//Setup actionbar 
		findViewById(R.id.loginview_signupmain).setOnClickListener(this);
		findViewById(R.id.loginview_signinmain).setOnClickListener(this);
		findViewById(R.id.loginview_cancel).setOnClickListener(this);
		findViewById(R.id.loginview_donebtn).setOnClickListener(this);	
		findViewById(R.id.loginview_sign_up_now).setOnClickListener(this);

		//Setup signupview
		signupLayout = findViewById(R.id.loginview_signupview);
		((Button)signupLayout.findViewById(R.id.btn_facebook)).setText(getString(R.string.connect_facebook));
		((Button)signupLayout.findViewById(R.id.btn_facebook)).setOnClickListener(this);
	 	((Button)signupLayout.findViewById(R.id.btn_laterbtn)).setVisibility(View.GONE);
    	((Button)signupLayout.findViewById(R.id.createaccount_btn)).setOnClickListener(this);
    	
    	//Setup signinview
    	signinLayout = findViewById(R.id.loginview_signinview);
    	// Both layouts use the same view ids, so every lookup is scoped to its layout; sign-in
    	// needs no confirmation field, and its password is then the last field, hence the Done IME
    	// action.
    	signinLayout.findViewById(R.id.verifypwd).setVisibility(View.GONE);
    	((EditText) signinLayout.findViewById(R.id.password)).setImeOptions(EditorInfo.IME_ACTION_DONE);
    	((Button)signinLayout.findViewById(R.id.btn_facebook)).setText(getString(R.string.connect_facebook));
    	((Button)signinLayout.findViewById(R.id.btn_facebook)).setOnClickListener(this);
    	((Button)signinLayout.findViewById(R.id.login_btn)).setOnClickListener(this);
    	((Button)signinLayout.findViewById(R.id.btn_laterbtn)).setText(getString(R.string.login_forgotpwd));
    	((Button)signinLayout.findViewById(R.id.btn_laterbtn)).setOnClickListener(this);
    	((Button)signinLayout.findViewById(R.id.createaccount_btn)).setOnClickListener(this);	
    	
    	//Initiate parsemanager
    	parseManager = ParseManager.sharedManager();
    	// Makes this activity the manager's listener, which is how login and sign-up outcomes
    	// reach onParseActionComplete and onParseActionError.
    	parseManager.setListener(this);

        // A local broadcast, so the configuration-loaded event only comes from within this app's
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        
        // Runs on every start, not just on creation, so the app object is given this activity
        // again each time it returns to the foreground.
        VelnovexApp.setMainActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the local broadcast manager stops holding a
        // receiver that would finish a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

	
	@Override
	public void onClick(View v) {	
		// BaseActivity gets the click first; the switch below then handles this screen's own ids.
		super.onClick(v);
		
		switch (v.getId()) {
		//Actionbar
		case R.id.loginview_signupmain:
			setLayout(SIGNUP);
			break;
		case R.id.loginview_signinmain:	
			setLayout(SIGNIN);
			break;
		// Cancel on the sign-up form goes back to sign-in rather than closing the screen.
		case R.id.loginview_cancel:		
			setLayout(SIGNIN);
			break;
		case R.id.loginview_sign_up_now:
			setLayout(SIGNUP);
			break;
		case R.id.loginview_donebtn:

            // Skipping account creation asks for confirmation; only result 1 closes the screen,
            // with RESULT_CANCELED, and any other result leaves the user here.
            VelnovexDialog.showChoiceDialog(R.id.Dialog_Login_Message, R.string.you_should_know, R.string.no_account_warning, R.string.btn_ok, R.string.btn_cancel, new VelnovexDialog.DialogResultCallback() {
                @Override
                public void dialogFinishedWithResult(int result) {
                    if (result == 1) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            });

			break;
		//Signupview
		case R.id.btn_laterbtn:
			// In sign-in mode this button is Forgot password; in sign-up mode setLayout hides it.
			// When offline, the reachability check shows its own alert and nothing else happens.
			if(ReachabilityManager.checkReachabilityWithAlert(this)){
				//Forgot pwd
				
				//Validate input
				if(emailEditText.getText().toString().isEmpty()){
		            VelnovexDialog.showAlertDialog(R.id.Dialog_Login_Message, "", VelnovexApp.getAppContext().getString(R.string.login_please_enter_email));
				}
				else{//Now call request			
					// The entered email is sent as typed; the listener only reports a success
					// flag, so both branches show a fixed localized message rather than any server
					// detail.
					parseManager.requestPasswordReset(emailEditText.getText().toString(), new CompletedListener() {
						@Override
						public void onCompleted(boolean success) {
							if(success){
								// The completion callback is not assumed to run on the UI thread,
								// so the dialog work is posted there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String header = VelnovexApp.getAppContext().getString(R.string.success);
										String message = VelnovexApp.getAppContext().getString(R.string.login_password_reset_success);
										VelnovexDialog.showAlertDialog(R.id.Dialog_Login_Message, header, message);
									}
								});

							}
							else{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String header = VelnovexApp.getAppContext().getString(R.string.oops);
										String message = VelnovexApp.getAppContext().getString(R.string.login_password_reset_failed);
										VelnovexDialog.showAlertDialog(R.id.Dialog_Login_Message, header, message);
									}
								});
							}
						}
					});      
				}
			}
			break;
		case R.id.createaccount_btn:	
			// The same button id exists in both layouts, and currentOption decides its action:
			// SIGNUP creates an account, and anything else, including the initial zero, signs in.
			if(currentOption == SIGNUP){
				signUpUser();
			}
			else{
				signInUser();
			}			
			break;

		//Signinview
			case R.id.login_btn:
				signInUser();
				break;

		//Both
		case R.id.btn_facebook: loginFB();
			break;
			
		default:
			break;
		}
	}

    /**
     * Facebook login shares the warn-before-overwrite step of signInUser: if allIlumis() has any
     * entries the user must confirm first, otherwise the progress dialog opens and login starts at
     * once.
     */
    private void loginFB(){
        if (ReachabilityManager.checkReachabilityWithAlert(this)) {

            if (GroupManager.sharedManager().allIlumis().size() > 0) {
                String description = VelnovexApp.getAppContext().getResources().getString(R.string.loss_of_settings_warning_facebook);

                VelnovexDialog.showChoiceDialog(R.id.Dialog_Login_Message, VelnovexApp.getAppContext().getResources().getString(R.string.you_should_know), description, VelnovexApp.getAppContext().getResources().getString(R.string.btn_ok), VelnovexApp.getAppContext().getResources().getString(R.string.btn_cancel)
                        , new VelnovexDialog.DialogResultCallback() {
                            @Override
                            public void dialogFinishedWithResult(int result) {
                                if (result == 1) {
                                    VelnovexDialog.showProgressDialog(R.id.Dialog_Login_Progress);

                                    // LoginActivity.this is needed here because a plain this would
                                    // be the dialog callback.
                                    parseManager.loginWithFB(LoginActivity.this);
                                }
                            }
                        });
            } else {
                VelnovexDialog.showProgressDialog(R.id.Dialog_Login_Progress);
                parseManager.loginWithFB(this);
            }
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded, whatever its request code, so the Facebook flow
		// started by loginWithFB can finish.
		parseManager.FBFinishAuthentication(requestCode, resultCode, data);
	}


    /**
     * The checks run in this order: reachability, then input validation, then the warning when
     * allIlumis() is non-empty. The fields are read again inside the callback, so any edits made
     * while the dialog is open are what gets sent.
     */
    private void signInUser(){
        if(ReachabilityManager.checkReachabilityWithAlert(this)){

            //Validate input;
            if(validateUserIput()){
                if (GroupManager.sharedManager().allIlumis().size() > 0) {
                    // The entered email is put into the warning text through its format
                    // placeholder.
                    String  description = String.format(VelnovexApp.getAppContext().getResources().getString(R.string.loss_of_settings_warning),emailEditText.getText().toString());

                    VelnovexDialog.showChoiceDialog(R.id.Dialog_Login_Message, VelnovexApp.getAppContext().getResources().getString(R.string.you_should_know), description, VelnovexApp.getAppContext().getResources().getString(R.string.btn_ok), VelnovexApp.getAppContext().getResources().getString(R.string.btn_cancel)
                            , new VelnovexDialog.DialogResultCallback() {
                        @Override
                        public void dialogFinishedWithResult(int result) {
                            if (result == 1) {
                                VelnovexDialog.showProgressDialog(R.id.Dialog_Login_Progress);
                                String strUsername = emailEditText.getText().toString();
                                String strPwd = pwdEditText.getText().toString();
                                parseManager.loginUser(strUsername, strPwd);
                            }
                        }
                    });
                } else {
                    VelnovexDialog.showProgressDialog(R.id.Dialog_Login_Progress);
                    String strUsername = emailEditText.getText().toString();
                    String strPwd = pwdEditText.getText().toString();
                    parseManager.loginUser(strUsername, strPwd);
                }
            }
            else{
                String header = VelnovexApp.getAppContext().getString(R.string.oops);
                String message = VelnovexApp.getAppContext().getString(R.string.login_invalid);
                VelnovexDialog.showAlertDialog(R.id.Dialog_Login_Message, header, message);
            }

        }
    }

	/**
	 * Unlike sign-in, sign-up shows no warning about existing entries and goes straight to the
	 * progress dialog.
	 */
	private void signUpUser(){
        if(ReachabilityManager.checkReachabilityWithAlert(this)){
        	
        	//Validate input;
        	if(validateUserIput()){
        		
        		//Presnt a Progress HUD 
        		VelnovexDialog.showProgressDialog(R.id.Dialog_Login_Progress);
                	
        		//Get data and sign up user
            	String strEmail = emailEditText.getText().toString();
            	// The email also serves as the username, so the account is known by its email
            	// address alone.
            	String strUsername = emailEditText.getText().toString();
            	String strPwd = pwdEditText.getText().toString();
            	parseManager.signUpUser(strEmail, strUsername, strPwd);
        	}
        	else{
                String header = VelnovexApp.getAppContext().getString(R.string.oops);
                String message = VelnovexApp.getAppContext().getString(R.string.login_invalid);
                VelnovexDialog.showAlertDialog(R.id.Dialog_Login_Message, header, message);
        	}
        	
        }
    }
	
	
	/**
	 * Whatever parseAction reports, success only leads to a configuration load here; the screen
	 * closes later, when the broadcast receiver sees the loaded event.
	 */
	@Override
	public void onParseActionComplete(int parseAction, Object data) {
        //When users login/facebook auth, let's load any cloud config if there are any
        ConfigManager.sharedManager().loadConfiguration();
	}
	
	@Override
	public void onParseActionError(int parseAction, int parseErrorCode, String parseErrorMessage) {
		// Closes the progress dialog opened by the sign-in, sign-up or Facebook paths before
		// showing the error.
		VelnovexDialog.dismissDialog(R.id.Dialog_Login_Progress);

        // A connection failure shows the app's own no-internet text; any other code shows the
        // message that came with the error.
        VelnovexDialog.showAlertDialog(R.id.Dialog_Login_Message, "", parseErrorCode == com.parse.ParseException.CONNECTION_FAILED ? getString(R.string.no_internet): parseErrorMessage);
	}

	//MARK: Run time Validations
	private boolean validateUserIput(){
        boolean validated = false;
		String emailStr = emailEditText.getText().toString();
        String pwdStr = pwdEditText.getText().toString();

        // Whitespace-only input is not empty, so it passes these checks.
        if( (emailStr.length()!=0) && (!emailStr.equals("")) && (pwdStr.length()!=0) && (!pwdStr.equals(""))){
        	//SIGNUP needs an extra check for password field
    		if(currentOption == SIGNUP){
    			String verifyPwdStr = verifyPwdEditText.getText().toString();
    			if( (verifyPwdStr.length()!=0) && (!verifyPwdStr.equals("")) && (pwdStr.equals(verifyPwdStr))){
    				validated =  true;
    			}
    		}
    		else//SIGNIN
    			validated =  true;
        }
        
		return validated;
	}

	
	//MARK: LAYOUT 
	private void setLayout(int option){
		// Set first because the validators, the create-account button and animateViewIn all read
		// it.
		currentOption = option;
		
		// Each branch hides the other layout's widgets, points emailEditText and pwdEditText at
		// the visible layout's fields and shows its own widgets; sign-in leaves verifyPwdEditText
		// as it was, and validateUserIput never reads it in that mode.
		if(currentOption == SIGNIN){//LOGIN
			//Clean layout before further manipulation
			((RelativeLayout) findViewById(R.id.loginview_subbtnlayout)).setVisibility(View.GONE);
			((Button)signupLayout.findViewById(R.id.createaccount_btn)).setVisibility(View.GONE);
			((Button)signupLayout.findViewById(R.id.btn_facebook)).setVisibility(View.GONE);
			((TextView)signupLayout.findViewById(R.id.or_txtview)).setVisibility(View.GONE);
			((EditText)signupLayout.findViewById(R.id.email)).setVisibility(View.GONE);
			((EditText)signupLayout.findViewById(R.id.password)).setVisibility(View.GONE);
			((EditText)signupLayout.findViewById(R.id.verifypwd)).setVisibility(View.GONE);

			//signin view
			emailEditText = ((EditText)signinLayout.findViewById(R.id.email));
			pwdEditText = ((EditText)signinLayout.findViewById(R.id.password));
			((EditText)signinLayout.findViewById(R.id.email)).setVisibility(View.VISIBLE);
			((EditText)signinLayout.findViewById(R.id.password)).setVisibility(View.VISIBLE);
			((Button)signinLayout.findViewById(R.id.btn_laterbtn)).setText(getString(R.string.login_forgotpwd));//forgot pwd
			((Button)signinLayout.findViewById(R.id.btn_laterbtn)).setVisibility(View.VISIBLE);//forgot pwd
			((Button)signinLayout.findViewById(R.id.createaccount_btn)).setVisibility(View.GONE);
			((Button)signinLayout.findViewById(R.id.login_btn)).setVisibility(View.VISIBLE);//login btn
			((TextView)signinLayout.findViewById(R.id.or_txtview)).setVisibility(View.VISIBLE);//or txt
			((Button)signinLayout.findViewById(R.id.btn_facebook)).setVisibility(View.VISIBLE);//fb btn

		}
		else {
			((TextView) findViewById(R.id.loginview_donebtn)).setText(getString(R.string.create_acc_later));

			((Button)signinLayout.findViewById(R.id.btn_laterbtn)).setText("");//login forgotpwd later
			((Button)signinLayout.findViewById(R.id.btn_laterbtn)).setVisibility(View.GONE);
			((Button)signinLayout.findViewById(R.id.btn_facebook)).setVisibility(View.GONE);
			((Button)signinLayout.findViewById(R.id.login_btn)).setVisibility(View.GONE);//login btn
			((TextView)signinLayout.findViewById(R.id.or_txtview)).setVisibility(View.GONE);//or txt

			((EditText) signinLayout.findViewById(R.id.email)).setVisibility(View.GONE);
			((EditText) signinLayout.findViewById(R.id.password)).setVisibility(View.GONE);
			((EditText) signinLayout.findViewById(R.id.verifypwd)).setVisibility(View.GONE);

			//signup view
			emailEditText = ((EditText)signupLayout.findViewById(R.id.email));
			// Rebinding means text typed in the sign-in form is not carried over; the validators
			// read only what the sign-up fields hold.
			pwdEditText = ((EditText)signupLayout.findViewById(R.id.password));
			verifyPwdEditText = ((EditText)signupLayout.findViewById(R.id.verifypwd));
			((EditText)signupLayout.findViewById(R.id.email)).setVisibility(View.VISIBLE);
			((EditText)signupLayout.findViewById(R.id.password)).setVisibility(View.VISIBLE);
			((EditText)signupLayout.findViewById(R.id.verifypwd)).setVisibility(View.VISIBLE);
			((TextView)signupLayout.findViewById(R.id.or_txtview)).setVisibility(View.VISIBLE);//or txt
			((Button)signupLayout.findViewById(R.id.btn_laterbtn)).setText("");//create acc later
			((Button)signupLayout.findViewById(R.id.btn_laterbtn)).setVisibility(View.GONE);//create later
			((Button)signupLayout.findViewById(R.id.btn_facebook)).setVisibility(View.VISIBLE);//fb btn
			((Button)signupLayout.findViewById(R.id.createaccount_btn)).setVisibility(View.VISIBLE);
			((Button)signupLayout.findViewById(R.id.login_btn)).setVisibility(View.GONE);//login btn
			((Button)signupLayout.findViewById(R.id.btn_laterbtn)).setVisibility(View.GONE);
		}


		// Runs after the fields are rebound and currentOption is set, since it picks the bar
		// buttons from that mode.
		animateViewIn();
	}

	/**
	 * Shows the bar buttons that fit the mode, fades in the chosen form and fades out the main
	 * mode buttons.
	 */
	private void animateViewIn(){
		
		//Fade in the sub layout view
		Animation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;  
		// One fade-in animation object is started on two views, so both fade in together over the
		// same duration.
		fadeIn.setDuration(fadeduration);				 

		if(currentOption == SIGNIN){
			// Sign-in shows Sign up now instead of Cancel and hides the skip button; sign-up does
			// the reverse.
			findViewById(R.id.loginview_cancel).setVisibility(View.GONE);
			findViewById(R.id.loginview_subbtnlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.loginview_sign_up_now).setVisibility(View.VISIBLE);
			findViewById(R.id.loginview_donebtn).setVisibility(View.GONE);
			findViewById(R.id.loginview_subbtnlayout).startAnimation(fadeIn);
			
			//fade in the signin view
			signinLayout.setVisibility(View.VISIBLE);
			signinLayout.startAnimation(fadeIn);
		}
		else{
			findViewById(R.id.loginview_cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.loginview_subbtnlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.loginview_sign_up_now).setVisibility(View.GONE);
			findViewById(R.id.loginview_donebtn).setVisibility(View.VISIBLE);
			findViewById(R.id.loginview_subbtnlayout).startAnimation(fadeIn);
			
			//fade in the signup view
			signupLayout.setVisibility(View.VISIBLE);
			signupLayout.startAnimation(fadeIn);
			
		}
		
		//Fade out main btns
		Animation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;  
		fadeOut.setDuration(fadeduration);	
		findViewById(R.id.loginview_mainbtnlayout).startAnimation(fadeOut);
		// Attached right after the start call, within the same UI-thread call and before any frame
		// runs, so the end callback still fires and removes the main buttons once they have faded;
		// without it they would return at full opacity when the animation ends.
		fadeOut.setAnimationListener(new Animation.AnimationListener(){
		    @Override public void onAnimationStart(Animation animation) {}
		    @Override public void onAnimationRepeat(Animation animation) {}
		    @Override public void onAnimationEnd(Animation animation) {
		    	findViewById(R.id.loginview_mainbtnlayout).setVisibility(View.GONE);
		    }
		});
	}
	
	
}
