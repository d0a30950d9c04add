/*
 * Shows the user's network configurations in a list and lets the user rename, delete or switch to
 * one of them. Each resume sets up the action bar and then, after a short delay, calls
 * reloadConfigs. That method fetches invites through AccountManager, appends an entry for the
 * user's own configuration and hands the list to the adapter. Editing mode is held both here and
 * in the adapter: a long press turns it on, while back or a successful reload turns it off.
 * Switching networks shows a progress dialog, which is dismissed only when ConfigManager sends a
 * local broadcast.
 */
package com.velnovex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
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
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.AccountManager;
import com.velnovex.manager.ConfigManager;
import com.velnovex.models.ConfigInvite;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;

public class ConfigsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ConfigsAdapter.ConfigInviteListListener {

    private ListView listView;
    private ConfigsAdapter adapter;
    /**
     * Mirrors the adapter's editing flag; setEditing keeps the flag, the adapter and the action
     * bar title in step.
     */
    private boolean editing;

    public boolean isEditing() {
        return editing;
    }

    /**
     * Dereferences adapter, so it must not run before onCreateView has created it.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        adapter.setEditing(editing);
        adapter.notifyDataSetChanged();
        if (editing) BaseACBActivity.baseActivity().setActionBarTitle("Edit Networks");
        else BaseACBActivity.baseActivity().setActionBarTitle("Networks");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_configs, container, false);
        this.listView = (ListView)mView.findViewById(R.id.configs_listview);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The adapter exists only after the view is built, which is why onBackPressed checks it
        // for null.
        adapter = new ConfigsAdapter(getFragmentContext());
        adapter.setListView(listView);
        adapter.setConfigInviteListListener(this);
        adapter.setEditing(false);
        listView.setAdapter(adapter);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        ((BaseACBActivity)getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity)getActivity()).isACBHomeBackEnabled = true;

        TextView v = (TextView)((BaseACBActivity)getActivity()).customNav.findViewById(R.id.acb_title);
        v.setText("Configurations");

        updateOptionBtn(View.VISIBLE, R.drawable.icon_refresh);

        // The load starts only after the platform's short animation time has passed, so the
        // progress dialog appears after the screen change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadConfigs();
            }
        }, getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    @Override
    public void onACBOptionClicked(int item) {
        super.onACBOptionClicked(item);

        // Only the refresh image triggers a reload; any other item is left to the base class.
        if(item == R.id.acb_options_img)
        {
            reloadConfigs();
        }
    }

    public void updateOptionBtn(int visibility, int drawableID)
    {
        ImageView optionBtn = (ImageView)((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img);
        optionBtn.setVisibility(visibility);
        // The drawable is replaced only when the button is shown, so hiding it keeps the previous
        // icon.
        if (visibility == View.VISIBLE)
            optionBtn.setImageDrawable( getResources().getDrawable(drawableID));
    }


    /**
     * Shows a progress dialog under the shared account-message id; the callback dismisses it
     * before handling either outcome.
     */
    private void reloadConfigs(){
        VelnovexDialog.showProgressDialog(R.id.Dialog_Account_Message, "Loading Networks", "please wait...");

        AccountManager.sharedManager().loadMyConfigs(new AccountManager.ConfigInvitesCallback() {
            @Override
            public void completed(boolean success, ArrayList<ConfigInvite> invites) {

                VelnovexDialog.dismissDialog(R.id.Dialog_Account_Message);
                if (success){
                    // Builds a local entry for the current user's own configuration from the
                    // user's velnoVexConfigClass field and appends it last; this entry is only
                    // placed in the list here, never saved.
                    ConfigInvite invite = new ConfigInvite();
                    invite.setConfigOwner(ParseUser.getCurrentUser());
                    invite.setConfigId(ParseUser.getCurrentUser().getString("velnoVexConfigClass"));
                    invite.setStatus(ConfigInvite.InviteStatus.STATUS_DEFAULT_OWNER);
                    invite.setOwnerNickName("My Network");
                    invites.add(invite);
                    adapter.setDataProvider(invites);
                    adapter.setEditing(false);
                    adapter.notifyDataSetChanged();
                    setEditing(false);
                }else{
                    // When the user dismisses the failure alert, onBackPressed runs, which leaves
                    // editing mode if it is on and otherwise goes back.
                    VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error", "Failed to load networks", "Ok", false, new VelnovexDialog.DialogResultCallback() {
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
    public void onNameChanged(int position, String name) {
        // The position indexes the adapter's data provider directly. The rename appears at once
        // and is saved in the background without waiting for a result.
        ConfigInvite invite = adapter.getDataProvider().get(position);
        invite.setOwnerNickName(name);
        adapter.notifyDataSetChanged();
        invite.saveInBackground();
    }

    @Override
    public void onInviteDelete(int position) {
        VelnovexDialog.showProgressDialog(R.id.Dialog_Account_Message, "Deleting Network", "please wait...");
        ConfigInvite invite = adapter.getDataProvider().get(position);
        // The list is reloaded whatever the delete outcome, and reloadConfigs dismisses this
        // progress dialog because it uses the same dialog id.
        invite.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                reloadConfigs();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final ConfigInvite invite = adapter.getDataProvider().get(position);

        // Entries without a config id are ignored, as is the configuration already current,
        // compared ignoring case.
        if (invite == null || invite.getConfigId() == null) return;
        if (invite.getConfigId().equalsIgnoreCase( ConfigManager.sharedManager().getCurrentConfigID())) return;

        // Only accepted invites and the user's own entry can be switched to; any other status gets
        // an error alert.
        if (invite.getStatus() != ConfigInvite.InviteStatus.STATUS_ACCEPTED &&
                invite.getStatus() != ConfigInvite.InviteStatus.STATUS_DEFAULT_OWNER){
            VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error", "You cannot switch to this network.");
            return;
        }

        VelnovexDialog.showChoiceDialog(R.id.Dialog_Account_Message, "Are you sure you want to switch to this network?", null, "Switch", "Cancel", new VelnovexDialog.DialogResultCallback() {
            @Override
            public void dialogFinishedWithResult(int result) {

                // A result of 0 ends the flow without switching.
                if (result == 0) return;

                ConfigManager.sharedManager().getCurrentConfigID();

                VelnovexDialog.showProgressDialog(R.id.Dialog_Account_Message, "Switching Network", "please wait...");


                //once the configuration is loaded from the cloud, close the progress dialog and refresh the list
                LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The receiver removes itself on the first matching broadcast, so each
                        // switch registers a fresh one-shot receiver.
                        if (intent.getAction().equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD")) {
                            VelnovexDialog.dismissDialog(R.id.Dialog_Account_Message);
                            LocalBroadcastManager.getInstance(getFragmentContext()).unregisterReceiver(this);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));

                // The receiver is registered before this call so that a broadcast sent during the
                // reload is not missed.
                ConfigManager.sharedManager().setCurrentConfigIDAndReload(invite.getConfigId() );
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (!isEditing()){
            setEditing(true);
        }

        // Returning true consumes the long press, so the ordinary click handler does not also fire
        // for it.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        boolean result;
        // Back first leaves editing mode and reports it as handled; only outside editing mode does
        // it reach the base class.
        if (adapter != null && isEditing()){
            setEditing(false);
            result = true;
        }else{
            result = super.onBackPressed();
        }

        return result;
    }
}
