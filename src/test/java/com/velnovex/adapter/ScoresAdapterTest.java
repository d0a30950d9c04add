/*
 * Checks that ScoresAdapter shows only the ten highest of twelve score entries, highest first,
 * binds rank, name and value into each row, and leaves the order of the caller's list as it was.
 */
package com.velnovex.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoresAdapterTest {

	@Test
	public void showsTheTenHighestScoresHighestFirst() {
		List<Map<String, Object>> scores = new ArrayList<Map<String, Object>>();
		// Scores 1 to 12 in shuffled order, so the order the test expects cannot match the input
		// by chance; each name is "P" plus its score, so a row's name shows which entry it holds.
		for (int score : new int[] { 5, 12, 1, 9, 3, 11, 7, 2, 10, 4, 8, 6 }) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("name", "P" + score);
			entry.put("score", score);
			scores.add(entry);
		}

		ScoresAdapter adapter = new ScoresAdapter(RuntimeEnvironment.getApplication(), scores);

		// Twelve entries are capped at ten rows.
		assertEquals(10, adapter.getCount());
		// A null convertView makes the adapter inflate a new row; the FrameLayout only serves as
		// its parent.
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		// The rank is shown from 1, not from the 0-based position.
		assertEquals("1", ((TextView) row.findViewById(R.id.score_rank)).getText().toString());
		assertEquals("P12", ((TextView) row.findViewById(R.id.score_name)).getText().toString());
		assertEquals("12", ((TextView) row.findViewById(R.id.score_value)).getText().toString());
		// The top ten, highest first, are 12 down to 3, so the last position, 9, holds 12 - 9 = 3.
		assertEquals(3, ((Map) adapter.getItem(9)).get("score"));
		// The experience's own list is left as it was.
		assertEquals(5, scores.get(0).get("score"));
	}
}
