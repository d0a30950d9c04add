/*
 * Checks that a repeat-day bit mask shown in RepeatDaysAdapter ticks exactly its own days, with
 * Sunday as row 0. It also checks that the default mask ticks all seven.
 */
package com.velnovex.models;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.adapter.RepeatDaysAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaysOfWeekTest {

    /**
     * Builds the adapter for a mask and inflates each row without a parent. A row counts as
     * checked when its done_icon is VISIBLE.
     */
    private static boolean[] checkedRows(int mask) {
        RepeatDaysAdapter adapter = new RepeatDaysAdapter(RuntimeEnvironment.getApplication(),
                LayoutInflater.from(RuntimeEnvironment.getApplication()), mask);
        boolean[] checked = new boolean[adapter.getCount()];
        for (int i = 0; i < checked.length; i++) {
            View row = adapter.getView(i, null, null);
            checked[i] = row.findViewById(R.id.done_icon).getVisibility() == View.VISIBLE;
        }
        return checked;
    }

    @Test
    public void repeatMaskChecksItsDaysSundayFirst() {
        // Monday and Friday are expected at rows 1 and 5, because the rows run from Sunday.
        int weekdays = DaysOfWeek.DaysOfWeek_Monday.getValue() | DaysOfWeek.DaysOfWeek_Friday.getValue();

        boolean[] checked = checkedRows(weekdays);

        assertEquals(7, checked.length);
        for (int i = 0; i < 7; i++) {
            assertEquals("row " + i, i == 1 || i == 5, checked[i]);
        }
        assertEquals("Sunday", DaysOfWeek.values()[0].getName());
        // alarms repeat every day unless told otherwise
        assertEquals(127, Constants.DAYS_OF_WEEK_DEFAULT);
        // 127 has all seven low bits set, so every row must be ticked.
        for (boolean day : checkedRows(Constants.DAYS_OF_WEEK_DEFAULT)) {
            assertEquals(true, day);
        }
    }
}
