/*
 * Adapts a list of group items, each holding a list of children, to a reorderable expandable list
 * view, and adds an edit mode with inline renaming, a swipe or tap to reveal a delete label on one
 * row, drag reordering, and animated expand and collapse of groups. Both row builders inflate a
 * row, fetch or build a holder cached in the row's tag, apply the edit-mode visibility, and bind
 * the item. While binding, the row's controls are tagged with the row's packed list position,
 * which the click, editor and focus handlers decode later to find the item. Edits, deletes, clicks
 * and drags are passed on to one ReorderExpandableListViewListener. setListView must run before
 * rows are bound, because the bind code uses listView directly. A single DeleteGestureListener is
 * shared by all rows and keeps the one row whose delete label is open.
 */
package com.velnovex.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.models.Velnovex;
import com.velnovex.models.ListItem;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.velnoVexDebugDelegate;
import com.velnovex.utils.Util;
import com.velnovex.views.AnimatedExpandableListView;
import com.velnovex.views.ReorderExpandableListView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * T is the group type, V the child type, and J the holder type. Holders are created from J's
 * class, which getTypeParameterClass reads from the generic superclass of the runtime class. So
 * this adapter has to be used through a subclass that extends it with concrete type arguments, and
 * J needs a public no-argument constructor.
 */
