/*
 * A drag-to-reorder and swipe-to-reveal ExpandableListView; onTouchEvent picks between the two by
 * the editing flag. In editing mode a touch on a registered handle snapshots that row into
 * floatBitmap, which dispatchDraw paints at the finger. Neighbouring rows slide with
 * TranslateAnimations to open a gap, and DragScroller scrolls when the finger nears an edge. On
 * release the snapshot animates to its slot before the DragAndDropListener hears of it. Otherwise
 * a horizontal swipe moves the row's toplayout and four side views, then either slides out with
 * PauseInterpolator or animates back; animatorsMap keeps each row's running animators so a new
 * swipe can cancel them.
 */
package com.velnovex.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.velnovex.R;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.models.ListItem;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReorderExpandableListView extends AnimatedExpandableListView {

	/**
	 * Duration in milliseconds shared by the neighbour shift animations and the snapshot's settle
	 * animation.
	 */
	private static final int ANIM_DURATION = 100;
	/**
	 * Y of the snapshot's centre in list coordinates. It is set from every editing touch and also
	 * animated by an ObjectAnimator through the "floatLocationY" property, which resolves the
	 * public getter and setter below by name.
	 */
	private float floatLocationY = 0;
	/**
	 * Packed expandable-list position of the row being dragged, or -1 while no drag is running.
	 */
	private long dragStart = -1;
	/**
	 * Packed position of the slot the dragged row would currently drop into; dragMoved reruns
	 * neighbour animations only when this changes.
	 */
	private long currentPosition = -1;
	/**
	 * Snapshot of the dragged row; dispatchDraw paints it only while it is non-null.
	 */
	private Bitmap floatBitmap;
	private boolean isDragging = false;

	/**
	 * Row height measured from the first visible child on the first drag move and then treated as
	 * uniform for every row; zero means not yet measured.
	 */
	private int rowHeight = 0;

	private DragAndDropListener dragDropListener;

	/**
	 * Chooses the touch path in onTouchEvent: drag-to-reorder when true, swiping when false.
	 */
	private boolean editing = false;
	/**
	 * When true, rows whose item is on keep leftViewBg showing by on_state_width, both after
	 * layout and after a swipe settles.
	 */
	private boolean onStateVisible = false;

	private DragScroller scroller = new DragScroller();

	/**
	 * Handles hit-tested on each editing ACTION_DOWN; each handle's tag must be a Long packed
	 * position, because startDrag casts it.
	 */
	private ArrayList<View> handleViews = new ArrayList<View>();
	private View floatHandle;

	/**
	 * Optional gate for which rows may begin a swipe; while it is null every resolved row may
	 * swipe.
	 */
	private EnabledDelegate enabledDelegate;

	public EnabledDelegate getEnabledDelegate() {
		return enabledDelegate;
	}

	public void setEnabledDelegate(EnabledDelegate enabledDelegate) {
		this.enabledDelegate = enabledDelegate;
	}

	public boolean isOnStateVisible() {
		return onStateVisible;
	}

	public void setOnStateVisible(boolean showsOnState) {
		this.onStateVisible = showsOnState;
	}

	public long getDragStartPosition() {
		return dragStart;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public float getFloatLocationY() {
		return floatLocationY;
	}

	/**
	 * Also the target of the ObjectAnimator in animateFloatViewToPosition, so renaming it breaks
	 * the settle animation.
	 */
	public void setFloatLocationY(float floatLocationY) {
		this.floatLocationY = floatLocationY;
	}

	/**
	 * Every position passed here is a packed expandable-list position; indexPathForMove lets the
	 * listener replace the proposed drop slot before any row is animated.
	 */
	public interface DragAndDropListener {
		void dragEnded(long startPosition, long endPosition);

		void dragStarted(long startPosition);

		long indexPathForMove(long expandableListPosition, long newPosition);
	}
	
	public interface EnabledDelegate {
		boolean isGroupEnabled(int groupPosition);
		boolean isChildEnabled(int groupPosition, int childPosition);
	}

	/**
	 * Animators started on each swiping view by slideOutView or restorePosition;
	 * clearAnimatorsForView cancels the old set before a new gesture or animation takes over that
	 * view.
	 */
	private Map<View, List<ViewPropertyAnimator>> animatorsMap = new HashMap<View, List<ViewPropertyAnimator>>();
	private OnCellSwipeListener cellSwipeListener;
	private boolean mSwipeEnabled;
	/**
	 * Starts at 1 so the first swipe touch reads the real width (the check is < 2); the swipe
	 * thresholds are fractions of this width.
	 */
	private int mViewWidth = 1;
	private float mSlop;
	/**
	 * Swiping subview and its row found on ACTION_DOWN; both are cleared on ACTION_UP.
	 */
	private View mSwipeDownView;
	private View mSwipeDownChild;
	private int mSwipingLayout;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;
	/**
	 * Flat adapter position of the swiped row, minus header views.
	 */
	private int mDownPosition;
	/**
	 * Raw x that deltaX is measured from; moves in a disallowed direction reset it to the current
	 * x.
	 */
	private float mDownX;
	/**
	 * Set once a move passes the slop; from then on moves translate the row and the list's own
	 * touch handling is cancelled.
	 */
	private boolean mSwiping;
	/**
	 * A non-null tracker marks a swipe begun on an allowed row; ACTION_MOVE and ACTION_UP ignore
	 * the gesture while it is null.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Set by the internal scroll listener while the user is touch-scrolling; blocks swipes from
	 * starting or moving.
	 */
	private boolean mSwipePaused;
	
	private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;

	/**
	 * Several swiping directions to show for swipe-to-dismiss
	 */
	public enum SwipeDirection {
		/**
		 * Left side swipe to dismiss and Right side swipe to dismiss both
		 * enabled
		 */
		BOTH,
		/**
		 * START and END are read relative to the layout direction by isSwipeDirectionValid, so
		 * START means leftward in LTR and rightward in RTL.
		 */
		START,
		END
	}

	/**
	 * A class that listen user's swiping actions
	 */
	public interface OnCellSwipeListener {
		/**
		 * Called after {@link android.view.MotionEvent#ACTION_DOWN}
		 * 
		 * @param position
		 *            cell position.
		 */
		public void onCellBeganSwipe(int position);

		/**
		 * Called after view is swiped
		 * 
		 * @param position
		 *            cell position.
		 * @param toRightSide
		 *            {@code true} if swiped towards right, {@code false} for
		 *            left.
		 */
		public void onCellSwiped(int position, boolean toRightSide);
	}

	/**
	 * fillAfter keeps v drawn at endDY until the animation is cleared, so a non-null
	 * getAnimation() marks a row that is currently shifted, as dragMoved relies on. clearOnFinish
	 * removes the animation at its end, which is used when a row shifts back to rest.
	 */
	public void animateView(final View v, float startDY, float endDY,
			boolean clearOnFinish) {

		TranslateAnimation anim = new TranslateAnimation(0, 0, startDY, endDY);
		anim.setDuration(ANIM_DURATION);
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		if (clearOnFinish)
			anim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					v.clearAnimation();
				}
			});

		v.startAnimation(anim);
	}

	public ReorderExpandableListView(Context context) {
		super(context);
		// Removing the group indicator and using FOCUS_AFTER_DESCENDANTS lets focusable views
		// inside rows take focus before the list does.
		this.setGroupIndicator(null);
		this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		init(context);
	}

	public ReorderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setGroupIndicator(null);
		this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		init(context);
	}

	/**
	 * Removing and re-adding keeps a single entry per handle and moves it to the end of the
	 * hit-test order.
	 */
	public void addReorderHandle(View handle) {
		if (handleViews.contains(handle)) {
			handleViews.remove(handle);
		}
		handleViews.add(handle);

	}

	public DragAndDropListener getDragDropListener() {
		return dragDropListener;
	}

	public void setDragDropListener(DragAndDropListener dragDropListener) {
		this.dragDropListener = dragDropListener;
	}

	/**
	 * Finger within 100 px of the top edge scrolls up, within 100 px of the bottom scrolls down,
	 * anywhere else asks the scroller to stop; with a height of 800, y ≤ 100 scrolls up and y ≥
	 * 700 scrolls down.
	 */
	private void handleScroll(MotionEvent ev) {
		if (ev.getY() <= 100) {
			scroller.startScrolling(DragScroller.UP);
		} else if (ev.getY() >= (this.getHeight() - 100)) {
			scroller.startScrolling(DragScroller.DOWN);
		} else {
			scroller.stopScrolling(false);
		}
	}
	 
	/**
	 * Every event updates floatLocationY first. While a drag is active, ACTION_MOVE returns true
	 * without calling super, so the list does not scroll under the finger; all other events still
	 * reach super.onTouchEvent.
	 */
	public boolean onEditingTouchEvent(MotionEvent ev) {
		Log.d("REORDER", "touch event: " + ev.getAction());
		floatLocationY = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are used here because startDrag hit-tests against
			// getGlobalVisibleRect, while dragMoved works in view-local coordinates.
			startDrag(ev.getRawX(), ev.getRawY());
			break;
		case MotionEvent.ACTION_MOVE:
			dragMoved(ev.getX(), ev.getY());
			if (isDragging) {
				handleScroll(ev);
				invalidate();
				return true;
			}

			break;
		case MotionEvent.ACTION_UP:
			scroller.stopScrolling(false);
			dragEnd();
			break;
		case MotionEvent.ACTION_CANCEL:
			scroller.stopScrolling(false);
			dragCancel();
			break;
		}
		if (isDragging) {
			invalidate();
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * The packed position becomes a child index by subtracting the first visible flat position; a
	 * row that is off screen gives a null child and no snapshot. The row is hidden and unpressed
	 * so only the translucent copy shows, and the cache bitmap is copied so the cache can be
	 * turned off.
	 */
	private void createFloatViewAtPosition(long position) {
		View v = this.getChildAt(this.getFlatListPosition(position)
				- this.getFirstVisiblePosition());
		if (v == null) {
			floatBitmap = null;
		} else {

			this.currentPosition = position;
			v.setAlpha(0);
			v.setPressed(false);
			v.setDrawingCacheEnabled(true);
			floatBitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);
		}
	}

	/**
	 * Only the first handle whose visible rect contains the touch is used. Group drags collapse
	 * every expanded group so only group rows take part, while child drags keep the groups open.
	 */
	private void startDrag(float x, float y) {
		if (editing) {
			for (View v : handleViews) {
				Rect rect = new Rect();
				if (v.getGlobalVisibleRect(rect)
						&& rect.contains((int) x, (int) y)) {
					floatHandle = v;
					break;
				}
			}

			if (floatHandle != null) {
				long tag = (Long) floatHandle.getTag();

				if (dragDropListener != null) {
					dragDropListener.dragStarted(tag);
				}

				int type = ExpandableListView.getPackedPositionType(tag);

				if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

					// The snapshot is taken before collapsing, while the child views still sit
					// where the handle was touched.
					createFloatViewAtPosition(tag);

					// collapse all groups
					int count = this.getExpandableListAdapter().getGroupCount();
					for (int i = 0; i < count; i++) {
						if (this.isGroupExpanded(i)) {
							collapseGroup(i);
						}
					}

					// Sets dragStart to the tag of the handle that matched, which is floatHandle's
					// own tag.
					for (View v : handleViews) {
						if (v.equals(floatHandle)) {
							long aTag = (Long) v.getTag();
							dragStart = aTag;
						}
					}
					isDragging = true;

				} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					dragStart = tag;
					createFloatViewAtPosition(dragStart);
					isDragging = true;

				}
			}
		} else {
			Log.d("REORDER", "Drag stopped b/c not in editing mode");
		}
	}

	/**
	 * Maps finger y to a visible child assuming equal row heights. Example: rowHeight 100, first
	 * visible 5, child 0 top -30 gives scrollY 30 + 500 = 530 and offset 30; y = 250 gives (250 +
	 * 30) / 100 = 2, so flat 7 becomes the proposed slot after clamping to the visible children.
	 */
	private void dragMoved(float x, float y) {
		if (isDragging) {
			long indexLong = this.dragStart;

			if (rowHeight == 0) {
				Rect rect = new Rect();
				this.getChildAt(0).getGlobalVisibleRect(rect);
				rowHeight = this.getChildAt(0).getHeight();

			}

			int visibleItem = this.getFirstVisiblePosition();
			View c = this.getChildAt(0);
			int scrollY = -c.getTop() + visibleItem * c.getHeight();
			// offset of the scroll within a row
			int offset = scrollY % rowHeight;

			int tmpIndex = (int) (y + offset) / rowHeight;
			if (tmpIndex > this.getChildCount() - 1)
				tmpIndex = this.getChildCount() - 1;
			if (tmpIndex < 0)
				tmpIndex = 0;
			tmpIndex += getFirstVisiblePosition();
			indexLong = getExpandableListPosition(tmpIndex);

			Log.d("REORDER", "New Index:" + indexLong + " Current Index:"
					+ currentPosition);
			if (dragDropListener != null) {
				indexLong = dragDropListener.indexPathForMove(dragStart,
						indexLong);
			}
			// Children between the old and new index shift one row toward the gap, and the rest
			// return to rest. Example: old 2 and new 4 shift children 3 and 4 up and restore 5
			// onward. Each child animates only when its shifted state changes, so repeated moves
			// do not restart animations.
			if (this.currentPosition != indexLong) {

				try {

					long oldIndex = getFlatListPosition(dragStart)
							- this.getFirstVisiblePosition();
					long newIndex = getFlatListPosition(indexLong)
							- this.getFirstVisiblePosition();

					for (int i = 0; i < this.getChildCount(); i++) {
						if (i == oldIndex)
							continue;

						View child = this.getChildAt(i);
						if (i < oldIndex) {
							if (i >= newIndex) {
								if (child.getAnimation() == null) {
									animateView(child, 0, child.getHeight(),
											false);

								}
							} else {
								if (child.getAnimation() != null) {
									animateView(child, child.getHeight(), 0,
											true);

								}
							}

						} else {

							if (i <= newIndex) {
								if (child.getAnimation() == null) {
									animateView(child, 0, -child.getHeight(),
											false);

								}
							} else {

								if (child.getAnimation() != null) {
									animateView(child, -child.getHeight(), 0,
											true);

								}

							}

						}

					}

					this.currentPosition = indexLong;

				} catch (Exception ex) {

				}

			}

		}
	}

	/**
	 * Cleanup waits for the snapshot to land, so isDragging stays true meanwhile. At the end every
	 * row is untransformed and made opaque again, the listener gets start and end, and groups
	 * whose ListItem says expanded are reopened, so the adapter's groups must be ListItem. The
	 * drag fields reset last.
	 */
	private void dragEnd() {
		if (isDragging) {
			animateFloatViewToPosition(currentPosition,
					new Animator.AnimatorListener() {

						public void onAnimationStart(Animator arg0) {
						}

						public void onAnimationRepeat(Animator arg0) {
						}

						public void onAnimationEnd(Animator arg0) {
							for (int i = 0; i < getChildCount(); i++) {
								View v = getChildAt(i);
								v.clearAnimation();
								v.setAlpha(1);

							}

							if (dragDropListener != null) {
								dragDropListener.dragEnded(dragStart,
										currentPosition);
							}

							// expand the groups that were expanded before
							int count = getExpandableListAdapter()
									.getGroupCount();
							for (int i = 0; i < count; i++) {
								ListItem item = ((ListItem) getExpandableListAdapter().getGroup(i));
								if (item.isExpanded() && !isGroupExpanded(i)) {
									expandGroup(i, false);
								}
							}

							dragStart = -1;
							floatBitmap = null;
							floatHandle = null;
							isDragging = false;

						}

						public void onAnimationCancel(Animator arg0) {
						}
					});
		}

	}

	/**
	 * Same cleanup as dragEnd, but the snapshot returns to dragStart and the listener is not told.
	 */
	private void dragCancel() {
		if (isDragging) {
			animateFloatViewToPosition(dragStart, new Animator.AnimatorListener() {

				public void onAnimationStart(Animator arg0) {
				}

				public void onAnimationRepeat(Animator arg0) {
				}

				public void onAnimationEnd(Animator arg0) {
					for (int i = 0; i < getChildCount(); i++) {
						View v = getChildAt(i);
						v.setAlpha(1);
						v.clearAnimation();

					}
					
					// expand the groups that were expanded before
					int count = getExpandableListAdapter()
							.getGroupCount();
					for (int i = 0; i < count; i++) {
						ListItem item = ((ListItem) getExpandableListAdapter().getGroup(i));
						if (item.isExpanded() && !isGroupExpanded(i)) {
							expandGroup(i, false);
						}
					}

					dragStart = -1;
					floatBitmap = null;
					floatHandle = null;
					isDragging = false;
				}

				public void onAnimationCancel(Animator arg0) {
				}
			});
		}

	}

	/**
	 * Target is the centre of the slot: rowHeight * index + rowHeight / 2 - offset; with rowHeight
	 * 100, index 2 and offset 30 that is 200 + 50 - 30 = 220. A single-value ofFloat starts from
	 * the current getter value, and each frame invalidates because dispatchDraw reads the field.
	 */
	public void animateFloatViewToPosition(long position,
			Animator.AnimatorListener listener) {

		int index = getFlatListPosition(position) - this.getFirstVisiblePosition();
		View c = this.getChildAt(0);
		int scrollY = -c.getTop() + getFirstVisiblePosition()
				* c.getHeight();
		int offset = 0;

		if (scrollY > 0 && rowHeight > 0) {
			offset = scrollY % rowHeight;
		}
		int moveTo = (rowHeight * index) + rowHeight / 2 - offset;

		ObjectAnimator anim = ObjectAnimator.ofFloat(this, "floatLocationY",
				new float[] { moveTo });
		anim.setDuration(ANIM_DURATION);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {
				ReorderExpandableListView.this.invalidate();
			}
		});
		anim.addListener(listener);
		anim.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the snapshot sits on top, at alpha 100 of 255, left-aligned
		// and centred vertically on floatLocationY.
		super.dispatchDraw(canvas);
		if (floatBitmap != null) {
			Log.d("REORDER", "Drawing float view");
			Paint paint = new Paint();
			paint.setAlpha(100);
			canvas.drawBitmap(floatBitmap, 0,
					floatLocationY - (floatBitmap.getHeight() / 2.0f), paint);
		}
	}

	/**
	 * Skipped in the layout editor, where swiping stays disabled and no scroll listener is set.
	 */
	private void init(Context ctx) {
		if (!isInEditMode()) {

			ViewConfiguration vc = ViewConfiguration.get(ctx);
			// Slop comes from the app's own dimension resource, while the fling limits come from
			// the platform ViewConfiguration.
			mSlop = getResources().getDimension(R.dimen.elv_touch_slop);
			mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
			mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
			mAnimationTime = ctx.getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			this.setOnScrollListener(makeScrollListener());

			// Default swipe values
			enableSwipeToDismiss();
			setSwipeDirection(SwipeDirection.BOTH);
			setSwipingLayout(R.id.rowlayout);
		}
	}

	/**
	 * Enable swipe to dismiss feature for list items
	 *
	 * @return ReorderExpandableListView instance
	 */
	public ReorderExpandableListView enableSwipeToDismiss() {
		mSwipeEnabled = true;
		return this;
	}

	/**
	 * Disable swipe to dismiss feature for list items
	 *
	 * @return ReorderExpandableListView instance
	 */
	public ReorderExpandableListView disableSwipeToDismiss() {
		mSwipeEnabled = false;
		return this;
	}

	/**
	 * Set swipe direction feature for list items (BOTH, START or END)
	 *
	 * @param direction
	 *            swipe direction
	 * @return ReorderExpandableListView instance
	 */
	public ReorderExpandableListView setSwipeDirection(
			final SwipeDirection direction) {
		mSwipeDirection = direction;
		return this;
	}

	/**
	 * Sets the id of the subview of a row that is moved when the user swipes.
	 *
	 * @param swipingLayoutId
	 *            Id of the swiping view
	 * @return ReorderExpandableListView instance
	 */
	public ReorderExpandableListView setSwipingLayout(final int swipingLayoutId) {
		mSwipingLayout = swipingLayoutId;
		return this;
	}


	/**
	 * Get the {@link OnCellSwipeListener} that registered for this instance.
	 *
	 * @return the instance of the {@link OnCellSwipeListener} if any, otherwise
	 *         {@code null}
	 */
	public OnCellSwipeListener getCellSwipeListener() {
		return cellSwipeListener;
	}

	/**
	 * Set the {@link OnCellSwipeListener} to this instance.
	 *
	 * @param cellSwipeListener
	 *            the instance of the {@link OnCellSwipeListener} to register.
	 */
	public void setCellSwipeListener(
			final OnCellSwipeListener cellSwipeListener) {
		this.cellSwipeListener = cellSwipeListener;
	}
	
	/**
	 * Cancels every animator recorded for the view and drops its entry; a view with no entry is
	 * left alone.
	 */
	private void clearAnimatorsForView(View view) {
		if (animatorsMap.containsKey(view)) {
			Log.d("PAUSE_INTER", "Clearing animations");
			List<ViewPropertyAnimator> anims = animatorsMap.get(view);
			for (ViewPropertyAnimator anim: anims) {
				anim.cancel();
			}
			animatorsMap.remove(view);
		}
	}

	/**
	 * Notifies the listener first, then animates toplayout and the side views on the revealed side
	 * with PauseInterpolator: each travels to a pause point set by pWidth, holds, then moves to
	 * its resting place. After a right swipe with the on state shown, toplayout and leftViewBg
	 * rest offset by on_state_width instead of fully closed. swipeDownView is captured because
	 * onTouchEvent clears mSwipeDownView right after this returns.
	 */
	private void slideOutView(final View view, final View childView,
			final int position, final boolean toRightSide) {
		final View swipeDownView = mSwipeDownView;
		if (cellSwipeListener != null) {
			cellSwipeListener.onCellSwiped(position, toRightSide);
		}
		// The pause distance is rightViewItem's width for either direction, negated for a leftward
		// swipe.
		int pWidth = mSwipeDownView.findViewById(R.id.rightViewItem).getWidth();
		if (!toRightSide) {
			pWidth *= -1;
		}
		// Total run is the platform short animation time plus 1000 ms, of which 750 ms is the
		// hold.
		final long animTime = mAnimationTime + 1000;
		final long animPauseTime = 750;
		int swipeOnOffset = getResources().getDimensionPixelOffset(R.dimen.on_state_width);
		if (!isOnStateVisible()) {
			swipeOnOffset = 0;
		}
		
		clearAnimatorsForView(mSwipeDownView);

			animatorsMap.put(mSwipeDownView, new ArrayList<ViewPropertyAnimator>());
			// Each interpolator starts from the view's current translation, so motion continues
			// from where the finger released it.
			animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
					.animate(mSwipeDownView.findViewById(R.id.toplayout))
					.translationX(toRightSide ? swipeOnOffset : 0)
					.alpha(1)
					.setDuration(animTime)
					.setInterpolator(new PauseInterpolator(mSwipeDownView.findViewById(R.id.toplayout).getTranslationX(), pWidth, toRightSide ? swipeOnOffset : 0, animTime, animPauseTime))
					.setListener(new AnimatorListenerAdapter() {
						// Set when clearAnimatorsForView cancels this set for a newer gesture, so
						// the end callback does not hide side views that the new gesture is
						// showing.
						private boolean canceled = false;
						
						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
							canceled = true;
							Log.d("PAUSE_INTER", "Animation Canceled");
						}
						
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
							if (canceled) {
								Log.d("PAUSE_INTER", "Returned because animation was Canceled");
							} else {
								Log.d("PAUSE_INTER", "Animation ended");
								if (!isOnStateVisible() || !toRightSide) {
									swipeDownView.findViewById(R.id.leftViewBg)
										.setVisibility(View.INVISIBLE);
								}
								swipeDownView.findViewById(R.id.leftViewItem)
								.setVisibility(View.INVISIBLE);
								swipeDownView.findViewById(R.id.rightViewBg)
									.setVisibility(View.INVISIBLE);
								swipeDownView.findViewById(R.id.rightViewItem)
									.setVisibility(View.INVISIBLE);
							}
						}
					
					}));
			
			// A rightward swipe uncovers the left side: leftViewBg pauses at -width + pWidth and
			// settles at -width + swipeOnOffset, and leftViewItem pauses at 0 and settles hidden
			// at minus its own width.
			if (toRightSide) {
				animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
						.animate(mSwipeDownView.findViewById(R.id.leftViewBg))
						.translationX(-mSwipeDownView.getWidth()+ swipeOnOffset)
						.alpha(1)
						.setDuration(animTime)
						.setInterpolator(new PauseInterpolator(mSwipeDownView.findViewById(R.id.leftViewBg).getTranslationX(), -mSwipeDownView.getWidth() + pWidth, -mSwipeDownView.getWidth()+ swipeOnOffset, animTime, animPauseTime))
						.setListener(null));
				animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
						.animate(mSwipeDownView.findViewById(R.id.leftViewItem))
						.translationX(-mSwipeDownView.findViewById(R.id.leftViewItem).getWidth())
						.alpha(1)
						.setDuration(animTime)
						.setInterpolator(new PauseInterpolator(mSwipeDownView.findViewById(R.id.leftViewItem).getTranslationX(), 0, -mSwipeDownView.findViewById(R.id.leftViewItem).getWidth(), animTime, animPauseTime))
						.setListener(null));
			} else {
				// A leftward swipe uncovers the right side; pWidth is negative here, so both right
				// views pause at width + pWidth and settle at width, just past the right edge.
				animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
					.animate(mSwipeDownView.findViewById(R.id.rightViewBg))
					.translationX(mSwipeDownView.getWidth())
					.alpha(1)
					.setDuration(animTime)
					.setInterpolator(new PauseInterpolator(mSwipeDownView.findViewById(R.id.rightViewBg).getTranslationX(), mSwipeDownView.getWidth() + pWidth, mSwipeDownView.getWidth(), animTime, animPauseTime))
					.setListener(null));
				animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
						.animate(mSwipeDownView.findViewById(R.id.rightViewItem))
						.translationX(mSwipeDownView.getWidth())
						.alpha(1)
						.setDuration(animTime)
						.setInterpolator(new PauseInterpolator(mSwipeDownView.findViewById(R.id.rightViewItem).getTranslationX(), mSwipeDownView.getWidth() + pWidth, mSwipeDownView.getWidth(), animTime, animPauseTime))
						.setListener(null));
			}
	}

	@Override
	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(listener);
	}
	
	/**
	 * Returns every part of the row to rest over the short animation time. leftViewBg keeps
	 * on_state_width showing when the on state is shown and the item is on. The adapter must be a
	 * ReorderExpandableListViewAdapter whose getItem takes the header-adjusted flat position.
	 */
	private void restorePosition() {
		clearAnimatorsForView(mSwipeDownView);
		// The fresh list is stored before the position lookup, so an early return still leaves an
		// empty entry for this view.
		animatorsMap.put(mSwipeDownView, new ArrayList<ViewPropertyAnimator>());
		int position;
		try {
			position = getPositionForView(mSwipeDownView) - getHeaderViewsCount();
		} catch (Exception ex) {
			return;
		}
		ListItem item = (ListItem) ((ReorderExpandableListViewAdapter) getExpandableListAdapter()).getItem(position);

		animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
				.animate(mSwipeDownView.findViewById(R.id.toplayout))
				.translationX(0)
				.alpha(1)
				.setDuration(mAnimationTime)
				.setInterpolator(null)
				.setListener(null));
		int swipeOnOffset = getResources().getDimensionPixelOffset(R.dimen.on_state_width);
		int leftViewBgPos = -mSwipeDownView.getWidth();
		if (onStateVisible && item.isListItemOn()) {
			leftViewBgPos += swipeOnOffset;
		}
		animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
				.animate(mSwipeDownView.findViewById(R.id.leftViewBg))
				.translationX(leftViewBgPos)
				.alpha(1)
				.setDuration(mAnimationTime)
				.setInterpolator(null).setListener(null));
		animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
				.animate(mSwipeDownView.findViewById(R.id.leftViewItem))
				.translationX(-mSwipeDownView.findViewById(R.id.leftViewItem).getWidth())
				.alpha(1)
				.setDuration(mAnimationTime)
				.setInterpolator(null).setListener(null));
		animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
				.animate(mSwipeDownView.findViewById(R.id.rightViewBg))
				.translationX(mSwipeDownView.getWidth())
				.alpha(1)
				.setDuration(mAnimationTime)
				.setInterpolator(null).setListener(null));
		animatorsMap.get(mSwipeDownView).add(ViewPropertyAnimator
				.animate(mSwipeDownView.findViewById(R.id.rightViewItem))
				.translationX(mSwipeDownView.getWidth())
				.alpha(1)
				.setDuration(mAnimationTime)
				.setInterpolator(null).setListener(null));
	}

	@SuppressLint("Recycle")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Editing mode sends every event through the drag path and never swipes.
		if (editing) {
			return onEditingTouchEvent(ev);
		} else {
			
			if (mSwipeEnabled) {
				// Width is read lazily because it is not known at construction.
				if (mViewWidth < 2) {
					mViewWidth = getWidth();
				}
		
				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					// Swiping is paused while the list is being scrolled
					if (mSwipePaused) {
						return super.onTouchEvent(ev);
					}
		
					Rect rect = new Rect();
					int childCount = getChildCount();
					int[] listViewCoords = new int[2];
					getLocationOnScreen(listViewCoords);
					// Raw coordinates minus the list's screen location give list-relative
					// coordinates, matching getHitRect, which reports child bounds in the parent's
					// coordinates.
					int x = (int) ev.getRawX() - listViewCoords[0];
					int y = (int) ev.getRawY() - listViewCoords[1];
					View child;
					for (int i = getHeaderViewsCount(); i < childCount; i++) {
						child = getChildAt(i);
						if (child != null) {
							child.getHitRect(rect);

							if (rect.contains(x, y)) {
								// Prefers the row's swiping subview, falling back to the whole row
								// when the id is unset or the row lacks it.
								if (mSwipingLayout > 0) {
									View swipingView = child
											.findViewById(mSwipingLayout);

									if (swipingView != null) {
										mSwipeDownView = swipingView;
										mSwipeDownChild = child;
										break;
									}
								}
		
								mSwipeDownChild = child;
								mSwipeDownView = child;
								break;
							}
						}
					}
			
					int position = -1;
					if (mSwipeDownView != null) {
						try {
							position = getPositionForView(mSwipeDownView)
									- getHeaderViewsCount();
						} catch (Exception e) {
						}
		
						// With a delegate, the row's packed type picks isGroupEnabled or
						// isChildEnabled. Every permitted branch does the same setup: record x and
						// position, create a tracker, cancel the view's running animators and
						// report the start. A refused row leaves the tracker null, so later moves
						// ignore the gesture.
						if (position != AdapterView.INVALID_POSITION) {
							if (enabledDelegate != null) {
								long listPos = getExpandableListPosition(position);
								if (ExpandableListView.getPackedPositionType(listPos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
									int groupIndex = ExpandableListView.getPackedPositionGroup(listPos);
									if (enabledDelegate.isGroupEnabled(groupIndex)) {
										mDownX = ev.getRawX();
										mDownPosition = position;
				
										mVelocityTracker = VelocityTracker.obtain();
										mVelocityTracker.addMovement(ev);
										
										clearAnimatorsForView(mSwipeDownView);
				
										if (cellSwipeListener != null) {
											cellSwipeListener.onCellBeganSwipe(position);
										}
									}
								} else if (ExpandableListView.getPackedPositionType(listPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
									int groupIndex = ExpandableListView.getPackedPositionGroup(listPos);
									int childIndex = ExpandableListView.getPackedPositionChild(listPos);
									if (enabledDelegate.isChildEnabled(groupIndex, childIndex)) {
										mDownX = ev.getRawX();
										mDownPosition = position;
				
										mVelocityTracker = VelocityTracker.obtain();
										mVelocityTracker.addMovement(ev);
										
										clearAnimatorsForView(mSwipeDownView);
				
										if (cellSwipeListener != null) {
											cellSwipeListener.onCellBeganSwipe(position);
										}
									}
								}
							} else {
								mDownX = ev.getRawX();
								mDownPosition = position;
		
								mVelocityTracker = VelocityTracker.obtain();
								mVelocityTracker.addMovement(ev);
								
								clearAnimatorsForView(mSwipeDownView);
		
								if (cellSwipeListener != null) {
									cellSwipeListener.onCellBeganSwipe(position);
								}
							}
						}
					}
					// The list still sees ACTION_DOWN for pressed state and clicks, and returning
					// true keeps the following events of the gesture coming here.
					super.onTouchEvent(ev);
		
					// Return true because we want to receive next events like
					// ACTION_MOVE and ACTION_UP
					return true;
				}
		
				case MotionEvent.ACTION_CANCEL: {
					break;
				}
		
				case MotionEvent.ACTION_UP: {
					// No tracker means no permitted row began a swipe.
					if (mVelocityTracker == null) {
						break;
					}
		
					float deltaX = ev.getRawX() - mDownX;
					mVelocityTracker.addMovement(ev);
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocityX = Math.abs(mVelocityTracker.getXVelocity());
					float velocityY = Math.abs(mVelocityTracker.getYVelocity());
		
					boolean swipe = false;
					boolean swipeRight = false;
					// Dragging past a quarter of the width swipes toward deltaX; at 1080 px that
					// is 270 px. Otherwise a mostly horizontal fling within the platform limits
					// and in an allowed direction is checked, and the result then depends on
					// deltaX reaching a fifth of the width, 216 px at 1080.
					if (Math.abs(deltaX) > mViewWidth / 4 && mSwiping) {
						swipe = true;
						swipeRight = deltaX > 0;
					} else if (mMinFlingVelocity <= velocityX
							&& velocityX <= mMaxFlingVelocity
							&& velocityY < velocityX && mSwiping
							&& isSwipeDirectionValid(mVelocityTracker.getXVelocity())) {
						boolean deltaXTime = deltaX >= mViewWidth * 0.2f;
						swipe = true;
						swipeRight = mVelocityTracker.getXVelocity() > 0;
						swipe = deltaXTime;
					}
					if (swipe) {
						slideOutView(mSwipeDownView, mSwipeDownChild, mDownPosition,
								swipeRight);
						
					} else {
						restorePosition();
					}
					// Swipe state resets after either outcome; the running animations hold their
					// own view references.
					mVelocityTracker = null;
					mDownX = 0;
					mSwipeDownView = null;
					mSwipeDownChild = null;
					mDownPosition = AdapterView.INVALID_POSITION;
					mSwiping = false;
		
					break;
				}
		
				case MotionEvent.ACTION_MOVE: {
					// Moves are ignored when no swipe began or while the list is touch-scrolling.
					if ( mVelocityTracker == null || mSwipePaused ) {
						break;
					}

					mVelocityTracker.addMovement(ev);
					float deltaX = ev.getRawX() - mDownX;
					// A move in a disallowed direction moves the origin to the current x and
					// zeroes the delta, so the row does not follow the finger that way.
					if (isSwipeDirectionValid(deltaX)) {
						
						final ViewParent parent = getParent();
						if ( parent != null ) {
							parent.requestDisallowInterceptTouchEvent(true);
						}

						// Swiping also starts when toplayout is already offset, so a row caught
						// mid-animation can be grabbed again without passing the slop. A copied
						// ACTION_CANCEL is sent to the list so it drops the pressed highlight and
						// its own handling of the gesture.
						if (Math.abs(deltaX) > mSlop || Math.abs(mSwipeDownView.findViewById(R.id.toplayout).getTranslationX()) > 0) {
							mSwiping = true;
							requestDisallowInterceptTouchEvent(true);
		
							// Cancel ListView's touch (un-highlighting the item)
							MotionEvent cancelEvent = MotionEvent.obtain(ev);
							cancelEvent
									.setAction(MotionEvent.ACTION_CANCEL
											| (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
							super.onTouchEvent(cancelEvent);
						}
					} else {
						mDownX = ev.getRawX();
						deltaX = 0;
					}
		
					// toplayout follows the finger; the right views sit at width + deltaX and the
					// left ones at deltaX minus a width. With width 1080 and deltaX -200 the right
					// views sit at 880, uncovering 200 px. Returning true skips super so the list
					// does not scroll.
					if (mSwiping) {
						mSwipeDownView.findViewById(R.id.leftViewBg).setVisibility(View.VISIBLE);
						mSwipeDownView.findViewById(R.id.leftViewItem).setVisibility(View.VISIBLE);
						mSwipeDownView.findViewById(R.id.rightViewBg).setVisibility(View.VISIBLE);
						mSwipeDownView.findViewById(R.id.rightViewItem).setVisibility(View.VISIBLE);
						
						ViewHelper.setTranslationX(mSwipeDownView.findViewById(R.id.toplayout), deltaX);
		
						ViewHelper.setTranslationX(mSwipeDownView.findViewById(R.id.rightViewBg),
							mSwipeDownView.getWidth() + deltaX);
						ViewHelper.setTranslationX(mSwipeDownView.findViewById(R.id.rightViewItem),
								mSwipeDownView.getWidth() + deltaX);
						ViewHelper.setTranslationX(mSwipeDownView.findViewById(R.id.leftViewBg),
							deltaX - mSwipeDownView.getWidth());
						ViewHelper.setTranslationX(mSwipeDownView.findViewById(R.id.leftViewItem),
								deltaX - mSwipeDownView.findViewById(R.id.leftViewItem).getWidth());
						return true;
					}
					break;
				}
				}
			}
			return super.onTouchEvent(ev);
		}
	}

	
	/**
	 * Only the scroll state matters: swipes pause during SCROLL_STATE_TOUCH_SCROLL and resume for
	 * fling or idle.
	 */
	private AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				mSwipePaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// A null listener is replaced by the internal pause listener; any other listener replaces
		// it, after which scrolling no longer sets mSwipePaused.
		if (l == null) {
			super.setOnScrollListener(makeScrollListener());
		} else {
			super.setOnScrollListener(l);
		}
	}

	/**
	 * rtlSign mirrors the direction on API 17 and later in RTL layouts. Example: START with deltaX
	 * -50 in LTR gives -50 < 0, allowed; in RTL, deltaX +50 gives -1 * 50 < 0, also allowed. BOTH
	 * allows every delta.
	 */
	private boolean isSwipeDirectionValid(float deltaX) {
		int rtlSign = 1;
		if (Build.VERSION.SDK_INT >= 17) {
			rtlSign = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1
					: 1;
		}
		switch (mSwipeDirection) {
		case START:
			return rtlSign * deltaX < 0;
		case END:
			return rtlSign * deltaX > 0;
		default:
			return true;
		}
	}

	@Override
	protected void layoutChildren() {
		// Recycled rows lose their translations, so after every layout each row whose item is on
		// gets leftViewBg moved to minus its width plus on_state_width and made visible. With a
		// 1080 px view and a 40 px offset that is -1040, showing a 40 px strip. Rows whose item is
		// off are left untouched.
		super.layoutChildren();

		if (isOnStateVisible()) {
			int swipeOnOffset = getResources().getDimensionPixelOffset(R.dimen.on_state_width);
			for (int i = 0; i < this.getChildCount(); i++) {
				View swipingView = this.getChildAt(i).findViewById(mSwipingLayout);

				if (swipingView == null) {
					continue;
				}

				int position = -1;
				try {
					position = getPositionForView(swipingView) - getHeaderViewsCount();
				} catch (Exception e) {
				}
				if (position != AdapterView.INVALID_POSITION) {
					ListItem item = (ListItem) ((ReorderExpandableListViewAdapter) getExpandableListAdapter()).getItem(position);
					if (item.isListItemOn()) {
						View leftView = swipingView.findViewById(R.id.leftViewBg);
						
						if (leftView != null) {
							float translation = -leftView.getWidth() + swipeOnOffset;
							ViewHelper.setTranslationX(leftView, translation);
							leftView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the run into three phases: an overshooting approach to the pause fraction, a hold,
	 * then an anticipating move to the end.
	 */
	class PauseInterpolator implements Interpolator {
		float totalValue;
		float pauseValue;
		float animTime;
		float endValue;
		int numBounces = 0;

		private OvershootInterpolator overshootInterp;
		private AnticipateInterpolator anticipateInterp;

		public PauseInterpolator(float startVal, float pauseVal, float endVal, long duration, long pauseDuration) {
			if (startVal > endVal) {
				totalValue = startVal - endVal;
				// pauseValue is the fraction of the total distance, measured from the start, at
				// which the hold happens. Start 400, pause 300, end 0 give total 400 and
				// pauseValue (400 - 300) / 400 = 0.25.
				pauseValue = Math.abs((startVal - pauseVal) * 1.0f/totalValue);
			} else {
				totalValue = endVal - startVal;
				pauseValue = Math.abs((pauseVal - startVal) * 1.0f/totalValue);
			}
			// Each moving phase takes half of the non-pause time as a fraction of the whole,
			// computed with long division before scaling. Duration 1200 and pause 750 give 450 / 2
			// = 225, so 225 / 1200 = 0.1875, leaving 0.625 for the hold.
			animTime = ((duration - pauseDuration)/2)*1.0f/duration;
			endValue = endVal;
			overshootInterp = new OvershootInterpolator(1.5f);
			anticipateInterp = new AnticipateInterpolator(1.5f);
		}

	    @Override
	    public float getInterpolation(float input) {
	    	float interpVal;
	    	
	    	// Negative input is passed through unchanged.
	    	if (input < 0.0f) {
	    		return input;
	    	}
	    	
	    	if (input < animTime) {
	    		//Value between 0 and pause
	    		interpVal = (1.0f * input) / animTime;
	    		// Overshoot with tension 1.5 briefly carries the value past pauseValue before it
	    		// settles there.
	    		interpVal = overshootInterp.getInterpolation(interpVal);
	    		interpVal = interpVal * pauseValue;
	    	} else if (input > (1.0f - animTime)) { //If input is > end of the waiting period
	    		// The last phase is rescaled to 0 to 1 and mapped from pauseValue to 1;
	    		// anticipation first dips back below pauseValue.
	    		interpVal = (input - (1 - animTime))/animTime;
	    		interpVal = anticipateInterp.getInterpolation(interpVal);
	    		interpVal = pauseValue + (1 - pauseValue) * interpVal;
	    	} else {
	    		interpVal = pauseValue;
	    	}
	        return interpVal;
	    }
	}

	/**
	 * Runnable that reposts itself to the list each pass while scrolling. startScrolling is
	 * ignored while already scrolling, so the direction changes only after a stop.
	 * stopScrolling(false) sets an abort flag that the next run honours.
	 */
	private class DragScroller implements Runnable {
		private boolean mAbort;
		private long mPrevTime;
		private long tStart;
		private boolean mScrolling = false;
		public static final int DOWN = 1;
		public static final int UP = 0;
		private int scrollDir;
		private float mScrollSpeed;
		private long mCurrTime;
		private int dy;
		private float dt;

		public void startScrolling(int dir) {
			if (!mScrolling) {
				mAbort = false;
				mScrolling = true;
				tStart = SystemClock.uptimeMillis();
				mPrevTime = tStart;
				scrollDir = dir;
				ReorderExpandableListView.this.post(this);
			}
		}

		public void stopScrolling(boolean now) {
			if (now) {
				mScrolling = false;
			} else {
				mAbort = true;
			}
		}

		public void run() {
			if (mAbort) {
				mScrolling = false;
				return;
			}

			final int first = ReorderExpandableListView.this
					.getFirstVisiblePosition();
			final int last = ReorderExpandableListView.this
					.getLastVisiblePosition();

			final int count = ReorderExpandableListView.this.getCount();
			final int padTop = ReorderExpandableListView.this.getPaddingTop();
			final int listHeight = ReorderExpandableListView.this.getHeight()
					- padTop - ReorderExpandableListView.this.getPaddingBottom();

			// Scrolling stops by itself at either end: upward when item 0 sits at the top padding,
			// downward when the last item's bottom is inside the list.
			if (scrollDir == UP) {
				View v = ReorderExpandableListView.this.getChildAt(0);
				if (v == null) {
					mScrolling = false;
					return;
				} else {
					if (first == 0 && v.getTop() == padTop) {
						mScrolling = false;
						return;
					}
				}

				// Speed is 0.5 px per millisecond; a positive value moves content down, which
				// reveals earlier rows.
				mScrollSpeed = 0.5f;
			} else {
				View v = ReorderExpandableListView.this.getChildAt(last - first);
				if (v == null) {
					mScrolling = false;
					return;
				} else {
					if (last == count - 1
							&& v.getBottom() <= listHeight + padTop) {
						mScrolling = false;
						return;
					}
				}

				mScrollSpeed = -0.5f;
			}

			mCurrTime = SystemClock.uptimeMillis();
			// dt is the time since the previous pass (zero on the first). With dt 16 ms, dy is 8
			// for upward and -8 for downward, clamped to one list height.
			dt = mCurrTime - mPrevTime;
			dy = Math.round(mScrollSpeed * dt);
			int movePos;
			// The first visible item anchors upward scrolling and the last anchors downward
			// scrolling; its top shifts by dy.
			if (dy >= 0) {
				dy = Math.min(listHeight, dy);
				movePos = first;
			} else {
				dy = Math.max(-listHeight, dy);
				movePos = last;
			}

			final View moveItem = ReorderExpandableListView.this
					.getChildAt(movePos - first);
			int top = moveItem.getTop() + dy;
			// Keeps item 0 from moving below the top padding.
			if (movePos == 0 && top > padTop) {
				top = padTop;
			}

			// Relayout and invalidate run right away so the list and the floating snapshot redraw
			// before the next pass.
			ReorderExpandableListView.this.setSelectionFromTop(movePos, top
					- padTop);
			ReorderExpandableListView.this.layoutChildren();
			ReorderExpandableListView.this.invalidate();

			mPrevTime = mCurrTime;
			ReorderExpandableListView.this.post(this);
		}
	}

}
