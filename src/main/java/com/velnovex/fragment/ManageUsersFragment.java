/*
 * Lists the users invited to the current user's configuration and lets them be renamed or deleted.
 * On each resume the action bar gets a back arrow, a Users title and a refresh button, and after a
 * short delay reloadConfigs fetches the invites through AccountManager into ManageUsersAdapter. A
 * long press switches the list into edit mode, where the adapter reports name changes and
 * deletions back through the ConfigInviteListListener methods. Back leaves edit mode before it
 * leaves the screen, and each deletion reloads the list and records a realtime config update time.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.ConfigsAdapter;
import com.velnovex.adapter.ManageUsersAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.AccountManager;
import com.velnovex.manager.ConfigManager;
import com.velnovex.models.ConfigInvite;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class ManageUsersFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ConfigsAdapter.ConfigInviteListListener {

	private ListView listView;
	private ManageUsersAdapter adapter;

	private boolean dirty = false;

	private boolean editing;
	public boolean isEditing() {return editing;}
	/**
	 * Keeps the fragment flag, the adapter and the action bar title in step. It uses adapter, so
	 * it is only valid after onCreateView.
	 */
	public void setEditing(boolean value) {
		editing = value;
		adapter.setEditing(value);
		adapter.notifyDataSetChanged();
		if (value) {
			BaseACBActivity.baseActivity().setActionBarTitle("Edit Users");
		} else {
			BaseACBActivity.baseActivity().setActionBarTitle("Users");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_manage_users, container, false);

		listView = (ListView) mView.findViewById(R.id.users_listview);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// The adapter gets the list view and this fragment as its listener, so edits made inside
		// rows come back to onNameChanged and onInviteDelete.
		adapter  = new ManageUsersAdapter(getFragmentContext());
		adapter.setListView(listView);
		adapter.setConfigInviteListListener(this);
		listView.setAdapter(adapter);

		return mView;
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
        ((TextView) ((BaseACBActivity) getActivity()).customNav.findViewById(R.id.acb_title)).setText("Users");
        updateOptionBtn(View.VISIBLE, R.drawable.icon_refresh);

        // reload only after the short animation time has passed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	reloadConfigs();
            }
        }, getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
	}

	@Override
	public void onACBOptionClicked(int id) {
		super.onACBOptionClicked(id);
        // Only the options image, shown as the refresh button in onResume, triggers a reload.
        switch (id) {
			case R.id.acb_options_img:
				reloadConfigs();
				break;
		}
	}

	public void updateOptionBtn(int visibility, int resource) {
		ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
		optionBtn.setVisibility(visibility);
		// The drawable is replaced only when the button is shown; hiding it keeps the old image.
		if (visibility == View.VISIBLE)
			optionBtn.setImageDrawable(getResources().getDrawable(resource));
	}

	private void reloadConfigs() {
		// The progress dialog shares its id with the dismiss call in the callback, which closes it
		// whatever the outcome.
		VelnovexDialog.showProgressDialog(R.id.Dialog_Account_Message, "Loading Users", "please wait...");
		AccountManager.sharedManager().loadMyConfigUsers(new AccountManager.ConfigInvitesCallback() {
			@Override
			public void completed(boolean success, ArrayList<ConfigInvite> invites) {
				VelnovexDialog.dismissDialog(R.id.Dialog_Account_Message);
				// On success the new invites replace the list and edit mode is left. On failure an
				// alert is shown, and when it closes onBackPressed runs, which leaves edit mode if
				// it is on and otherwise defers to BaseFragment.
				if (success) {
					adapter.setDataProvider(invites);
					adapter.setEditing(false);
					adapter.notifyDataSetChanged();
					setEditing(false);
				} else {
					VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message,
							"Error",
							"Failed to load users",
							"Ok", false, new VelnovexDialog.DialogResultCallback() {
								@Override
								public void dialogFinishedWithResult(int result) {
									onBackPressed();
								}
							});
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, android.view.View view,
			int position, long id) {


	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, android.view.View view,
			int position, long id) {

		// Returning true consumes the long press, so no item click follows; further long presses
		// while editing change nothing.
		if (!isEditing()) {
			setEditing(true);
		}

		return true;
	}

	@Override
	public boolean onBackPressed() {
		boolean consumed = false;

		// adapter is null before onCreateView; edit mode cannot be on then, so the base handling
		// runs.
		if (adapter != null && isEditing()) {
			setEditing(false);
			consumed = true;
		} else {
			consumed = super.onBackPressed();
		}

		return consumed;
	}

	@Override
	public void onNameChanged(int index, String nickName) {
		// index points into the adapter's current invite list. The nickname is saved in the
		// background with no callback, so a failed save is not reported.
		ConfigInvite invite = adapter.getDataProvider().get(index);
		invite.setUserNickName(nickName);
		invite.saveInBackground();
	}

	@Override
	public void onInviteDelete(int index) {
		VelnovexDialog.showProgressDialog(R.id.Dialog_Account_Message, "Deleting User", "please wait...");
		ConfigInvite invite = adapter.getDataProvider().get(index);
		// The callback reloads the list whether or not error is null. It then stamps the realtime
		// config update time with now and the current user's object id.
		invite.deleteInBackground(new DeleteCallback() {
			@Override
			public void done(ParseException error) {
				reloadConfigs();
				ConfigManager.sharedManager().setRealtimeConfigUpdatedAt(new DateTime(), ParseUser.getCurrentUser().getObjectId());
			}
		});
	}

}