public class ReorderExpandableListViewAdapter<T extends ListItem, V extends ListItem, J extends ReorderExpandableListViewAdapter.ViewHolder>
		extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements ReorderExpandableListView.DragAndDropListener, velnoVexDebugDelegate {

	/**
	 * Static, so the time of the last accepted arrow tap is shared by every adapter instance in
	 * the process.
	 */
	private static long lastClickTimeStamp = 0;
	/**
	 * A tap at time t is accepted only if t - 800 > lastClickTimeStamp. For example, after an
	 * accepted tap at 10000 ms, a tap at 10700 is ignored and a tap at 10801 is accepted.
	 */
	private static long CLICK_INTERVAL_IN_MILLISECOND = 800;

	/**
	 * Collects every callback the adapter forwards: cell swipes, edit-mode changes, group and
	 * child clicks, drag events, and the delete and rename requests below.
	 */
	public interface ReorderExpandableListViewListener<T extends ListItem, V extends ListItem> extends
			ReorderExpandableListView.OnCellSwipeListener, OnEditingChangedListener, ExpandableListView.OnGroupClickListener,
			ExpandableListView.OnChildClickListener, ReorderExpandableListView.DragAndDropListener {

		/**
		 * Called when the user taps the revealed delete label of a group row. The adapter does not
		 * remove the group itself.
		 */
		void onGroupDelete(T group);

		void onChildDelete(V child);

		/**
		 * Called only when the edited text differs from the current title. The adapter does not
		 * write newName into the item; the row shows whatever getListTitle returns on the next
		 * bind.
		 */
		void onGroupNameEdited(T group, String newName);

		void onChildNameEdited(V child, String newName);

	}

	public interface OnEditingChangedListener {
		/**
		 * setEditing calls this only when the stored mode actually changes.
		 */
		void onEditingChanged(boolean editing);
	}

	/** The context. */
	protected Context mContext;
	/** The inflater. */
	protected LayoutInflater inflater;
	/** The list listener. */
	private ReorderExpandableListViewListener<T, V> listViewListener;

	/**
	 * Stored and exposed through its getter and setter; no method of this class reads it
	 * otherwise.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Groups in display order. The constructor and setter keep the caller's list reference, so
	 * changes made to that list outside the adapter appear after the next notifyDataSetChanged.
	 */
	private ArrayList<T> dataProvider;

	/** The delete gesture listener. */
	private DeleteGestureListener deleteGestureListener = new DeleteGestureListener();
	/**
	 * Used directly by the bind, animation and gesture code, so it must be set before any row is
	 * built.
	 */
	public ReorderExpandableListView listView;
	/** The cell layout id. */
	private int cellLayoutId = 0;
	/**
	 * Set back to -1 by ArrowButtonAnimListener when a downward arrow rotation finishes.
	 */
	public int animDownIndex = -1;
	public int animUpIndex = -1;
	/**
	 * Stays false unless editable is true; setEditing enforces this.
	 */
	private boolean editing = false;
	private boolean editable = false;
	/**
	 * True between dragStarted and dragEnded. While it is true, getGroupView does not re-expand
	 * groups.
	 */
	private boolean dragging = false;
	private Map<T, AnimatedExpandableListView.GroupInfo> groupInfoMap = new HashMap<T, AnimatedExpandableListView.GroupInfo>();
	/**
	 * When true, tapping a group's arrow also reports a group click to the listener before the
	 * group toggles.
	 */
	private boolean selectOnExpand = true;
	HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();
	/**
	 * When false, group rows skip every arrow binding, and the holder's arrowBtn may be left null.
	 */
	private boolean expandable = true;
	/**
	 * When true, each bind shows or hides the selection highlight from the item's isSelected flag.
	 */
	private boolean selectable = false;

	/** The key listener for the editor action listener. */
	private TextView.OnEditorActionListener keyListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean handled = false;
			// Any other action returns false, so the EditText's default handling still runs.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Clearing focus also fires the focus listener installed by the bind methods, and
				// that listener saves the name too.
				view.clearFocus();
				saveNameForEditText((EditText) view);
				Util.showKeyboard(mContext, (EditText) view, false);
				handled = true;
			}
			return handled;
		}
	};

	public boolean isSelectOnExpand() {
		return selectOnExpand;
	}

	public void setSelectOnExpand(boolean selectOnExpand) {
		this.selectOnExpand = selectOnExpand;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public ReorderExpandableListView getListView() {
		return listView;
	}

	/**
	 * Installs the adapter's wrappers on the list. It is called again by setListViewListener,
	 * because the swipe listener is passed in by value at the moment of the call.
	 */
	public void setListView(ReorderExpandableListView listView) {
		this.listView = listView;
		// The built-in group indicator is removed; rows draw their own arrow button instead.
		this.listView.setGroupIndicator(null);
		this.listView.setIndicatorBounds(0, 0);
		// Drag events arrive at this adapter first, so it can track dragging and close an open
		// delete row before forwarding.
		this.listView.setDragDropListener(this);
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The enabled delegate is optional. If it marks a child disabled, the click is
				// consumed by returning true and the listener is not told about it.
				ReorderExpandableListView.EnabledDelegate del = ((ReorderExpandableListView) parent).getEnabledDelegate();
				if (del != null) {
					if (del.isChildEnabled(groupPosition, childPosition)) {
						return listViewListener.onChildClick(parent, v, groupPosition, childPosition, id);
					} else
						return true;
				} else {
					return listViewListener.onChildClick(parent, v, groupPosition, childPosition, id);
				}

			}
		});
		this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Works the same way as the child wrapper: a disabled group swallows the click.
				ReorderExpandableListView.EnabledDelegate del = ((ReorderExpandableListView) parent).getEnabledDelegate();
				if (del != null) {
					if (del.isGroupEnabled(groupPosition)) {
						return listViewListener.onGroupClick(parent, v, groupPosition, id);
					} else
						return true;
				} else {
					return listViewListener.onGroupClick(parent, v, groupPosition, id);
				}

			}
		});
		// Passes the listener that is current now; a listener set later reaches the list only by
		// calling this method again.
		this.listView.setCellSwipeListener(listViewListener);
		// A long press anywhere in the list toggles edit mode. setEditing keeps the mode off when
		// the adapter is not editable.
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				ReorderExpandableListViewAdapter.this.setEditing(!(ReorderExpandableListViewAdapter.this.isEditing()));
				return true;
			}
		});
		// Applies the stored mode to the newly attached list so that its editing flag and scroll
		// listener match.
		setEditing(this.editing);
	}

	public ReorderExpandableListViewListener<T, V> getListViewListener() {
		return listViewListener;
	}

	/**
	 * setListView dereferences listView, so a list must already be attached when this is called.
	 */
	public void setListViewListener(ReorderExpandableListViewListener<T, V> listViewListener) {
		this.listViewListener = listViewListener;
		setListView(listView);
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Does not leave an active edit mode; the new value takes effect on the next setEditing call.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public FragmentManager getFragmentManager() {
		return fragmentManager;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Updates the flag, mirrors it onto the list, installs or removes the gesture listeners,
	 * notifies the listener, and then rebinds every row.
	 */
	public void setEditing(boolean editing) {
		boolean oldEditing = this.editing;
		// If the adapter is not editable, a request to turn editing on becomes false. For example,
		// a long press on a non-editable list leaves the mode off and fires no change callback.
		if (!isEditable()) {
			editing = false;
		}
		this.editing = editing;

		if (listView != null) {
			listView.setEditing(editing);
		}
		if (!editing) {
			// Leaving edit mode closes any row whose delete label is open.
			if (deleteGestureListener != null && deleteGestureListener.deleteOpen) {
				deleteGestureListener.animateCloseDelete();
			}
			if (listView != null) {
				// Removes the list's touch and scroll listeners when leaving edit mode.
				listView.setOnTouchListener(null);
				listView.setOnScrollListener(null);
			}
		} else {
			if (listView != null) {
				// In edit mode, the scroll listener marks touch scrolling so that a half-swiped
				// row snaps open or closed instead of following the scroll.
				listView.setOnScrollListener(deleteGestureListener.makeScrollListener());
			}
		}
		if (listViewListener != null) {
			if (oldEditing != editing)
				listViewListener.onEditingChanged(editing);
		}

		// The rebind runs updateHolderEditingState on each visible row, which switches the name
		// label, edit field and handles.
		notifyDataSetChanged();
	}

	/**
	 * setListView runs before any listener has been set, so the click wrappers exist from the
	 * start but forward to nothing until setListViewListener is called.
	 */
	public ReorderExpandableListViewAdapter(Context context, FragmentManager fragmentManager, ArrayList<T> dataList, boolean editable,
											int cellLayout, ReorderExpandableListView lv) {
		super();
		this.mContext = context;
		this.fragmentManager = fragmentManager;
		this.dataProvider = dataList;
		this.editable = editable;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cellLayoutId = cellLayout;
		setListView(lv);

		// Registers this adapter with the shared SDK manager as its debug delegate; the delegate
		// method implemented here is updateDebugLabel.
		VelnovexSDK.sharedManager().setDebugDelegate(this);
	}

	/**
	 * Does not refresh the list; call notifyDataSetChanged afterwards.
	 */
	public void setDataProvider(ArrayList<T> dataProvider) {
		this.dataProvider = dataProvider;
	}

	public ArrayList<T> getDataProvider() {
		return this.dataProvider;
	}

	/**
	 * Walks each group and then its children in order, and returns the first selected item. A
	 * selected group is found before its own children. Returns null when nothing is selected.
	 */
	public Object getSelectedItem() {
		for (T listItem : getDataProvider()) {
			if (listItem.isSelected())
				return listItem;
			for (ListItem listItem2 : listItem.getListChildren()) {
				if (listItem2.isSelected()) {
					return listItem2;
				}
			}
		}
		return null;
	}

	/**
	 * Decodes a packed position into a group or child. A packed value of any other type gives
	 * null.
	 */
	public Object getItem(long listPos) {
		int type = ExpandableListView.getPackedPositionType(listPos);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(listPos);
			return getGroup(groupPosition);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			int childPosition = ExpandableListView.getPackedPositionChild(listPos);
			int groupPosition = ExpandableListView.getPackedPositionGroup(listPos);
			return getChild(groupPosition, childPosition);
		}
		return null;
	}

	/**
	 * Takes a flat list position, which includes group rows and the visible children of expanded
	 * groups, and converts it to a packed position through the list before decoding.
	 */
	public Object getItem(int pos) {
		long listPos = listView.getExpandableListPosition(pos);
		int type = ExpandableListView.getPackedPositionType(listPos);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(listPos);
			return getGroup(groupPosition);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			int childPosition = ExpandableListView.getPackedPositionChild(listPos);
			int groupPosition = ExpandableListView.getPackedPositionGroup(listPos);
			return getChild(groupPosition, childPosition);
		}
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object o = null;
		if (getGroup(groupPosition) != null) {
			T group = (T) getGroup(groupPosition);
			if (group.getListChildren().size() > childPosition - 1) {
				try {
					o = group.getListChildren().get(childPosition);
				} catch (IndexOutOfBoundsException ex) {

				}
			}
		}
		return o;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long id = 0l;
		try {
			T group = dataProvider.get(groupPosition);
			id = group.getListChildren().get(childPosition).getListId();
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return id;
	}

	@Override
	public Object getGroup(int position) {
		Object o = null;
		if (dataProvider.size() > position - 1) {
			try {
				o = dataProvider.get(position);
			} catch (IndexOutOfBoundsException ex) {

			}
		}
		return o;
	}

	@Override
	public int getGroupCount() {
		return dataProvider.size();
	}

	@Override
	public long getGroupId(int position) {
		long groupId = 0l;
		try {
			T group = dataProvider.get(position);
			groupId = group.getListId();
		} catch (IndexOutOfBoundsException ex) {

		} catch (Throwable ex) {

		}
		return groupId;
	}

	/**
	 * Gets the position of the item in the data provider. The position of the item should be a packed position for the ExpandableListView.
	 *
	 * @param item
	 *            the item
	 *
	 * @return the position of an item as a packed position
	 */
	public long getPositionOfItem(Object item) {
		int groupIndex = 0;
		for (T group : dataProvider) {
			if (group.equals(item))
				return ExpandableListView.getPackedPositionForGroup(groupIndex);
			int childIndex = 0;
			for (ListItem velnovex : group.getListChildren()) {
				if (velnovex.equals(item))
					return ExpandableListView.getPackedPositionForChild(groupIndex, childIndex);
				childIndex++;
			}
			groupIndex++;
		}
		return ExpandableListView.PACKED_POSITION_TYPE_NULL;
	}

	/**
	 * Returns -1 for anything that is not a ListItem.
	 */
	public long getIdForItem(Object item) {
		if (item instanceof ListItem)
			return ((ListItem) item).getListId();
		return -1;
	}

	/**
	 * Gets the class of the view holder type parameter.
	 *
	 * @return the type parameter class
	 */
	public Class<J> getTypeParameterClass() {
		Type type = getClass().getGenericSuperclass();
		ParameterizedType paramType = (ParameterizedType) type;
		return (Class<J>) paramType.getActualTypeArguments()[2];
	}

	/**
	 * Builds a holder once per row view and caches it in the view's tag; a reused view returns its
	 * cached holder. Views missing from a layout leave their holder fields null.
	 */
	protected J getViewHolder(View convertView) {
		J holder = null;
		if (convertView.getTag() == null) {
			try {
				holder = getTypeParameterClass().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.headerText = (TextView) convertView.findViewById(R.id.text);
			// The arrow is looked up only if groups are expandable or the layout has an arrow
			// view.
			if (isExpandable() || convertView.findViewById(R.id.arrowBtn) != null) {
				holder.arrowBtn = (ImageView) convertView.findViewById(R.id.arrowBtn);
			}
			holder.selectionHighlightImage = (ImageView) convertView.findViewById(R.id.rowHighlightImageView);
			holder.divider = convertView.findViewById(R.id.divider);
			holder.headerEditText = (EditText) convertView.findViewById(R.id.edit_text);
			holder.deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
			holder.rightTextView = (TextView) convertView.findViewById(R.id.rightViewItem);
			holder.rightBGView = convertView.findViewById(R.id.rightViewBg);
			holder.leftTextView = (TextView) convertView.findViewById(R.id.leftViewItem);
			holder.leftBGView = convertView.findViewById(R.id.leftViewBg);
			holder.dragBtn = (ImageView) convertView.findViewById(R.id.drag_handle);
			holder.bottomLayout = convertView.findViewById(R.id.bottomlayout);
			holder.topLayout = convertView.findViewById(R.id.toplayout);
			holder.debugLabelText = (TextView) convertView.findViewById(R.id.debug_label);
			// getFields returns only public fields, including inherited ones, so a subclass's
			// annotated holder fields must be public to be filled.
			for (Field f : holder.getClass().getFields()) {
				if (f.isAnnotationPresent(CellChildView.class)) {
					CellChildView anno = f.getAnnotation(CellChildView.class);
					try {
						// If the view is not a type the field can hold, set throws; the exception
						// is caught and printed, and the field keeps its old value.
						f.set(holder, convertView.findViewById(anno.viewID()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			holder.debugAlarmLabelText = (TextView) convertView.findViewById(R.id.debug_label_alarm);
			convertView.setTag(holder);
		} else {
			holder = (J) convertView.getTag();
		}

		return holder;
	}

	/**
	 * Assumes the row layout has the edit field, drag handle, delete button, right label and
	 * header label. In edit mode the edit field covers the hidden title, and the right label shows
	 * the delete text.
	 */
	public void updateHolderEditingState(J holder) {
		if (this.isEditing()) {
			holder.headerEditText.setVisibility(View.VISIBLE);
			holder.dragBtn.setVisibility(View.VISIBLE);
			holder.deleteBtn.setVisibility(View.VISIBLE);
			holder.rightTextView.setText(R.string.label_delete);
			holder.headerText.setVisibility(View.INVISIBLE);
		} else {
			holder.headerEditText.setVisibility(View.INVISIBLE);
			holder.dragBtn.setVisibility((View.GONE));
			holder.deleteBtn.setVisibility(View.GONE);
			holder.rightTextView.setText(R.string.label_off);
			holder.headerText.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(cellLayoutId, parent, false);
		}
		J holder = getViewHolder(convertView);
		updateHolderEditingState(holder);
		updateGroupView(position, holder);
		// Set after binding. updateViewAtPosition, notifySelectionChanged and removeGroup find
		// visible rows by this id.
		holder.id = getGroupId(position);

		T group = (T) getGroup(position);
		// Restores expansion from the model when a group marked expanded is shown collapsed, for
		// example after a data reset. This is skipped during a drag.
		if (!dragging && group.isExpanded() && !listView.isGroupExpanded(position)) {
			listView.expandGroupWithAnimation(position);
		}
		return convertView;
	}

	/**
	 * Binds a group: title, tags holding the packed position, shared listeners, arrow, divider,
	 * highlight and the "on" background.
	 */
	public void updateGroupView(int position, J holder) {
		T data = (T) getGroup(position);
		holder.headerText.setText(data.getListTitle());

		// A focused field is left alone so that a rebind does not overwrite text the user is
		// typing.
		if (!holder.headerEditText.isFocused())
			holder.headerEditText.setText(data.getListTitle());
		// saveNameForEditText reads this packed position to find the group the text belongs to.
		holder.headerEditText.setTag(ExpandableListView.getPackedPositionForGroup(position));
		holder.headerEditText.setOnEditorActionListener(keyListener);
		holder.headerEditText.setOnClickListener(deleteGestureListener);
		holder.headerEditText.setOnFocusChangeListener(deleteGestureListener);

		if (isExpandable()) {
			// The arrow is tagged with the plain Integer group index, not a packed position;
			// arrowOnClickListener reads it that way.
			holder.arrowBtn.setTag(position);
			holder.arrowBtn.setOnClickListener(arrowOnClickListener);
			holder.arrowBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.arrow_solid_right));
		}

		holder.rightTextView.setTag(ExpandableListView.getPackedPositionForGroup(position));
		holder.rightTextView.setOnClickListener(deleteGestureListener);
		// DeleteGestureListener.onClick reads this tag, through the open row's holder, when the
		// delete label is confirmed.
		holder.deleteBtn.setTag(ExpandableListView.getPackedPositionForGroup(position));
		holder.deleteBtn.setOnClickListener(deleteGestureListener);
		holder.dragBtn.setTag(ExpandableListView.getPackedPositionForGroup(position));
		// Registers the drag handle with the list on each bind, so recycled rows keep working
		// handles.
		listView.addReorderHandle(holder.dragBtn);

		// The divider is hidden under an expanded group. The last-group check at the end of this
		// method can hide it again.
		holder.divider.setVisibility(data.isExpanded() ? View.INVISIBLE : View.VISIBLE);

		if (isSelectable()) {
			holder.selectionHighlightImage.setVisibility(data.isSelected() ? View.VISIBLE : View.INVISIBLE);
		}

		if(isExpandable()) {
			AnimatedExpandableListView.GroupInfo info = getGroupInfo(position);
			// The arrow's rotation is set from isExpanded only when the group's info allows it;
			// otherwise the current rotation is left as it is.
			if (info.shouldUpdateArrow()) {
				if (data.isExpanded()) {
					holder.arrowBtn.setRotation(90);
				} else {
					holder.arrowBtn.setRotation(0);
				}
			}
		}
		// The left background is moved off screen by the display width and pulled back by
		// on_state_width when the item is on. For example, with a width of 1080 and an offset of
		// 120, it sits at -960 when on and at -1080, fully off screen, when off.
		if (listView.isOnStateVisible()) {
			int swipeOnOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.on_state_width);
			Display display = VelnovexApp.getMainActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int translationX = -width;
			if (data.isListItemOn()) {
				translationX += swipeOnOffset;
				holder.leftBGView.setVisibility(View.VISIBLE);
			} else {
				holder.leftBGView.setVisibility(View.INVISIBLE);
			}
			holder.leftBGView.setTranslationX(translationX);
			holder.leftBGView.invalidate();
		}
		// The last group never shows a divider, whatever was decided above.
		if (position == dataProvider.size() - 1)
			holder.divider.setVisibility(View.INVISIBLE);

	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_group, parent, false);
		}
		J holder = getViewHolder(convertView);
		updateHolderEditingState(holder);
		updateChildView(groupPosition, childPosition, holder);
		holder.id = getChildId(groupPosition, childPosition);
		return convertView;
	}

	/**
	 * Applies the arrow's final rotation when an animation ends, because a view Animation changes
	 * only how the view is drawn, not its rotation property.
	 */
	private class ArrowButtonAnimListener implements Animation.AnimationListener {
		private View view;

		private boolean rotateDown = false;

		public ArrowButtonAnimListener(View view, boolean rotateDown) {
			this.view = view;
			this.rotateDown = rotateDown;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// On collapse, the stored rotation is cleared before the animation plays, and
			// onAnimationEnd applies 0 again.
			if (!rotateDown) {
				view.setRotation(0);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (rotateDown) {
				animDownIndex = -1;
				view.setRotation(90);
			} else {
				animUpIndex = -1;
				view.setRotation(0);
			}

		}

	}

	/**
	 * Toggles a group from its arrow button, at most once per debounce interval.
	 */
	private View.OnClickListener arrowOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Date date = new Date();
			long rightNowTimeStamp = date.getTime();
			// Debounces the tap; see CLICK_INTERVAL_IN_MILLISECOND.
			if ((rightNowTimeStamp - CLICK_INTERVAL_IN_MILLISECOND) > lastClickTimeStamp) {
				lastClickTimeStamp = rightNowTimeStamp; // refresh
				int groupPosition = (Integer) v.getTag();

				// While a delete label is open, a tap only closes it and does not toggle the
				// group.
				if (deleteGestureListener != null && deleteGestureListener.deleteOpen) {
					deleteGestureListener.animateCloseDelete();
				} else {
					T group = (T) getGroup(groupPosition);
					// A disabled group does not report the click, but the code below still toggles
					// its expansion.
					if (selectOnExpand) {
						ReorderExpandableListView.EnabledDelegate del = listView.getEnabledDelegate();
						if (del != null) {
							if (del.isGroupEnabled(groupPosition)) {
								try {
									long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
									int itemPosition = listView.getFlatListPosition(packedPosition);
									// Converts the flat position to a child index of the list. The
									// result is null when the row is scrolled out of view.
									View v2 = listView.getChildAt(itemPosition - listView.getFirstVisiblePosition());
									if (listViewListener != null)
										listViewListener.onGroupClick(listView, v2, groupPosition, group.getListId());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						} else {
							try {
								long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
								int itemPosition = listView.getFlatListPosition(packedPosition);
								View v2 = listView.getChildAt(itemPosition - listView.getFirstVisiblePosition());
								if (listViewListener != null)
									listViewListener.onGroupClick(listView, v2, groupPosition, group.getListId());
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					// The list state and the model flag change together, so getGroupView's
					// re-expansion check agrees with what is on screen.
					if (group.isExpanded()) {
						listView.collapseGroupWithAnimation(groupPosition);
						group.setExpanded(false);
						Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.arrow_animup);
						// The duration is set here, so it replaces whatever the animation resource
						// says.
						animation.setDuration(200);
						animation.setAnimationListener(new ArrowButtonAnimListener(v, false));
						v.startAnimation(animation);
					} else {
						listView.expandGroupWithAnimation(groupPosition);
						group.setExpanded(true);

						Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.arrow_animdown);
						animation.setDuration(200);
						animation.setAnimationListener(new ArrowButtonAnimListener(v, true));
						v.startAnimation(animation);
					}
				}
			}
		}
	};

	@Override
	public int getRealChildrenCount(int groupPosition) {
		T group = dataProvider.get(groupPosition);
		return group.getListChildren().size();
	}

	/**
	 * Holds the views of one row. id is the stable id of the item last bound to the row. A field
	 * stays null when the inflated layout lacks that view.
	 */
	public static class ViewHolder {
		public long id;
		public TextView headerText;
		public EditText headerEditText;
		public ImageView arrowBtn;
		public View divider;
		public ImageView deleteBtn;

		public ImageView dragBtn;
		public ImageView selectionHighlightImage;
		public TextView rightTextView;
		public View rightBGView;
		public TextView leftTextView;
		public View leftBGView;

		public View bottomLayout;
		public View topLayout;
		public TextView debugLabelText;
		public TextView debugAlarmLabelText;
	}

	/**
	 * A tag for annotating a View as a child view of an holder instance. When a parent view is inflated, then fields in {@link ViewHolder} (or
	 * inherited classes) with this annotation are set to the corresponding view in the parent view Hierarchy. The field must be a View type.
	 *
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface CellChildView {
		/**
		 * The view ID.
		 *
		 * @return the id of the view.
		 */
		int viewID();
	}

	/**
	 * Binds a child like a group row, except that the arrow slot shows a static icon and the
	 * divider marks the last child.
	 */
	public void updateChildView(int groupPosition, int childPosition, J holder) {
		T data = (T) getChild(groupPosition, childPosition);
		holder.headerText.setText(data.getListTitle());
		if (!holder.headerEditText.isFocused())
			holder.headerEditText.setText(data.getListTitle());
		holder.headerEditText.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		holder.headerEditText.setOnEditorActionListener(keyListener);
		holder.headerEditText.setOnClickListener(deleteGestureListener);
		holder.headerEditText.setOnFocusChangeListener(deleteGestureListener);
		// For children the arrow has no click handler, and its rotation is reset in case the view
		// was rotated before.
		if (isExpandable()) {
			holder.arrowBtn.setRotation(0);
			holder.arrowBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.velnovex_icon_grey));
			holder.arrowBtn.setOnClickListener(null);
			// In QA mode children are cast to Velnovex, so every child must be one.
			if(Constants.SHOW_QA_MODE_EXTRA) {
				Velnovex temp = (Velnovex) data;
				holder.debugLabelText.setVisibility(View.VISIBLE);
				// Looks up the debug label from the shared SDK manager, keyed by the child's MAC
				// address.
				holder.debugLabelText.setText(VelnovexSDK.sharedManager().getDebugLabel(temp.getMacAddress()));
				holder.debugAlarmLabelText.setVisibility(View.VISIBLE);
			}
		}

		holder.rightTextView.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		holder.rightTextView.setOnClickListener(deleteGestureListener);
		holder.deleteBtn.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		holder.deleteBtn.setOnClickListener(deleteGestureListener);
		holder.dragBtn.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		listView.addReorderHandle(holder.dragBtn);

		if (isSelectable()) {
			holder.selectionHighlightImage.setVisibility(data.isSelected() ? View.VISIBLE : View.INVISIBLE);
		}

		if (listView.isOnStateVisible()) {
			int swipeOnOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.on_state_width);
			Display display = VelnovexApp.getMainActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int translationX = -width;
			if (data.isListItemOn()) {
				translationX += swipeOnOffset;
				holder.leftBGView.setVisibility(View.VISIBLE);
			} else {
				holder.leftBGView.setVisibility(View.INVISIBLE);
			}
			holder.leftBGView.setTranslationX(translationX);
			holder.leftBGView.invalidate();
		}
		T group = (T) getGroup(groupPosition);
		// indexOf uses equals; the divider appears only under the child that matches the group's
		// last entry.
		if (group.getListChildren().indexOf(data) == group.getListChildren().size() - 1) {// is last item
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.INVISIBLE);
		}

		if (!isEditing()) {
			if (data.isListItemOn()) {

			}

		}
	}

	/**
	 * Rebinds only the first visible row whose holder id matches the item at this position. Rows
	 * that are off screen are left for the adapter's normal binding.
	 */
	public void updateViewAtPosition(long packedPosition) {
		int type = ExpandableListView.getPackedPositionType(packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			long id = getGroupId(groupPosition);
			for (int i = 0; i < listView.getChildCount(); i++) {
				J holder = (J) listView.getChildAt(i).getTag();
				if (holder != null && holder.id == id) {
					updateGroupView(groupPosition, holder);
					return;
				}
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			long id = getChildId(groupPosition, childPosition);
			for (int i = 0; i < listView.getChildCount(); i++) {
				J holder = (J) listView.getChildAt(i).getTag();
				if (holder != null && holder.id == id) {
					updateChildView(groupPosition, childPosition, holder);
					return;
				}
			}
		}
	}

	/**
	 * Logs item.toString, so item must not be null. An item that is not found gives a packed value
	 * that matches no row.
	 */
	public void updateViewForItem(Object item) {
		long packedPosition = getPositionOfItem(item);
		Log.d("GRP_ADAPTER", "Update View For Item: " + item.toString() + " Pos: " + packedPosition);

		updateViewAtPosition(packedPosition);
	}

	/**
	 * Updates only the highlight of the visible rows, without a full rebind. A selected item has
	 * to exist, because its id is read directly.
	 */
	public void notifySelectionChanged() {
		if (isSelectable()) {
			Object item = getSelectedItem();
			long id = ((ListItem) item).getListId();
			for (int i = 0; i < listView.getChildCount(); i++) {
				ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();
				if (holder != null) {
					if (holder.id == id) {
						holder.selectionHighlightImage.setVisibility(View.VISIBLE);
					} else {
						holder.selectionHighlightImage.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from getListId, so they stay stable as long as each item keeps its id.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Does not refresh the list; the caller calls notifyDataSetChanged.
	 */
	public void addGroup(T group) {
		getDataProvider().add(group);
	}

	public void addGroup(int pos, T group) {
		getDataProvider().add(pos, group);
	}

	/**
	 * Removes the group from the data at once; the refresh, when animated, happens at the end of
	 * the group row's slide-out. Until then, the visible rows keep showing the old content while
	 * they slide out.
	 */
	public void removeGroup(final T group, boolean animate) {

		if (dataProvider.contains(group)) {
			if (animate) {

				for (int i = 0; i < listView.getChildCount(); i++) {
					View view = listView.getChildAt(i);
					if (view.getTag() != null) {
						ViewHolder holder = (ViewHolder) view.getTag();
						if (holder.id == group.getListId()) {
							Animation animationDelete = AnimationUtils.loadAnimation(mContext, R.anim.cell_slide_out_delete);
							animationDelete.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									notifyDataSetChanged();
								}
							});
							view.startAnimation(animationDelete);
							// A collapsed group occupies a single row, so the search stops once
							// that row is animated.
							if (!group.isExpanded()) {
								break;
							}
						} else if (group.isExpanded()) {
							// The children of an expanded group slide out as well. Their
							// animations have no listener; the group row's animation does the
							// refresh.
							for (ListItem child : group.getListChildren()) {
								if (holder.id == child.getListId()) {
									Animation animationDeleteChild = AnimationUtils.loadAnimation(mContext, R.anim.cell_slide_out_delete);
									view.startAnimation(animationDeleteChild);
									break;
								}
							}
						}
					}
				}
			}
			// With animate false, nothing here refreshes the list; the caller calls
			// notifyDataSetChanged.
			dataProvider.remove(group);
		}
	}

	public void removeGroup(T group) {
		removeGroup(group, true);
	}

	/**
	 * Removes the first matching child from the first group that contains it. The cell is animated
	 * only if it is on screen, and the refresh runs when that animation ends.
	 */
	public void removeChild(V child) {
		for (T group : dataProvider) {
			if (group.getListChildren().contains(child)) {
				int groupIndex = dataProvider.indexOf(group);
				int childIndex = group.getListChildren().indexOf(child);
				Animation animationDeleteChild = AnimationUtils.loadAnimation(mContext, R.anim.cell_slide_out_delete);
				animationDeleteChild.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						notifyDataSetChanged();
					}
				});
				View cell = listView.getChildAt(listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupIndex, childIndex))
						- listView.getFirstVisiblePosition());
				if (cell != null) {
					cell.startAnimation(animationDeleteChild);
				}
				group.getListChildren().remove(child);
				break;
			}

		}

	}

	/**
	 * Shared by every row. viewHolder is the one row currently being swiped or left open, so at
	 * most one delete label is revealed at a time. It handles swipes on the name field, taps on
	 * the delete button, label and field, and focus changes of the field.
	 */
	public class DeleteGestureListener implements View.OnTouchListener, View.OnClickListener, View.OnFocusChangeListener {


		/**
		 * Built fresh each time edit mode turns on. scrolling is true while the user drags the
		 * list, and onTouch uses it to snap the row instead of following the finger.
		 */
		public AbsListView.OnScrollListener makeScrollListener() {
			return new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					Log.i("SWIPEDISMISS", "SEtEnabled: scrollState:" + scrollState + " enabled" + (scrollState != SCROLL_STATE_TOUCH_SCROLL));
					scrolling = (scrollState == SCROLL_STATE_TOUCH_SCROLL);
				}

				@Override
				public void onScroll(AbsListView absListView, int i, int i2, int i3) {
				}
			};
		}


		/**
		 * padding is the row's current horizontal offset, kept at or below 0; lastX is the last
		 * raw x position seen.
		 */
		private int padding = 0;
		private int lastX = 0;
		private int currentx = 0;

		public boolean deleteOpen;

		public boolean scrolling;

		private ViewHolder viewHolder;

		/**
		 * Slides the top layout left by the delete label's width and brings the label and its
		 * background in from the right edge. For example, with a label width of 200 and a bottom
		 * layout width of 1080, the top layout goes to -200 and the label to 880. viewHolder must
		 * already be set.
		 */
		public void animateOpenDelete() {
			deleteOpen = true;
			int pWidth = viewHolder.rightTextView.getWidth() * -1;
			viewHolder.rightTextView.setVisibility(View.VISIBLE);
			viewHolder.rightBGView.setVisibility(View.VISIBLE);
			// If the label has not been moved off screen yet, it is placed at the right edge first
			// so that it slides in from there.
			if (viewHolder.rightTextView.getTranslationX() <= 0) {
				ViewHelper.setTranslationX(viewHolder.rightTextView, viewHolder.bottomLayout.getWidth());
				ViewHelper.setTranslationX(viewHolder.rightBGView, viewHolder.bottomLayout.getWidth());
			}

			int animTime = 100;

			ViewPropertyAnimator.animate(viewHolder.topLayout).translationX(pWidth).setInterpolator(null).setListener(null).setDuration(animTime);
			ViewPropertyAnimator.animate(viewHolder.rightTextView).translationX(viewHolder.bottomLayout.getWidth() + pWidth).setInterpolator(null)
					.setListener(null).setDuration(animTime);
			ViewPropertyAnimator.animate(viewHolder.rightBGView).translationX(viewHolder.bottomLayout.getWidth() + pWidth).setInterpolator(null)
					.setListener(null).setDuration(animTime);

			// Once the row is open, touches on its name field drive the swipe, and focus is
			// dropped so typing stops.
			viewHolder.headerEditText.setOnTouchListener(this);
			viewHolder.headerEditText.clearFocus();
		}

		/**
		 * Moves the row and label back to their closed positions. Clearing viewHolder lets the
		 * next gesture pick its row from scratch; viewHolder must be set on entry.
		 */
		public void animateCloseDelete() {
			deleteOpen = false;
			int animTime = 100;
			ViewPropertyAnimator.animate(viewHolder.topLayout).translationX(0).setInterpolator(null).setListener(null).setDuration(animTime);
			ViewPropertyAnimator.animate(viewHolder.rightTextView).translationX(viewHolder.bottomLayout.getWidth()).setInterpolator(null)
					.setListener(null).setDuration(animTime);
			ViewPropertyAnimator.animate(viewHolder.rightBGView).translationX(viewHolder.bottomLayout.getWidth()).setInterpolator(null)
					.setListener(null).setDuration(animTime);
			viewHolder.headerEditText.setOnTouchListener(null);
			viewHolder = null;
		}

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// While the list scrolls, the row snaps to the nearest state. The threshold is a
			// quarter of the label width: with a width of 200, pWidth2 is -100 and the threshold
			// is -50, so a padding of -30 closes and -80 opens.
			if (scrolling) {
				if (viewHolder != null) {
					int pWidth2 = ((viewHolder.rightTextView.getWidth() * -1) / 2);
					if (padding >= (pWidth2 * 0.5)) {
						animateCloseDelete();
					} else if (padding < (pWidth2 * 0.5)) {
						animateOpenDelete();
					}
				}
				padding = 0;
				lastX = 0;
				currentx = 0;
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				padding = 0;
				lastX = (int) event.getRawX();
				currentx = (int) event.getRawX();
				if (viewHolder != null) {
					int pWidth = (viewHolder.rightTextView.getWidth() * -1);
					// A press on any view other than the open row's field closes that row. A press
					// on the field starts from the fully open offset, minus the label width.
					if (!v.equals(viewHolder.headerEditText)) {
						animateCloseDelete();
						return false;
					} else {
						padding = pWidth;
					}
				} else if (viewHolder == null) {
					// The row's tagged root view is three parents above the touched view, so the
					// row layout must keep that nesting.
					View parent = (View) v.getParent().getParent().getParent();
					viewHolder = (ViewHolder) parent.getTag();
					int pWidth = (viewHolder.rightTextView.getWidth() * -1);
					// Moves the background and label to at least the open position before the
					// swipe begins.
					if (ViewHelper.getTranslationX(viewHolder.rightBGView) < viewHolder.bottomLayout.getWidth() + pWidth) {
						ViewHelper.setTranslationX(viewHolder.rightBGView, viewHolder.bottomLayout.getWidth() + pWidth);
						ViewHelper.setTranslationX(viewHolder.rightTextView, viewHolder.bottomLayout.getWidth() + pWidth);
					}
				}
			}

			// Adds the finger's movement to padding and keeps it at or below 0 so the row cannot
			// slide right. For example, from -200 a movement of +60 gives -140.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				currentx = (int) event.getRawX();
				padding += (currentx - lastX);
				lastX = currentx;
				if (padding > 0) {
					padding = 0;
				}

				if (viewHolder != null) {

					ViewHelper.setTranslationX(viewHolder.topLayout, padding);
					ViewHelper.setTranslationX(viewHolder.rightBGView, viewHolder.bottomLayout.getWidth() + padding);
					ViewHelper.setTranslationX(viewHolder.rightTextView, viewHolder.bottomLayout.getWidth() + padding);
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (viewHolder != null) {
					// This threshold uses the listitem_backgroundwidth dimension, not the label
					// width. For example, 240 px gives pWidth2 = -120 and a threshold of -60. The
					// division truncates toward zero.
					int pWidth2 = (int) (listView.getContext().getResources().getDimension(R.dimen.listitem_backgroundwidth) * -1) / 2;
					if (padding >= (pWidth2 * 0.5)) {
						animateCloseDelete();
					} else if (padding < (pWidth2 * 0.5)) {
						animateOpenDelete();
					}
				}
				padding = 0;
				lastX = 0;
				currentx = 0;
			}

			// Every other event is consumed here.
			return true;
		}

		/**
		 * The delete button toggles the row's reveal. The delete label forwards a delete request
		 * for the open row's item and then closes it. A tap on the name field either closes an
		 * open row or takes focus for editing.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.deleteBtn) {
				if (deleteOpen) {
					if (viewHolder != null) {
						animateCloseDelete();
					}

				} else {
					if (viewHolder == null) {
						View parent = (View) v.getParent().getParent().getParent();
						viewHolder = (ViewHolder) parent.getTag();
					}
					animateOpenDelete();
				}
			} else if (v.getId() == R.id.rightViewItem) {

				if (viewHolder != null) {
					// Uses the open row's delete-button tag, a packed position from the last bind,
					// to find the item.
					long packedPosition = (Long) viewHolder.deleteBtn.getTag();
					int type = ExpandableListView.getPackedPositionType(packedPosition);
					if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
						T item = (T) getGroup(ExpandableListView.getPackedPositionGroup(packedPosition));
						if (listViewListener != null)
							listViewListener.onGroupDelete(item);
					} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
						V item = (V) getChild(ExpandableListView.getPackedPositionGroup(packedPosition),
								ExpandableListView.getPackedPositionChild(packedPosition));
						if (listViewListener != null)
							listViewListener.onChildDelete(item);
					}
					animateCloseDelete();
				}
			} else if (v.getId() == R.id.edit_text) {
				if (deleteOpen) {
					if (viewHolder != null) {
						animateCloseDelete();
					}

				} else {
					v.requestFocus();
				}
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v.getId() == R.id.edit_text) {
				if (hasFocus) {
					if (deleteOpen) {
						if (viewHolder != null) {
							animateCloseDelete();
							v.clearFocus();
						}
					}
				} else {
					saveNameForEditText((EditText) v);
				}
			}
		}
	}

	/**
	 * The view's tag must be the Long packed position set in updateGroupView or updateChildView.
	 * Nothing happens when the text equals the current title or when no item is found at that
	 * position.
	 */
	private void saveNameForEditText(EditText view) {
		long packedPosition = (Long) view.getTag();
		int type = ExpandableListView.getPackedPositionType(packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			T group = (T) getGroup(groupPosition);
			if (group != null) {
				String newName = view.getText().toString();
				String oldName = group.getListTitle();
				if (!newName.equals(oldName)) {
					if (listViewListener != null)
						listViewListener.onGroupNameEdited(group, newName);

					// Rebinding makes every row show the titles as the listener left them.
					notifyDataSetChanged();

				}
			}

		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			V child = (V) getChild(groupPosition, childPosition);
			if (child != null) {
				if (!child.getListTitle().equals(view.getText().toString())) {
					if (listViewListener != null)
						listViewListener.onChildNameEdited(child, view.getText().toString());

					notifyDataSetChanged();

				}
			}
		}
	}

	@Override
	public void dragStarted(long paramLong) {
		dragging = true;
		if (deleteGestureListener.deleteOpen) {
			deleteGestureListener.animateCloseDelete();
		}

		if (listViewListener != null)
			listViewListener.dragStarted(paramLong);

	}

	@Override
	public long indexPathForMove(long fromPosition, long toPosition) {
		if (listViewListener != null)
			return listViewListener.indexPathForMove(fromPosition, toPosition);
		else
			return 0;
	}

	@Override
	public void dragEnded(long fromPosition, long toPosition) {
		dragging = false;
		if (listViewListener != null)
			listViewListener.dragEnded(fromPosition, toPosition);

	}

	@Override
	public void updateDebugLabel() {
		if (Constants.SHOW_QA_MODE_EXTRA) {
			//the update needs to happen on the UI thread
			if ( !editing ){
				VelnovexApp.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}

}
