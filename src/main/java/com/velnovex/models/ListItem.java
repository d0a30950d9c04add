/*
 * The base of every list row. Subclasses give the row's id, title and on state, while selection
 * and expansion are kept here in memory.
 */
package com.velnovex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the reorderable lists (groups and their lights, scenes, experiences), with its
 * selection and expansion state.
 */
public abstract class ListItem {
    private boolean selected;
    private boolean expanded;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public abstract long getListId();

    public abstract String getListTitle();

    public abstract void setListTitle(String title);

    public abstract boolean isListItemOn();

    /**
     * The rows shown under this one; none unless a subclass has children.
     */
    public List<? extends ListItem> getListChildren() {
        // A new empty list on each call, so adding to it changes nothing.
        return new ArrayList<ListItem>();
    }
}
