/*
 * Copies the given scores, sorts the copy by score descending and keeps the first MAX_SCORES as
 * the adapter's data. Each row is bound through a ViewHolder kept in the view's tag, with the rank
 * taken from the row position.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * High score list of one Simon theme: each entry has a "name" (String) and a "score" (Integer).
 * Rows show rank, name and score, highest score first, at most MAX_SCORES of them. The given list
 * is copied, so the experience's own list keeps its order.
 */
public class ScoresAdapter extends VelnovexBaseAdapter<Map<String, Object>> {

    private static final int MAX_SCORES = 10;

    public ScoresAdapter(Context context, List<Map<String, Object>> scores) {
        super(context);

        ArrayList<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(scores);
        // Every entry needs an Integer under "score". b is compared against a so that higher
        // scores come first, e.g. 40, 75, 12 sorts to 75, 40, 12.
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Integer.compare((Integer) b.get("score"), (Integer) a.get("score"));
            }
        });
        // subList is a view of sorted, so it is copied into its own list. With fewer than ten
        // entries all of them are kept, and an empty list gives an empty adapter.
        setDataProvider(new ArrayList<Map<String, Object>>(sorted.subList(0, Math.min(MAX_SCORES, sorted.size()))));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;
        // A view is inflated only when no recycled row is offered; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_score, container, false);
            holder = new ViewHolder();
            holder.rank = (TextView) convertView.findViewById(R.id.score_rank);
            holder.name = (TextView) convertView.findViewById(R.id.score_name);
            holder.score = (TextView) convertView.findViewById(R.id.score_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> entry = mDataProvider.get(position);
        // The 1-based rank comes straight from the position, which holds because the data is
        // already in score order.
        holder.rank.setText(String.valueOf(position + 1));
        holder.name.setText((String) entry.get("name"));
        holder.score.setText(String.valueOf(entry.get("score")));
        return convertView;
    }

    static class ViewHolder {
        TextView rank;
        TextView name;
        TextView score;
    }
}
