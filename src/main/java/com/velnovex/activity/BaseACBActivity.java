/*
 * Base activity for screens that show a custom action bar view and, when hasSlidingDrawer is true,
 * a left navigation drawer holding a LeftMenuFragment. onCreate inflates the action bar view and
 * wires an ActionBarDrawerToggle that swaps the title between drawerTitle and actionBarTitle. If
 * any required permission is not granted, onCreate finishes the activity. Navigation goes through
 * a PageManager: a menu click builds the fragment for that position and pushes it, back presses
 * pop it, and activity results are forwarded to the fragment in fragment_content. The last
 * instance to finish onCreate is kept in a static field that baseActivity() returns.
 */
package com.velnovex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.models.RequestCode;
import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.fragment.AccountFragment;
import com.velnovex.fragment.BaseFragment;
import com.velnovex.fragment.ExperiencesFragment;
import com.velnovex.fragment.ExtensionFragment;
import com.velnovex.fragment.GroupsFragment;
import com.velnovex.fragment.LeftMenuFragment;
import com.velnovex.fragment.ScenesFragment;
import com.velnovex.fragment.SettingsFragment;
import com.velnovex.fragment.SetupFragment;
import com.velnovex.fragment.SupportFragment;
import com.velnovex.interfaces.ParseListener;
import com.velnovex.manager.PageManager;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class BaseACBActivity extends Activity implements OnClickListener, ParseListener {
    /**
     * Inflated in onCreate and null before then. setActionBarTitle, the drawer callbacks and
     * updateOptionBtn all look up their views inside it.
     */
    public View customNav;

    private ActionBarDrawerToggle drawerToggle;
    protected String drawerTitle;
    protected String actionBarTitle;
    private ActionBar actionBar;
    /**
     * The last position passed to onLeftMenuClicked. It is replayed when a LOGIN_USER result
     * arrives.
     */
    private int prevLeftMenuPosition;
    protected String LOG_TAG = "BaseACBActivity";
    protected VelnovexApp appObj;
    /**
     * Built during field initialization, before onCreate runs, with this activity and a buffer
     * size of 3.
     */
    protected PageManager pageManager = new PageManager(this, Constants.MAX_PAGE_BUFFER);
    /**
     * Null until the first onCreate completes. After that it holds the most recently created
     * instance, even one that onCreate then finished.
     */
    private static BaseACBActivity baseActivity;
    private DrawerLayout drawerLayout;
    private LeftMenuFragment leftMenuFrag;
    /**
     * Read only in onCreate, onPostCreate and onConfigurationChanged. drawerLayout, leftMenuFrag
     * and drawerToggle are assigned only when it is true, so every drawer method requires it to be
     * true.
     */
    protected boolean hasSlidingDrawer = true;
    /**
     * The page that the home button checks with canDrawerOpen. Only onLeftMenuClicked and
     * onBackPressed update it. While it is null, the home button may always open the drawer.
     */
    private BaseFragment frag = null;
    public boolean isACBHomeBackEnabled;

    /**
     * All five must be granted, or onCreate finishes the activity.
     */
    protected String[] mRequiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    public static BaseACBActivity baseActivity() {
        return baseActivity;
    }

    /**
     * Below ParseListeners won't be used in any activity, if you want to use
     * the override these methods and implement in the activity you want to use
     **/
    @Override
    public void onParseActionComplete(int parseAction, Object result) {
    }

    @Override
    public void onParseActionError(int parseAction, int error, String errorMsg) {
    }

    /**
     * Stores the title so that onDrawerClosed can put it back after the drawer has shown
     * drawerTitle. It requires customNav, so it can only be called after onCreate.
     */
    public void setActionBarTitle(String title) {
        actionBarTitle = title;
        TextView titleText = (TextView) customNav.findViewById(R.id.acb_title);
        titleText.setText(title);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before drawer_layout is looked up below.
        setContentView(R.layout.activity_main);

        ParseAnalytics.trackAppOpened(getIntent());

        appObj = (VelnovexApp) getApplication();

        drawerTitle = getString(R.string.app_name);

        // The theme must provide an action bar, because the result of getActionBar() is used
        // without a check.
        actionBar = getActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);

        // Replace action bar with custom view.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // Inflated with no parent. Its layout params come from lp through setCustomView instead.
        customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_body, null);
        actionBar.setCustomView(customNav, lp);
        actionBar.setDisplayShowCustomEnabled(true);
        ImageView opt = (ImageView) customNav.findViewById(R.id.acb_options_img);
        // A tap on the options image goes to onClick, which hands it to the most recent page.
        opt.setOnClickListener(this);

        if (hasSlidingDrawer) {
            // Left navigation drawer layout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                    GravityCompat.START);
            // Locked closed, so the drawer cannot be swiped open. It opens only through the home
            // button, openDrawer(true) or restoreSlidingMenu.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            leftMenuFrag = new LeftMenuFragment();
            FragmentManager fragmentManager = getFragmentManager();
            // commit() runs later, not at once, so leftMenuFrag may not be attached yet when
            // onCreate returns.
            fragmentManager.beginTransaction()
                    .replace(R.id.left_drawer, leftMenuFrag).commit();

            drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                    drawerLayout, /* DrawerLayout object */
                    R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
                    R.string.drawer_open, /* "open drawer" description */
                    R.string.drawer_close /* "close drawer" description */
            ) {
                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                    TextView titleText = (TextView) customNav.findViewById(R.id.acb_title);
                    titleText.setText(actionBarTitle);
                    // Rebuilds the options menu so it matches the drawer's new state.
                    invalidateOptionsMenu();
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView) {
                    TextView titleText = (TextView) customNav.findViewById(R.id.acb_title);
                    titleText.setText(drawerTitle);
                    invalidateOptionsMenu();
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
        } else {
            actionBar.setIcon(R.drawable.transparentbg);
        }

        baseActivity = this;

        // Finishing inside onCreate makes the system go straight to onDestroy, skipping onStart
        // and onResume.
        if(getMissingPermissions().length > 0) {
            finish();
        }
    }

    @SuppressLint("InlinedApi")
    protected String[] getMissingPermissions() {
        // Returns the permissions that are not granted, in the order of mRequiredPermissions, or
        // an empty array when all are granted. For example, if only RECORD_AUDIO is denied, it
        // returns a one-element array.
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

    /* Invoked on start */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the app object always points at the activity most recently
        // brought to the foreground.
        VelnovexApp.setMainActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // When isACBHomeBackEnabled is set, home acts as back. Otherwise the drawer
                // toggles only if it is already open, no page has been chosen, or the current page
                // allows it. Any other home press is ignored but still reported as handled. Before
                // the drawer opens, the menu is refreshed.
                if (isACBHomeBackEnabled) {
                    this.onBackPressed();
                } else if ((drawerLayout.isDrawerOpen(Gravity.LEFT))
                        || frag == null || frag.canDrawerOpen()) {

                    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        leftMenuFrag.updateMenu();
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Refreshes the menu contents before opening, the same way the home button does.
     */
    public void openDrawer(boolean state) {
        if (state) {
            leftMenuFrag.updateMenu();
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != pageManager)
            pageManager.onResume();
    }

    @Override
    public void onBackPressed() {
        // PageManager returns true when it handles the press. frag is then reset to the page now
        // on top, so the home button checks the right page. When it returns false, the default
        // back behaviour runs.
        if (pageManager.onBackPressed()) {
            frag = pageManager.getMostRecent();
        } else {
            // Go out of the app
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (hasSlidingDrawer) {
            // Sync the toggle.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass changes in configuration to the drawer toggle
        if (hasSlidingDrawer) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void setTagToPreviousState(Object tag) {
        pageManager.setTagToPreviousState(tag);
    }

    /**
     * These navigation helpers do not update frag, so a page shown through them is not what the
     * home button checks.
     */
    public void showNextScreen(BaseFragment bFrag) {
        pageManager.pushScreen(bFrag);
    }

    public void popScreen() {
        pageManager.popImmediate();
    }

    public void showAsRootScreen(BaseFragment bFrag) {
        pageManager.pushAsRootScreen(bFrag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acb_options_img:
                // Requires a page on the PageManager stack. Only the options image's id reaches
                // this case.
                pageManager.getMostRecent().onACBOptionClicked(v.getId());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on to whatever fragment fills fragment_content, which is cast to
        // BaseFragment. A null lookup is skipped.
        BaseFragment activeFrag = ((BaseFragment) getFragmentManager().findFragmentById(R.id.fragment_content));

        if(activeFrag != null) {
            activeFrag.onActivityResult(requestCode, resultCode, data);
        }

        // Runs whatever the resultCode is. It re-creates the previous menu screen. For example, if
        // Account (5) was last, a new AccountFragment is pushed.
        if (requestCode == RequestCode.LOGIN_USER) {
            onLeftMenuClicked(prevLeftMenuPosition);
        }

    }

    public void restoreSlidingMenu() {
        leftMenuFrag.updateMenu();
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public boolean isSlidingMenuOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    public Object getTagFromPreviousState() {
        return pageManager.getTagFromPreviousState();
    }

    /**
     * Every case hides the options button. Because the button is INVISIBLE, the drawable argument
     * is never applied. A position that matches no case leaves frag as it was, so a previously
     * chosen page is pushed again. With position 0 and frag null, nothing is pushed. In every
     * case, the position is still recorded and the drawer closes.
     */
    public void onLeftMenuClicked(int position) {
        // Create a new fragment and specify the
        // Fragment to show based on position
        switch (position) {
            case Constants.LEFTMENU_GROUPS:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new GroupsFragment();
                break;
            case Constants.LEFTMENU_EXPERIENCES:
                updateOptionBtn(View.INVISIBLE, R.drawable.plus_icon);
                frag = new ExperiencesFragment();
                break;
            case Constants.LEFTMENU_SCENES:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new ScenesFragment();
                break;
            case Constants.LEFTMENU_ADD_VELNOVEX:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new SetupFragment();
                break;
            case Constants.LEFTMENU_ACCOUNT:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new AccountFragment();
                break;
            case Constants.LEFTMENU_SUPPORT:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new SupportFragment();
                break;
            case Constants.LEFTMENU_SETTINGS:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new SettingsFragment();
                break;
            case Constants.LEFTMENU_EXTENSIONS:
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                frag = new ExtensionFragment();
                break;
        }

        if (frag != null) {
            showNextScreen(frag);
        }
        prevLeftMenuPosition = position;
        // Close the drawer
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * The image is replaced only when the button is made VISIBLE. INVISIBLE or GONE keeps the old
     * drawable.
     */
    public void updateOptionBtn(int visiblity, int imgID) {
        ImageView opt = (ImageView) customNav.findViewById(R.id.acb_options_img);
        opt.setVisibility(visiblity);
        if (visiblity == View.VISIBLE) {
            opt.setImageDrawable(getResources().getDrawable(imgID));
        }
    }
}
