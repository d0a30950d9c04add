/*
 * Shows the settings screen as an expandable list and maps taps on its groups and children to
 * actions by position. onResume builds the groups, and they are built again whenever ParseManager
 * reports a finished or failed action. onCreateView inflates the layout, wires the click handlers,
 * registers the fragment as the ParseManager listener and shows the app version; onDestroyView
 * removes that listener. The group positions tested in onGroupClick follow the order in which
 * reloadMenuItems adds titles, so the two must change together. A login result in onActivityResult
 * marks the first run as done and opens a left-menu entry chosen by velnovexCount.
 */
package com.velnovex.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovex.models.RequestCode;
import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.activity.FirmwareUpdateActivity;
import com.velnovex.adapter.SettingsAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.ParseListener;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.ParseManager;
import com.velnovex.manager.ReachabilityManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.TutorialManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, ParseListener {
    private ExpandableListView expListView;
    private SettingsAdapter adapter;

    /**
     * Group titles in display order, and each title's child titles. Both are rebuilt on every
     * reloadMenuItems call. Because the map is keyed by title, two groups with the same title
     * would share one entry.
     */
    private Map<String, List<String>> menuItemChildren;
    private List<String> menuItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_settings, container, false);
		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_settings));

		expListView = (ExpandableListView) mView.findViewById(R.id.settings_menu_listview);
		expListView.setOnGroupClickListener(this);
		expListView.setOnChildClickListener(this);

		// A blank header and a blank footer, each its own view. They are added here, before
		// setAdapter runs in onResume, because the list expects headers and footers to be in place
		// before an adapter is attached.
		expListView.addFooterView(new View(mView.getContext()));
		expListView.addHeaderView(new View(mView.getContext()));

		// Paired with setListener(null) in onDestroyView, so ParseManager callbacks go to this
		// fragment only while its view exists.
		ParseManager.sharedManager().setListener(this);

		String versionName;
		// If the package lookup fails, versionCode stays 0 and versionName becomes "?.?", so QA
		// mode then shows "Version ?.? (0)".
		int versionCode = 0;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?.?";
		}

		if (Constants.SHOW_QA_MODE_EXTRA) {
			((TextView) mView.findViewById(R.id.version)).setText("Version " + versionName + " (" + String.valueOf(versionCode) + ")");
		} else {
			((TextView) mView.findViewById(R.id.version)).setText("Version " + versionName);
		}

		return mView;
	}

    /**
     * Builds both lists again from resources and attaches a new adapter, so the backend label
     * follows the current "ProdBackend" preference. Index i of menuItems goes with index i of
     * iconID. The two QA entries get no icon, so in QA mode iconID has four entries while
     * menuItems has six.
     */
    private void reloadMenuItems() {

        menuItems = new ArrayList<>();
        List<Integer> iconID = new ArrayList<>();
        menuItems.add(getResources().getString(R.string.settings_menu_store));
        menuItems.add(getResources().getString(R.string.settings_menu_share));
        menuItems.add(getResources().getString(R.string.settings_menu_update_firmware));
        menuItems.add(getResources().getString(R.string.settings_menu_reset_tutorials));

        iconID.add(R.drawable.icon_store);
        iconID.add(R.drawable.icon_share);
        iconID.add(R.drawable.icon_update);
        iconID.add(R.drawable.icon_reset);

        // The QA entries land at group positions 4 and 5, which onGroupClick uses to delete the
        // config and to switch the backend.
        if (Constants.SHOW_QA_MODE_EXTRA) {
            menuItems.add("QA ONLY: Delete Account");

            // The label names the backend the stored flag currently selects. Tapping that group
            // offers to switch.
            if (SharedPrefManager.sharedManager().getSharedDataBoolean("ProdBackend")) {
                menuItems.add("QA ONLY: Prod Backend");
            }
            else {
                menuItems.add("QA ONLY: Dev Backend");
            }
        }

        menuItemChildren = new LinkedHashMap<>();

        // Only the Share group gets children: email, Facebook and Twitter at child positions 0 to
        // 2. Every other group maps to an empty list, so it has nothing to expand.
        for (String menuItem : menuItems) {
            List<String> childList = new ArrayList<>();
            if (menuItem.equals(getResources().getString(R.string.settings_menu_share))) {
                childList = new ArrayList<>();
                childList.add(getResources().getString(R.string.settings_menu_share_email));
                childList.add(getResources().getString(R.string.settings_menu_share_facebook));
                childList.add(getResources().getString(R.string.settings_menu_share_twitter));
            }
            menuItemChildren.put(menuItem, childList);
        }

        adapter = new SettingsAdapter(mView.getContext(), menuItems, menuItemChildren, iconID);
        expListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Building the menu on each resume picks up a ProdBackend flag that changed while the
        // fragment was paused.
        reloadMenuItems();
    }

    @Override
    public void onDestroyView() {
        ParseManager.sharedManager().setListener(null);
        super.onDestroyView();
    }

    /**
     * Handles taps on views tagged with their left-menu position, so the tag must be a non-null
     * Integer or unboxing fails. Taps are ignored while the sliding menu is closed.
     */
    @Override
    public void onClick(final View v) {
        // only respond to clicks if the menu is open
        if (((BaseACBActivity) getActivity()).isSlidingMenuOpen()) {
            int position = (Integer) v.getTag();
            ((BaseACBActivity) getActivity()).onLeftMenuClicked(position);
        }
    }

    /**
     * Both outcomes rebuild the menu, so the backend label is refreshed whether the action
     * succeeded or failed.
     */
    @Override
    public void onParseActionComplete(int parseAction, Object data) {

        reloadMenuItems();

    }

    @Override
    public void onParseActionError(int parseAction, int parseErrorCode, String parseErrorMessage) {

        reloadMenuItems();

    }

    /**
     * Returning true consumes the tap. Returning false lets the list apply its default expand or
     * collapse. Share (position 1) returns false so its children open. The no-network paths also
     * return false, which does nothing visible on a group without children.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

        if (groupPosition == 0) {

            if (!ReachabilityManager.checkReachabilityWithAlert(getActivity())) {
                return false;
            }

            // Opens the order page in whichever app handles ACTION_VIEW for this http URI.
            Uri uri = Uri.parse("http://www.velnovex.co/order");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } else
        if (groupPosition == 1) {
            return false;
        } else
        if (groupPosition == 2) {

            Intent myIntent = new Intent(getFragmentContext(), FirmwareUpdateActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(myIntent);
        } else
        if (groupPosition == 3) {
            TutorialManager.resetTutorials();
            VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Tutorials Reset", "");
        } else
        if (groupPosition == 4) {
            ConfigManager.sharedManager().deleteConfig();
        } else
        if (groupPosition == 5) {
            // A dialog tag of 0 leaves the backend unchanged; any other tag calls toggleBackend.
            VelnovexDialog.showChoiceDialog(R.id.Dialog_Account_Message, "Warning", "This will switch you to another backend and then restart the app. Would you like to continue?", "Continue", "Cancel",
                    new VelnovexDialog.DialogResultCallback() {

                        @Override
                        public void dialogFinishedWithResult(int tag) {
                            if (tag == 0) {
                                return;
                            }

                            ParseManager.sharedManager().toggleBackend();
                        }
                    });
        }

        return true;
    }

    /**
     * Every child tap first checks reachability, and checkReachabilityWithAlert shows an alert
     * when there is no network. The method returns false in every branch, so the list's default
     * child handling still runs.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

        if (groupPosition == 1 && childPosition == 0) {
            if (!ReachabilityManager.checkReachabilityWithAlert(getActivity())) {
                return false;
            }
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_email_text) + " http://www.velnovex.co!");
			// A chooser with a null title lets the user pick any app that accepts text/plain
			// ACTION_SEND.
			Intent mailer = Intent.createChooser(emailIntent, null);
			startActivity(mailer);
        } else
        if (groupPosition == 1 && childPosition == 1) {
            if (!ReachabilityManager.checkReachabilityWithAlert(getActivity())) {
                return false;
            }
            Toast.makeText(getFragmentContext(), "Add Facebook Support", Toast.LENGTH_LONG).show();
        } else
        if (groupPosition == 1 && childPosition == 2) {
            if (!ReachabilityManager.checkReachabilityWithAlert(getActivity())) {
                return false;
            }
            Toast.makeText(getFragmentContext(), "Add Twitter Support", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the LOGIN_USER request code is handled. Any other code is passed to the superclass
        // only.
        if (requestCode == RequestCode.LOGIN_USER) {
            SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
            // A velnovexCount above 0 opens the LEFTMENU_GROUPS entry; a count of 0 opens
            // LEFTMENU_ADD_VELNOVEX.
            if (VelnovexMasterManager.sharedManager().velnovexCount() > 0) {
                ((BaseACBActivity) getActivity()).onLeftMenuClicked(Constants.LEFTMENU_GROUPS);
            }
            else {
                ((BaseACBActivity) getActivity()).onLeftMenuClicked(Constants.LEFTMENU_ADD_VELNOVEX);
            }
        }
    }
}
