/*
 * Base for expandable lists whose groups are string labels and whose children are looked up in a
 * map by the group's label. The counts and items that ExpandableListView asks for come from those
 * two collections. Ids are plain positions and are not stable; subclasses add only the group and
 * child views, using the inflater set here.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Custom Adapter to handle the boilerplate for two-level lists of strings: group labels, and for
 * each label the list of its child labels. Subclasses supply the group and child views.
 *
 */
public abstract class VelnovexBaseExpandableListAdapter extends BaseExpandableListAdapter {

    protected Context mContext;
    /**
     * The inflater.
     */
    protected LayoutInflater inflater;

    /**
     * The group labels.
     */
    protected List<String> groups;

    /**
     * The child labels of each group, keyed by the group label.
     */
    protected Map<String, List<String>> children;

    /**
     * Instantiates a new velnoVex base expandable list adapter.
     *
     * @param context the context
     * @param groups the group labels
     * @param children the child labels keyed by group label
     */
    public VelnovexBaseExpandableListAdapter(Context context, List<String> groups, Map<String, List<String>> children) {
        this.mContext = context;
        this.groups = groups;
        this.children = children;

        // With a null context no inflater is made, and inflater stays null.
        if (context != null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Gets the context.
     *
     * @return the context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * A group with no entry in the children map (or no map at all) has no children.
     */
    private List<String> childrenOf(int groupPosition) {
        if (children == null)
            return null;
        // The lookup is by label, so two groups with equal labels share one child list.
        return children.get(groups.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // A null group list counts as empty instead of throwing.
        return (groups != null) ? groups.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> childList = childrenOf(groupPosition);
        return (childList != null) ? childList.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Meant for positions below getChildrenCount of the same group.
        return childrenOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so they are unique only within their group;
        // hasStableIds returning false tells the list not to rely on them across changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
