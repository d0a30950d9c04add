/*
 * Shows Scene rows with the row_scene layout through ReorderExpandableListViewAdapter, passing the
 * data and the drag flag through, and turns off expanding and selecting.
 */
package com.velnovex.adapter;

import android.app.FragmentManager;
import android.content.Context;

import com.velnovex.R;
import com.velnovex.models.Scene;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

public class ScenesAdapter extends ReorderExpandableListViewAdapter<Scene, Scene, ReorderExpandableListViewAdapter.ViewHolder> {
    public ScenesAdapter(Context context, FragmentManager fragmentManager, ArrayList<Scene> dataProvider, boolean dragging, ReorderExpandableListView parent) {
        super(context, fragmentManager, dataProvider, dragging, R.layout.row_scene, parent);
        setExpandable(false);
        setSelectable(false);
    }


}
