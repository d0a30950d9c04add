/*
 * Shows a tutorial image as an overlay over a button and checks three things. The overlay is added
 * as an extra child of the button's root view. A touch at the centre of the button's on-screen
 * rectangle goes through to the button and removes the overlay. The same tutorial refuses to show
 * a second time until resetTutorials is called.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velnovex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialManagerTest {

    @Test
    public void anOverlayShowsOnceUntilResetAndATapInsideItsCutoutClicksTheView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout content = new FrameLayout(activity);
        Button button = new Button(activity);
        content.addView(button, 200, 100);
        activity.setContentView(content);
        // Running the main looper lets the layout pass give the button its 200x100 size. Without
        // it, getGlobalVisibleRect would have no area to aim at.
        ShadowLooper.idleMainLooper();
        final boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);
        ViewGroup root = (ViewGroup) button.getRootView();
        // The child count is taken before showing the tutorial, so the overlay is expected at
        // exactly this index. The same count shows later that the overlay has been removed again.
        int rootChildren = root.getChildCount();

        int tut = R.drawable.tut_groups_long_press_edit;
        // True means the overlay was shown. Calls 128 and 130 repeat this with the same drawable
        // id.
        assertTrue(TutorialManager.showTutorialInView(tut, button, TutorialManager.Anchor.CENTER, TutorialManager.Anchor.CENTER));
        View overlay = root.getChildAt(rootChildren);
        Rect cutout = new Rect();
        button.getGlobalVisibleRect(cutout);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at the centre of the button's rectangle, which is 100,50 from
        // the button's top-left corner for a 200x100 button.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cutout.centerX(), cutout.centerY(), 0));
        // One second of looper time lets any posted click or removal of the overlay run before the
        // assertions.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertTrue(clicked[0]);
        assertEquals(rootChildren, root.getChildCount());
        // The tutorial has already been shown once, so it is refused now.
        assertFalse(TutorialManager.showTutorialInView(tut, button, TutorialManager.Anchor.CENTER, TutorialManager.Anchor.CENTER));
        TutorialManager.resetTutorials();
        assertTrue(TutorialManager.showTutorialInView(tut, button, TutorialManager.Anchor.CENTER, TutorialManager.Anchor.CENTER));
    }
}
