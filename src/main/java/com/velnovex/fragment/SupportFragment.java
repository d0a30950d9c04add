/*
 * Builds the support menu's seven labels and their child lists and hands them to SupportAdapter.
 * Clicks are handled by position: most groups open a web page through openPage, while contact us
 * expands into email, dial and support-site children.
 */
package com.velnovex.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.SupportAdapter;
import com.velnovex.manager.ReachabilityManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Support screen (left menu 6) shown as an expandable list. Group positions follow the order built
 * in reloadMenuItems: 0 getting started, 1 FAQ, 2 troubleshooting, 3 contact us (children: 0 email,
 * 1 call, 2 support site), 4 rate the app and send feedback, 5 legal, 6 website.
 */
public class SupportFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {
    private ExpandableListView expListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_support, container, false);
        // Each time the view is created, the activity's action bar title is set to the support
        // label.
        BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_support));

        expListView = (ExpandableListView) mView.findViewById(R.id.support_menu_listview);
        expListView.setOnGroupClickListener(this);
        expListView.setOnChildClickListener(this);

        // Runs after expListView is assigned and its listeners are set, because it sets the
        // adapter on that view.
        reloadMenuItems();

        return mView;
    }

    /**
     * The order of the adds fixes the group positions that onGroupClick and onChildClick switch
     * on, so reordering here means reordering those cases too.
     */
    private void reloadMenuItems() {
        List<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.support_menu_getting_started));
        menuItems.add(getString(R.string.support_menu_faq));
        menuItems.add(getString(R.string.support_menu_troubleshooting));
        menuItems.add(getString(R.string.support_menu_contact));
        menuItems.add(getString(R.string.support_menu_rate));
        menuItems.add(getString(R.string.support_menu_legal));
        menuItems.add(getString(R.string.support_menu_website));

        // Only contact us has children. Keys are the labels, as in SettingsFragment.
        Map<String, List<String>> menuItemChildren = new LinkedHashMap<>();
        for (String menuItem : menuItems) {
            List<String> childList = new ArrayList<>();
            // The contact group is found by comparing its translated label, not by its position.
            if (menuItem.equals(getString(R.string.support_menu_contact))) {
                // The labels are formatted with the address and the formatted number, while the
                // click handlers use SUPPORT_EMAIL and the unformatted SUPPORT_PHONE_NUMBER.
                childList.add(getString(R.string.support_menu_email, Constants.SUPPORT_EMAIL));
                childList.add(getString(R.string.support_menu_call, Constants.SUPPORT_PHONE_NUMBER_FORMATTED));
                childList.add(getString(R.string.support_menu_site));
            }
            menuItemChildren.put(menuItem, childList);
        }

        expListView.setAdapter(new SupportAdapter(mView.getContext(), menuItems, menuItemChildren));
    }

    /**
     * Opens a support page in the browser, after the same network check SettingsFragment makes.
     */
    private void openPage(String url) {
        // Nothing opens when the reachability check returns false.
        if (ReachabilityManager.checkReachabilityWithAlert(getActivity())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Contact us (3) returns false so its children open; every other row consumes the click.
        switch (groupPosition) {
            case 0:
                openPage(Constants.URL_GETTIG_STARTED);
                break;
            case 1:
                openPage(Constants.URL_FAQ);
                break;
            case 2:
                openPage(Constants.URL_TROUBLESHOOTING);
                break;
            case 3:
                // Returning false lets ExpandableListView do its default and expand or collapse
                // contact us.
                return false;
            case 4:
                startActivity(new Intent(getFragmentContext(), HelpFragment.class));
                break;
            case 5:
                openPage(Constants.URL_LEGAL);
                break;
            case 6:
                openPage(Constants.URL_HOME);
                break;
            default:
                break;
        }
        // Returning true for every other position, unknown ones included, stops the list from
        // toggling them.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        if (groupPosition == 3 && childPosition == 0) {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.SUPPORT_EMAIL));
            startActivity(Intent.createChooser(emailIntent, null));
        } else if (groupPosition == 3 && childPosition == 1) {
            // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Constants.SUPPORT_PHONE_NUMBER)));
        } else if (groupPosition == 3 && childPosition == 2) {
            openPage(Constants.URL_SUPPORT);
        }
        // Every child click is reported as handled, including positions that none of the branches
        // match.
        return true;
    }
}
