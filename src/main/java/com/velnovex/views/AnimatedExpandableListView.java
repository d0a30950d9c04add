package com.velnovex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView whose groups can open and close with an animation. While a group animates,
 * its adapter shows one stand-in row in place of the group's children: the stand-in draws the real
 * child rows and grows (expand) or shrinks (collapse) to their height. The adapter must extend
 * AnimatedExpandableListAdapter and give its children through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	/**
	 * Milliseconds, used for both the expand and the collapse animation.
	 */
	private static final int ANIMATION_DURATION = 300;

	/**
	 * Null when the set adapter is not an animated one; the animated methods then fall back to
	 * plain expand and collapse.
	 */
	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof AnimatedExpandableListAdapter) {
			this.adapter = (AnimatedExpandableListAdapter) adapter;
			// The back-reference lets the collapse end listener close the group on this list.
			this.adapter.parent = this;
		} else {
			// Cleared so the animated methods no longer drive an adapter that has been replaced.
			this.adapter = null;
		}
	}

	/**
	 * Expands the group, animated when its row is on screen with room below it; otherwise (or before
	 * the list is laid out) it expands at once.
	 *
	 * @return whether the group was expanded by this call
	 */
	public boolean expandGroupWithAnimation(int groupPos) {
		// A group row that is off screen, not yet laid out, or touching the bottom edge has no
		// visible room to animate into.
		if (adapter == null || !isGroupRowOnScreenAboveBottom(groupPos)) {
			return expandGroup(groupPos);
		}
		GroupInfo info = adapter.getGroupInfo(groupPos);
		if (info.animating && !info.expanding) {
			// A running collapse is dropped: the group simply stays open.
			adapter.stopAnimation(groupPos);
			// The refresh makes getChildrenCount report the real children again, so the rows
			// return at full size.
			adapter.notifyDataSetChanged();
			return true;
		}
		adapter.startAnimation(groupPos, true, 0);
		return expandGroup(groupPos);
	}

	/**
	 * Collapses the group, animated when its row is on screen with room below it; otherwise it
	 * collapses at once. An animated collapse closes the group when the animation ends.
	 *
	 * @return whether the group is still expanded (true while it animates closed)
	 */
	public boolean collapseGroupWithAnimation(int groupPos) {
		// A group that is already closed, or whose row can't be seen, closes without animation.
		if (adapter == null || !isGroupExpanded(groupPos) || !isGroupRowOnScreenAboveBottom(groupPos)) {
			return collapseGroup(groupPos);
		}
		// When the group's first children are scrolled off the top, the stand-in starts at the first
		// visible child.
		long packedPos = getExpandableListPosition(getFirstVisiblePosition());
		int firstChildPos = getPackedPositionChild(packedPos);
		int firstGroupPos = getPackedPositionGroup(packedPos);
		if (firstChildPos == -1 || firstGroupPos != groupPos) {
			firstChildPos = 0;
		}
		adapter.startAnimation(groupPos, false, firstChildPos);
		adapter.notifyDataSetChanged();
		return isGroupExpanded(groupPos);
	}

	private boolean isGroupRowOnScreenAboveBottom(int groupPos) {
		int groupFlatPos = getFlatListPosition(getPackedPositionForGroup(groupPos));
		if (groupFlatPos == -1) {
			return false;
		}
		// Flat position minus the first visible position gives the index among the on-screen row
		// views; e.g. flat 12 with first visible 10 gives view 2.
		int childIndex = groupFlatPos - getFirstVisiblePosition();
		if (childIndex < 0 || childIndex >= getChildCount()) {
			return false;
		}
		// A row whose bottom reaches the list's height leaves no space below it for children to
		// grow into.
		return getChildAt(childIndex).getBottom() < getHeight();
	}

	/**
	 * Animation state of one group.
	 */
	public static class GroupInfo {
		/**
		 * Set by startAnimation and cleared by stopAnimation, either at the animation's end or
		 * when an expand cancels a collapse.
		 */
		boolean animating = false;
		/**
		 * Direction of the current animation; read only while animating is true.
		 */
		boolean expanding = false;
		int firstChildPosition;
		/** Height of the stand-in row while collapsing, -1 when not yet measured. */
		int dummyHeight = -1;

		/**
		 * The group's arrow may be set from its expanded state only while no expand/collapse
		 * animation runs (the arrow animates on its own meanwhile).
		 */
		public boolean shouldUpdateArrow() {
			return !animating;
		}
	}

	/**
	 * Adapter for AnimatedExpandableListView: subclasses give their child rows through
	 * getRealChildView and getRealChildrenCount; getChildView and getChildrenCount put the animated
	 * stand-in row in their place while a group animates.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * The state lives on the DummyView because getChildView runs on every layout pass, and it
		 * lets each direction start only once per view.
		 */
		private static final int STATE_IDLE = 0;
		private static final int STATE_EXPANDING = 1;
		private static final int STATE_COLLAPSING = 2;

		/**
		 * Keyed by group position and filled on first lookup; no entry is ever removed, so state
		 * follows the position, not the group's data.
		 */
		private final SparseArray<GroupInfo> groupInfo = new SparseArray<GroupInfo>();
		/**
		 * Set by AnimatedExpandableListView.setAdapter; while null, the collapse end listener
		 * skips collapseGroup.
		 */
		private AnimatedExpandableListView parent;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		/**
		 * Never returns null: a missing entry is created in the idle state and stored.
		 */
		protected GroupInfo getGroupInfo(int groupPosition) {
			GroupInfo info = groupInfo.get(groupPosition);
			if (info == null) {
				info = new GroupInfo();
				groupInfo.put(groupPosition, info);
			}
			return info;
		}

		private void startAnimation(int groupPosition, boolean expanding, int firstChildPosition) {
			GroupInfo info = getGroupInfo(groupPosition);
			info.animating = true;
			info.expanding = expanding;
			info.firstChildPosition = firstChildPosition;
		}

		/**
		 * Resetting dummyHeight makes the next collapse measure its start height afresh.
		 */
		private void stopAnimation(int groupPosition) {
			GroupInfo info = getGroupInfo(groupPosition);
			info.animating = false;
			info.dummyHeight = -1;
		}

		private boolean isStandIn(int groupPosition, int childPosition) {
			GroupInfo info = getGroupInfo(groupPosition);
			// Children before firstChildPosition stay real rows even while the group animates.
			return info.animating && childPosition >= info.firstChildPosition;
		}

		/** Type 0 is the stand-in row, 1 a real child row. */
		@Override
		public final int getChildType(int groupPosition, int childPosition) {
			return isStandIn(groupPosition, childPosition) ? 0 : 1;
		}

		@Override
		public final int getChildTypeCount() {
			return 2;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			GroupInfo info = getGroupInfo(groupPosition);
			if (info.animating) {
				return info.firstChildPosition + 1;
			}
			return getRealChildrenCount(groupPosition);
		}

		@Override
		public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
				View convertView, final ViewGroup parent) {
			final GroupInfo info = getGroupInfo(groupPosition);
			if (!isStandIn(groupPosition, childPosition)) {
				return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}

			if (!(convertView instanceof DummyView)) {
				convertView = new DummyView(parent.getContext());
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			}
			final DummyView dummyView = (DummyView) convertView;

			// Measure the real rows; those past the list's bottom would not show, so they are left out.
			dummyView.clearViews();
			int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			int totalHeight = 0;
			int clipHeight = parent.getHeight();
			int len = getRealChildrenCount(groupPosition);
			// Measuring stops once the heights reach the list's height; e.g. a 1000 px list with
			// 120 px rows measures 9 rows (1080 px) and skips the rest.
			for (int i = info.firstChildPosition; i < len && totalHeight < clipHeight; i++) {
				// A null convertView gives every drawn row a fresh view, and isLastChild is judged
				// against the real child count.
				View child = getRealChildView(groupPosition, i, i == len - 1, null, parent);
				ViewGroup.LayoutParams p = child.getLayoutParams();
				// A fixed positive layout height is used exactly; otherwise the row takes its
				// natural height at the list's width.
				int heightSpec = (p != null && p.height > 0)
						? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				child.measure(widthSpec, heightSpec);
				// Laying the child out at the origin gives it a size, so DummyView can draw it
				// without the child being attached.
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
				totalHeight += child.getMeasuredHeight();
				dummyView.addFakeView(child);
			}

			// The animation's own layout requests call getChildView again, and this state check
			// keeps each pass from restarting it.
			if (info.expanding && dummyView.animationState != STATE_EXPANDING) {
				ExpandAnimation animation = new ExpandAnimation(dummyView, 0, totalHeight, info);
				animation.setDuration(ANIMATION_DURATION);
				animation.setAnimationListener(new AnimationEndListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						dummyView.animationState = STATE_IDLE;
						// The flags are checked again because an expand during a collapse, or a
						// newer animation, may have changed them before this end fires.
						if (info.animating && info.expanding) {
							stopAnimation(groupPosition);
							notifyDataSetChanged();
						}
					}
				});
				dummyView.startAnimation(animation);
				dummyView.animationState = STATE_EXPANDING;
			} else if (!info.expanding && dummyView.animationState != STATE_COLLAPSING) {
				if (info.dummyHeight == -1) {
					info.dummyHeight = totalHeight;
				}
				ExpandAnimation animation = new ExpandAnimation(dummyView, info.dummyHeight, 0, info);
				animation.setDuration(ANIMATION_DURATION);
				animation.setAnimationListener(new AnimationEndListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						dummyView.animationState = STATE_IDLE;
						if (info.animating && !info.expanding) {
							stopAnimation(groupPosition);
							if (AnimatedExpandableListAdapter.this.parent != null) {
								// Only now does the list close the group; an adapter that was
								// never passed to setAdapter has no list to close it on.
								AnimatedExpandableListAdapter.this.parent.collapseGroup(groupPosition);
							}
							notifyDataSetChanged();
						}
					}
				});
				dummyView.startAnimation(animation);
				dummyView.animationState = STATE_COLLAPSING;
			}
			return convertView;
		}
	}

	/**
	 * Lets the end listeners implement only onAnimationEnd.
	 */
	private static abstract class AnimationEndListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * The stand-in row: draws the real child rows stacked, cut to its own (animated) height.
	 */
	private static class DummyView extends View {
		/**
		 * Detached child views that getChildView measured and laid out; they are drawn here but
		 * never added as children.
		 */
		private final List<View> views = new ArrayList<View>();
		/**
		 * Starts at 0, which is STATE_IDLE.
		 */
		private int animationState;

		DummyView(Context context) {
			super(context);
		}

		void clearViews() {
			views.clear();
		}

		void addFakeView(View child) {
			views.add(child);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			int top = 0;
			for (View view : views) {
				// Rows that would start below the visible height are not drawn at all.
				if (top >= getHeight()) {
					break;
				}
				canvas.save();
				// Each row is drawn at the running sum of the heights above it.
				canvas.translate(0, top);
				view.draw(canvas);
				canvas.restore();
				top += view.getMeasuredHeight();
			}
			canvas.restore();
		}
	}

	/**
	 * Moves the stand-in row's height from one value to another.
	 */
	private static class ExpandAnimation extends Animation {
		private final int baseHeight;
		private final int delta;
		private final View view;
		private final GroupInfo groupInfo;

		ExpandAnimation(View view, int startHeight, int endHeight, GroupInfo groupInfo) {
			this.baseHeight = startHeight;
			// Negative for a collapse; e.g. from 600 to 0 gives a delta of -600.
			this.delta = endHeight - startHeight;
			this.view = view;
			this.groupInfo = groupInfo;
			// The height is set at once, so the first frame already shows the start height rather
			// than the view's previous one.
			view.getLayoutParams().height = startHeight;
			view.requestLayout();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// E.g. from 600 to 0 at time 0.25: 600 + (int) -150 = 450.
			int height = baseHeight + (int) (delta * interpolatedTime);
			view.getLayoutParams().height = height;
			// Written on every frame, though only the collapse branch of getChildView reads it
			// back.
			groupInfo.dummyHeight = height;
			// Each frame's new height takes effect only after the list measures the row again.
			view.requestLayout();
		}
	}
}
