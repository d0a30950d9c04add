/*
 * Keeps a list of fragments in push order, top last, and shows the top one by replacing whatever
 * fills R.id.fragment_content, sliding in from the right when going forward and from the left when
 * going back. The list only records history for popping; the FragmentManager holds just the one
 * fragment being shown. A single tag slot lets one screen leave a value for the next screen to
 * read.
 */
package com.velnovex.manager;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.velnovex.R;
import com.velnovex.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * The stack of screens an activity shows in R.id.fragment_content. At most bufferSize screens are
 * kept; the oldest is dropped when a new one is pushed past that.
 */
public class PageManager {

    private final Activity activity;
    private final int bufferSize;
    private final ArrayList<BaseFragment> stack = new ArrayList<>();
    private Object tagToPreviousState;

    public PageManager(Activity activity, int bufferSize) {
        this.activity = activity;
        this.bufferSize = bufferSize;
    }

    public void pushScreen(BaseFragment fragment) {
        stack.add(fragment);
        if (stack.size() > bufferSize) {
            // With bufferSize 3 and A, B, C kept, pushing D makes four, so A is dropped and back
            // can return at most to B.
            stack.remove(0);
        }
        show(fragment, true);
    }

    public void pushAsRootScreen(BaseFragment fragment) {
        // Clearing first means back from the root makes onBackPressed return false, so the
        // activity handles it.
        stack.clear();
        stack.add(fragment);
        show(fragment, false);
    }

    /**
     * Pops the top screen. The transaction runs on the next pass of the main loop, so the popped
     * fragment keeps its activity until its caller returns.
     */
    public void popImmediate() {
        if (stack.size() > 1) {
            BaseFragment popped = stack.remove(stack.size() - 1);
            // The animation follows the popped screen's shouldAnimate, not that of the screen
            // coming back.
            show(stack.get(stack.size() - 1), false, popped.shouldAnimate());
        }
    }

    public boolean onBackPressed() {
        BaseFragment top = getMostRecent();
        // The top screen gets the first chance to consume back before any pop.
        if (top != null && top.onBackPressed()) {
            return true;
        }
        if (stack.size() > 1) {
            popImmediate();
            return true;
        }
        return false;
    }

    public BaseFragment getMostRecent() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void onResume() {
        activity.getFragmentManager().executePendingTransactions();
    }

    public void setTagToPreviousState(Object tag) {
        tagToPreviousState = tag;
    }

    public Object getTagFromPreviousState() {
        return tagToPreviousState;
    }

    private void show(BaseFragment fragment, boolean forward) {
        show(fragment, forward, fragment.shouldAnimate());
    }

    private void show(BaseFragment fragment, boolean forward, boolean animate) {
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        if (animate) {
            if (forward) {
                transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
            } else {
                transaction.setCustomAnimations(R.animator.slide_in_from_left, R.animator.slide_out_to_right);
            }
        }
        transaction.replace(R.id.fragment_content, fragment);
        // Allowing state loss lets a screen change go through even after the activity saved its
        // state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }
}
