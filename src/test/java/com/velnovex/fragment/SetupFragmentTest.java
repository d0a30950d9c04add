/*
 * Drives the setup screen, where new lights in range wait as icons and are paired by dragging them
 * onto a group row. Because DragEvent can't be built through public API, drag() creates it by
 * reflection, and the events are passed straight to the fragment's onDrag. The first test drops
 * one light on the new-group row, names the group, then leaves through Home and confirms. The
 * second test checks that with six lights waiting only five get icons, and a freed slot is filled
 * after one light is paired.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.manager.GroupManager;
import com.velnovex.models.Group;
import com.velnovex.sdk.StandInLight;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class SetupFragmentTest extends StartedWithALight {

    /** The system's drag event: its factory is hidden, so it is found by name. */
    private static DragEvent drag(int action, float y) throws Exception {
        // Several obtain overloads exist, and the one with the most parameters is chosen, so every
        // field the test needs can be filled.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) {
                obtain = m;
            }
        }
        Class<?>[] types = obtain.getParameterTypes();
        Object[] args = new Object[types.length];
        int floats = 0;
        // Fills arguments by position and type: the first is the action, the second float is y and
        // every other float is 0, ints are 0, booleans are true, and any object parameter stays
        // null.
        for (int i = 0; i < types.length; i++) {
            if (i == 0) {
                args[i] = action;
            } else if (types[i] == float.class) {
                // floats++ == 1 is true only for the second float parameter, which is taken to be
                // y; the first float, x, stays 0.
                args[i] = floats++ == 1 ? y : 0f;
            } else if (types[i] == int.class) {
                args[i] = 0;
            } else if (types[i] == boolean.class) {
                args[i] = true;
            }
        }
        // The factory is hidden, so access has to be forced before invoke can call it.
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, args);
    }

    @Test
    public void newLightsAreTintedOneDraggedOntoNewGroupIsPairedAndNamedAndHomeOffersLaterForTheOther() throws Exception {
        StandInLight fresh = new StandInLight("C0:FF:EE:00:00:02");
        StandInLight other = new StandInLight("C0:FF:EE:00:00:03");
        // Both lights must be in range before the setup screen opens so that both show up as
        // waiting icons.
        StandInLight.bringIntoRange(fresh);
        StandInLight.bringIntoRange(other);
        activity.onLeftMenuClicked(4);
        idle();
        idle();

        LinearLayout waiting = (LinearLayout) activity.findViewById(R.id.setup_ilumilayout);
        assertEquals(2, waiting.getChildCount());
        // Each waiting light is given its own colour, so this shows fresh and other were tinted
        // differently.
        assertArrayEquals(new int[]{0, 0, 255, 0, 255}, fresh.color);
        assertArrayEquals(new int[]{0, 255, 0, 0, 255}, other.color);

        View icon = waiting.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A press on the icon starts the drag from it, and the fragment's listener then gets the
        // events below.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.setup_holder);
        SetupFragment setup = (SetupFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
        View newGroup = rows.getChildAt(0);
        // y is the vertical middle of the first row, the new-group row, so the drop falls inside
        // it.
        float y = newGroup.getTop() + newGroup.getHeight() / 2f;
        // The events go in the order the platform sends them, from start through drop to end,
        // because the fragment pairs the light on drop.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            setup.onDrag(rows, drag(action, y));
        }
        idle();
        assertTrue(fresh.isCommissioned());

        EditText name = (EditText) rows.getChildAt(0).findViewById(R.id.setup_addtxt);
        name.setText("Desk");
        // Pressing Enter commits the name, which creates the group holding the light that was just
        // paired.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        Group desk = GroupManager.sharedManager().getGroups().get(0);
        assertEquals("Desk", desk.getName());
        assertEquals(1, desk.getiLumiArray().size());
        // Naming the group gives the paired light a different colour from the one it had while
        // waiting.
        assertArrayEquals(new int[]{0, 0, 0, 255, 255}, fresh.color);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        // Confirms leaving setup while other is still unpaired; that light is then disconnected
        // and the Groups screen is shown.
        answer(true);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof GroupsFragment);
        assertFalse(other.isConnected());
    }

    @Test
    public void withSixNewLightsWaitingTheSixthGetsAnIconOnceOneIsPaired() throws Exception {
        StandInLight[] lights = new StandInLight[6];
        for (int i = 0; i < lights.length; i++) {
            // The addresses end in 10 through 15, so each light is distinct.
            StandInLight.bringIntoRange(lights[i] = new StandInLight("C0:FF:EE:00:00:1" + i));
        }
        activity.onLeftMenuClicked(4);
        idle();
        TextView more = (TextView) activity.findViewById(R.id.setup_moreilumis);
        // The counter shows how many waiting lights have no icon; a value of 1 means five icons
        // for six lights.
        idleUntil(() -> more.getText().toString().equals("1"));
        LinearLayout waiting = (LinearLayout) activity.findViewById(R.id.setup_ilumilayout);
        assertEquals(5, waiting.getChildCount());

        long now = SystemClock.uptimeMillis();
        waiting.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.setup_holder);
        SetupFragment setup = (SetupFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
        float y = rows.getChildAt(0).getTop() + rows.getChildAt(0).getHeight() / 2f;
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            setup.onDrag(rows, drag(action, y));
        }
        idle();
        assertEquals(1, Arrays.stream(lights).filter(StandInLight::isCommissioned).count());
        // Still five after one light is paired, so the sixth light took the slot that was freed.
        assertEquals(5, waiting.getChildCount());
    }
}
