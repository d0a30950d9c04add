/*
 * Shows the account screen as an expandable menu whose groups depend on whether a Parse user
 * session is valid, and sends taps to profile-photo upload, configuration and user-management
 * screens, invites, logout, login and an optional Amazon authorization. reloadMenuItems rebuilds
 * the group titles, child map and icon list and installs a fresh adapter. It runs on resume, after
 * every ParseManager callback, after a profile image save and after Amazon state changes. The
 * positions tested in onGroupClick and onChildClick are fixed indexes into the order
 * reloadMenuItems adds items, so the two must change together.
 */
package com.velnovex.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.velnovex.models.RequestCode;
import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.activity.LoginActivity;
import com.velnovex.activity.MainActivity;
import com.velnovex.adapter.AccountAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.ParseListener;
import com.velnovex.manager.AccountManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.ParseManager;
import com.velnovex.manager.ReachabilityManager;
import com.velnovex.manager.SharedPrefManager;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, ParseListener, AuthorizationListener {
	private ExpandableListView expListView;
	private AccountAdapter adapter;
	private ConfigsFragment configsFragment;
	private ManageUsersFragment manageUsersFragment;
	private List<String> menuItems;
	private Map<String, List<String>> menuItemChildren;
	/**
	 * Set by openImageIntent before the chooser launches and read later by its result handler,
	 * which decodes the camera photo from this file.
	 */
	private Uri outputFileUri;
	
	// Amazon Stuff
	private AmazonAuthorizationManager mAuthManager;
	/**
	 * Gates every Amazon path: the token check in onCreateView, the extra sixth menu group and the
	 * handling of group 5.
	 */
	private static boolean AMAZON_LOGIN_SDK = false;
	/**
	 * Static, so the Amazon login state outlives a single fragment instance. It is set true after
	 * a token or profile success and set false on logout through group 5.
	 */
	private static boolean isAmazonLogin = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_account, container , false);
		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_account));
		
		expListView = (ExpandableListView)mView.findViewById(R.id.account_menu_listview);
		
		expListView.setOnGroupClickListener(this);
		expListView.setOnChildClickListener(this);
		// A blank view added at both ends of the list, giving it empty header and footer rows.
		View v = new View(mView.getContext());
		expListView.addFooterView(v);
		expListView.addHeaderView(v);
		
		// Registers this fragment so every Parse action result, success or error, reaches
		// onParseActionComplete or onParseActionError and rebuilds the menu.
		ParseManager.sharedManager().setListener(this);

		if(AMAZON_LOGIN_SDK) {
			mAuthManager = new AmazonAuthorizationManager(mView.getContext(), Bundle.EMPTY);
			// Asks for an existing token with the same scopes that authorize requests. Success is
			// posted to the UI thread because reloadMenuItems replaces the list adapter.
			mAuthManager.getToken(new String[] {"profile", "postal_code"}, new APIListener() {

				@Override
				public void onSuccess(Bundle bundle) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							isAmazonLogin = true;
							reloadMenuItems();
						}
					});
				}

				@Override
				public void onError(AuthError authError) {
					Log.d("AMAZON", "onError = " + authError);
				}
			});			
		}
		
		return mView;
	}
	
	/**
	 * Builds menuItems and iconID as parallel lists, one icon per group at the same index. The
	 * adapter pairs them by position, so every added title needs a matching icon.
	 */
	private void reloadMenuItems() {
		menuItems = new ArrayList<String>();
		List<Integer> iconID = new ArrayList<Integer>();
		if(ParseManager.sharedManager().isUserSessionValid()) {
			String name = ParseUser.getCurrentUser().getString("name"); 
			// Display name falls back in order: the user's "name" field, then the email if the
			// name is null or empty, then "User". For example, a name of "" with an email set
			// shows the email.
			if(name==null || name.length()<1){
				name = ParseUser.getCurrentUser().getEmail();
			}			
			if(name==null){
				name = "User";
			}
			
			menuItems.add(name);
			menuItems.add(getResources().getString(R.string.account_menu_configuration));
			menuItems.add(getResources().getString(R.string.account_menu_manager_users));
			menuItems.add(getResources().getString(R.string.account_menu_invite_users));
			menuItems.add(getResources().getString(R.string.account_menu_logout));
			
			iconID.add(R.drawable.default_profile_pic);
			iconID.add(R.drawable.icon_current_config);
			iconID.add(R.drawable.icon_users);
			iconID.add(R.drawable.icon_invite);
			iconID.add(R.drawable.logout_icon);
			
			if(AMAZON_LOGIN_SDK) {
				if(isAmazonLogin) {
					menuItems.add(getResources().getString(R.string.account_menu_amazon_logout));
				} else {
					menuItems.add(getResources().getString(R.string.account_menu_amazon_login));
				}
				
				iconID.add(R.drawable.amazon_login);						
			}
			
			// LinkedHashMap keeps group order. Titles are the keys, so two groups with the same
			// title would share one entry.
			menuItemChildren = new LinkedHashMap<String, List<String>>();
			
			for (String menuItem : menuItems) {
				List<String> childList = new ArrayList<String>();
				// Only the invite group gets children, email first and Facebook second, which is
				// the order onChildClick expects at childPosition 0 and 1.
				if(menuItem != null && menuItem.equals(getResources().getString(R.string.account_menu_invite_users)) ){
					childList = new ArrayList<String>();
					childList.add(getResources().getString(R.string.account_menu_invite_email));
					childList.add(getResources().getString(R.string.account_menu_invite_facebook));
				}
				menuItemChildren.put(menuItem, childList);				
			}
			
		}else{
			// Signed out, the menu has a single sign-up group. menuItemChildren is not rebuilt
			// here, so the adapter gets whatever map an earlier signed-in build left, or null if
			// there was none.
			menuItems.add(getResources().getString(R.string.account_menu_singup));
			iconID.add(R.drawable.icon_login);
		}
		adapter = new AccountAdapter(mView.getContext(), menuItems, menuItemChildren, iconID);
		expListView.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		// Resets the action bar to the drawer indicator and rebuilds the menu, so a login or
		// logout done on another screen shows on return.
		super.onResume();
		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_account));
		((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		((BaseACBActivity) getActivity()).isACBHomeBackEnabled = false;
		updateOptionBtn(View.INVISIBLE,0);
		reloadMenuItems();
	}
	
	/**
	 * The resource is read only when making the button visible, so callers hiding it pass 0.
	 */
	public void updateOptionBtn(int visibility,int resource){
        ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
        optionBtn.setVisibility(visibility);
        if(visibility==View.VISIBLE){
        	optionBtn.setImageDrawable(getResources().getDrawable(resource));
        }
	}

	/**
	 * Applies the same action bar state as onResume, without setting the title or reloading the
	 * menu.
	 */
	private void updateNavBar() {
		updateOptionBtn(View.INVISIBLE, 0);
		((BaseACBActivity) getActivity()).isACBHomeBackEnabled = false;
		((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
	}
	
	@Override
	public boolean shouldAnimate() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Acts only while the sliding menu is open. The view's tag must hold an Integer menu
		// position, or the cast fails.
		if (((BaseACBActivity) getActivity()).isSlidingMenuOpen()) {
			int position = (Integer) v.getTag();
			((BaseACBActivity) getActivity()).onLeftMenuClicked(position);
		}
	}

	@Override
	public void onParseActionComplete(int parseAction, Object data) {
		// Success and error both rebuild the menu, since either outcome may have changed the
		// session state that decides which groups exist.
		reloadMenuItems();		
	}

	@Override
	public void onParseActionError(int parseAction, int parseErrorCode, String parseErrorMessage) {
		reloadMenuItems();		
	}
	
	/**
	 * Targets a file named img_ plus the current time in milliseconds, so each capture gets a new
	 * path.
	 */
	private void openImageIntent() {

	    // Determine Uri of camera image to save.
	    final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "amfb" + File.separator);
	    // mkdir creates only this last directory level and leaves an existing directory as it is.
	    root.mkdir();
	    final String fname = "img_"+ System.currentTimeMillis() + ".jpg";
	    final File sdImageMainDirectory = new File(root, fname);
	    outputFileUri = Uri.fromFile(sdImageMainDirectory);

	    // Camera.
	    final List<Intent> cameraIntents = new ArrayList<Intent>();
	    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    final PackageManager packageManager = getActivity().getPackageManager();
	    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	    // Creates one explicit capture intent per camera activity. Each carries EXTRA_OUTPUT
	    // pointing at outputFileUri, so the photo is written to that file.
	    for(ResolveInfo res : listCam) {
	        final String packageName = res.activityInfo.packageName;
	        final Intent intent = new Intent(captureIntent);
	        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	        intent.setPackage(packageName);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	        cameraIntents.add(intent);
	    }

	    // Filesystem.
	    final Intent galleryIntent = new Intent();
	    galleryIntent.setType("image/");
	    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	    // Chooser of filesystem options.
	    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

	      // The result is routed through MainActivity's handler under REQUEST_CODE_CAMERA_PICTURE,
	      // which the handler checks before doing anything.
	      MainActivity.sharedActivity().startActivityWithResultHandler(chooserIntent, new MainActivity.ActivityResultHandler() {
	          @Override
	          public void handleResult(int requestCode, int resultCode, Intent data) {

	              if (requestCode == Constants.REQUEST_CODE_CAMERA_PICTURE && resultCode == Activity.RESULT_OK) {

	            	  final boolean isCamera;
	            	  // A null result intent is treated as a camera capture, and an intent without
	            	  // an action as a gallery pick. Otherwise the action decides.
	            	  if (data == null) {
	            		  isCamera = true;
	            	  } else {
	            		  final String action = data.getAction();
	            		  if (action == null) {
	            			  isCamera = false;
	            		  } else {
	            			  isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
	            		  }
	            	  }

	            	  if (isCamera) {
	            		  final Uri selectedImageUri = outputFileUri;

	            		  BitmapFactory.Options options = new BitmapFactory.Options();
	            		  // A sample size of 8 decodes at 1/8 of the width and height, for example
	            		  // 4000x3000 becomes 500x375, which is 1/64 of the pixels.
	            		  options.inSampleSize = 8;

	            		  final Bitmap bitmap = BitmapFactory.decodeFile(selectedImageUri.getPath(), options);

	            		  setUserImage(bitmap);

	            	  } else {
	            		  Uri selectedImageUri = null; // .. extract the Uri from Data
	            		  if (data == null) {
	            			  selectedImageUri = null;
	            		  } else {
	            			  selectedImageUri = data.getData();
	            		  }

	            		  BitmapFactory.Options options = new BitmapFactory.Options();
	            		  options.inSampleSize = 8;

						  // A gallery result without a URI ends the handler without changing the
						  // image.
						  if (selectedImageUri == null) {
							  return;
						  }
						  InputStream is;
						  try {
							  is = getActivity().getContentResolver().openInputStream(selectedImageUri);
							  Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
							  setUserImage(bitmap);

						  } catch (FileNotFoundException e) {
							  // A URI that cannot be opened is only logged, and the profile image
							  // stays as it was.
							  e.printStackTrace();
						  }
	            	  }



	              }
	          }
	      }, Constants.REQUEST_CODE_CAMERA_PICTURE);
	}
	
	/**
	 * Takes a decoded bitmap, or null when decoding failed, which is ignored. It uploads the
	 * bitmap as a Parse file and then points the user's profile_pic at it.
	 */
	private void setUserImage(Bitmap bitmap) {		
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final byte[] byteArray = stream.toByteArray();
		final VelnovexDialog dialog = VelnovexDialog.showProgressDialog(R.id.Dialog_Account_Message, "Uploading Image", "please wait...");
		final ParseFile file = new ParseFile(byteArray);

		file.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// Runs whether or not the file save reported an exception, so the dialog always
				// closes and profile_pic is set either way.
				dialog.dismissDialog();
				ParseUser.getCurrentUser().put("profile_pic", file);
				ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						// Rebuilds the menu 1000 ms after the user save completes, on the main
						// thread.
						VelnovexApp.runOnMainThread(new Runnable() {
							@Override
							public void run(){
								reloadMenuItems();
							}
						},1000);
					}
				});
			}
		}, new ProgressCallback() {
			@Override
			public void done(Integer progress) {
				// Progress arrives as 0 to 100 and is shown against a maximum of 100 with a
				// percent label.
				dialog.setProgress(progress, 100, progress+"%");
			}
		});
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
		if(groupPosition==0){
			if(ParseManager.sharedManager().isUserSessionValid()) {
				openImageIntent();
			} else {
				startLogin();
			}
		} else if(groupPosition==1){
			showConfigs();
		} else if(groupPosition==2){
			showManageUsers();
		} else if(groupPosition==3){
			// Let the list expand the invite options
			return false;
		} else if(groupPosition==4){
			// With no network an alert is shown and false is returned before any logout starts.
			if(!ReachabilityManager.checkReachabilityWithAlert(getActivity())) return false;
			if(ParseManager.sharedManager().isUserSessionValid()){
				startLogout();
			}
		} else if(groupPosition==5) {
			if(AMAZON_LOGIN_SDK) {
				if(isAmazonLogin) {
					// Local Amazon state is cleared at once, before clearing the stored
					// authorization, whose outcome is ignored.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							isAmazonLogin = false;
							reloadMenuItems();
						}
					});

					AccountManager.sharedManager().clearAmazonUserID();

					mAuthManager.clearAuthorizationState(new APIListener() {

						@Override
						public void onSuccess(Bundle results) {

						}

						@Override
						public void onError(AuthError authError) {

						}
					});

				} else {
					// Passes this fragment as listener, so the result arrives in onSuccess,
					// onError or onCancel below.
					mAuthManager.authorize(new String[]{"profile", "postal_code"}, Bundle.EMPTY, this);
				}
			}
		}
		return true;
	}
	
	private void startLogin() {
		// Started for a result, so the return from LoginActivity lands in onActivityResult.
		Intent intent = new Intent(getFragmentContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivityForResult(intent, RequestCode.LOGIN_USER);
	}
	
	private void startLogout() {
		// logout_message is a format string filled with the current username.
		String description = String.format(getResources().getString(R.string.logout_message), ParseManager.sharedManager().getUsername()) ;
		VelnovexDialog.showChoiceDialog(R.id.Dialog_Account_Message, getResources().getString(R.string.logout_title), 
				description, 
				getResources().getString(R.string.label_yes), 
				getResources().getString(R.string.label_no),
				new VelnovexDialog.DialogResultCallback() {
					@Override
					public void dialogFinishedWithResult(int result) {
						// A result of 1 means the user chose yes. After a sign-out without an
						// error the login screen opens again; on an error nothing else happens.
						if(result==1){
							ParseManager.sharedManager().signOut(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if(e==null){
										startLogin();
									}
								}
							});
						}
					}
				});
	}

	private void showConfigs() {
		// A new fragment is created on every tap, replacing the one kept in the field.
		configsFragment = new ConfigsFragment();
		((BaseACBActivity) getActivity()).showNextScreen(configsFragment);
	}
	
	private void showManageUsers(){
		manageUsersFragment = new ManageUsersFragment();
		((BaseACBActivity) getActivity()).showNextScreen(manageUsersFragment);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		// Only the two children of group 3 act. Returning false leaves the click to the list's
		// default handling.
		if(groupPosition==3 && childPosition==0){
			//Send User an invite to email
			AccountManager.sharedManager().sendInviteEmail();
		}else if(groupPosition==3 && childPosition==1){
			//Send User an invite to from facebook
			AccountManager.sharedManager().sendInviteFacebook();
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from login, cancelled or not, marks the first run done and moves to left menu
		// item 1 if any velnovex is known, otherwise to item 4.
		if(requestCode==1001){
			SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
			if(VelnovexMasterManager.sharedManager().velnovexCount()>0){
				((BaseACBActivity) getActivity()).onLeftMenuClicked(Constants.LEFTMENU_GROUPS);
			}else{
				((BaseACBActivity) getActivity()).onLeftMenuClicked(Constants.LEFTMENU_ADD_VELNOVEX);
			}
		}
	}

	@Override
	public void onSuccess(Bundle response) {
		mAuthManager.getProfile(new APIListener() {

			@Override
			public void onSuccess(Bundle response) {
				Bundle profileBundle = response.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
				final String userID   = profileBundle.getString(AuthzConstants.PROFILE_KEY.USER_ID.val);
				Log.d("AMAZON", "user iD = " + userID);

				AccountManager.sharedManager().saveAmazonUserID(userID, new AccountManager.ConfigAllowedCallback() {

					@Override
					public void completion(boolean success) {
						// The login flag and menu change only when the server accepts the ID. On
						// failure an alert is shown and the state stays logged out.
						if(success) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									isAmazonLogin = true;
									reloadMenuItems();
								}
							});

						} else {
							VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Echo Integration", "Server Access Failed.");
						}
					}
				});
			}

			@Override
			public void onError(AuthError authError) {
				Log.d("AMAZON", "onError = " + authError);
				VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Echo Integration", "Authentication Failed.");
			}
		});					
	}

	@Override
	public void onError(AuthError authError) {
		Log.d("AMAZON", "onError = " + authError);
		VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Echo Integration", "Authentication Failed.");
	}

	@Override
	public void onCancel(Bundle cause) {

	}	
}
