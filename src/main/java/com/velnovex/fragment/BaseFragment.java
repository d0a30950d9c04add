/*
 * Default hooks for screens: Back is left to PageManager, the drawer may open, nothing slides, and
 * clicks and action-bar options do nothing until a subclass overrides them.
 */
package com.velnovex.fragment;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

/**
 * Base of every screen that PageManager shows in fragment_content.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    protected View mView;
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected String LOG_TAG = getClass().getSimpleName();

    public Context getFragmentContext() {
        return getActivity();
    }

    /**
     * @return true when the screen handled Back itself; false lets PageManager pop it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onACBOptionClicked(int viewId) {
    }

    public boolean canDrawerOpen() {
        return true;
    }

    /**
     * @return true to slide this screen in and out.
     */
    public boolean shouldAnimate() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
