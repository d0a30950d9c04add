/*
 * Lists configuration invites with a swipe-left or tap-to-reveal delete action and an in-place
 * name editor for editing mode. getView binds each ConfigInvite to a cached ViewHolder and tags
 * the edit text, the delete button and the delete label with the row position, and those tags are
 * how later clicks and edits find their invite. A single shared DeleteGestureListener tracks at
 * most one open row through its viewHolder field: opening slides the row's top layer left and the
 * delete label and its background in from the right edge, and closing reverses this. Deletions and
 * name changes go out to a ConfigInviteListListener by position. setListView must be called before
 * setEditing(true) for scrolling to settle an open row.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velnovex.R;
import com.velnovex.manager.ConfigManager;
import com.velnovex.models.ConfigInvite;
import com.velnovex.utils.Util;
import com.velnovex.views.UserImageView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.parse.ParseUser;

public class ConfigsAdapter extends VelnovexBaseAdapter<ConfigInvite> implements
		OnEditorActionListener, OnClickListener {

	private boolean editing;

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Leaving edit mode closes any row whose delete action is open. Entering it installs the
	 * gesture listener's scroll listener, but only when a list view has already been set.
	 */
	public void setEditing(boolean editing) {

		this.editing = editing;

		if (editing == false) {
			if (deleteGestureListener != null) {
				if (deleteGestureListener.deleteOpen) {
					deleteGestureListener.animateCloseDelete();
				}
			}
		} else {

			if (listView != null)
				listView.setOnScrollListener(deleteGestureListener
						.makeScrollListener());
		}
	}

	private ConfigInviteListListener configInviteListListener;

	public ConfigInviteListListener getConfigInviteListListener() {
		return configInviteListListener;
	}

	public void setConfigInviteListListener(
			ConfigInviteListListener configInviteListListener) {
		this.configInviteListListener = configInviteListListener;
	}

	/**
	 * One instance serves every row, so only one row can be open at a time.
	 */
	private DeleteGestureListener deleteGestureListener = new DeleteGestureListener();

	private ListView listView;

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public ConfigsAdapter(Context ctx) {
		super(ctx);
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources()
				.getDisplayMetrics();
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean performed = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {// if done is clicked.

			v.clearFocus();

			if (configInviteListListener != null)
				configInviteListListener.onNameChanged((Integer) v.getTag(), v
						.getText().toString());

			Util.showKeyboard(getContext(), ((EditText) v), false);

			performed = true;
		}
		return performed;
	}

	/**
	 * padding holds the accumulated horizontal drag in pixels and is kept at zero or below, so
	 * only leftward drags move the row. lastX and currentx are raw screen X positions used to
	 * measure each move step.
	 */
	public class DeleteGestureListener implements OnTouchListener,
			OnClickListener, OnFocusChangeListener {
		private int padding = 0;
		private int lastX = 0;
		private int currentx = 0;
		public boolean deleteOpen;

		public boolean scrolling;

		private ViewHolder viewHolder;

		public DeleteGestureListener() {
			super();
		}

		/**
		 * Sets scrolling only while the state is 1 (the finger is dragging the list), which makes
		 * onTouch settle any part-dragged row instead of moving it.
		 */
		public OnScrollListener makeScrollListener() {
			return new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView absListView,
						int scrollState) {
					Log.i("SWIPEDISMISS",
							"SEtEnabled: scrollState:" + scrollState
									+ " enabled" + (scrollState != 1));
					scrolling = scrollState == 1;
				}

				@Override
				public void onScroll(AbsListView absListView, int i, int i1,
						int i2) {
				}
			};
		}

		/**
		 * Needs viewHolder to be set. The top layer moves left by the delete label's width, and
		 * the label and its background move to the bottom layout's width minus that width, so they
		 * fill the gap. For example, with a 1080 px row and a 200 px label, the top layer goes to
		 * -200 and the label to 880. The touch listener put on the edit text lets the next touch
		 * there close or drag the open row.
		 */
		public void animateOpenDelete() {
			deleteOpen = true;
			int offset = viewHolder.rightTextView.getWidth() * -1;
			viewHolder.rightTextView.setVisibility(View.VISIBLE);
			viewHolder.rightBGView.setVisibility(View.VISIBLE);
			// If the label sits at or left of zero, it is first placed at the right edge so that
			// it slides in rather than jumping.
			if (viewHolder.rightTextView.getTranslationX() <= 0) {
				ViewHelper.setTranslationX(viewHolder.rightTextView,
						viewHolder.bottomLayout.getWidth());
				ViewHelper.setTranslationX(viewHolder.rightBGView,
						viewHolder.bottomLayout.getWidth());
			}
			int animTime = 100;
			ViewPropertyAnimator.animate(viewHolder.topLayout)
					.translationX(offset).setInterpolator(null)
					.setListener(null).setDuration(animTime);

			ViewPropertyAnimator.animate(viewHolder.rightTextView)
					.translationX(viewHolder.bottomLayout.getWidth() + offset)
					.setInterpolator(null).setListener(null)
					.setDuration(animTime);

			ViewPropertyAnimator.animate(viewHolder.rightBGView)
					.translationX(viewHolder.bottomLayout.getWidth() + offset)
					.setInterpolator(null).setListener(null)
					.setDuration(animTime);
			viewHolder.titleEditText.setOnTouchListener(this);
			viewHolder.titleEditText.clearFocus();
		}

		/**
		 * Nulls viewHolder at the end, so it must only be called while a row is held; the next
		 * gesture then finds its row again from the touched view.
		 */
		public void animateCloseDelete() {
			deleteOpen = false;
			int animTime = 100;
			ViewPropertyAnimator.animate(viewHolder.topLayout)
					.translationX(0f).setInterpolator(null).setListener(null)
					.setDuration(animTime);

			ViewPropertyAnimator.animate(viewHolder.rightTextView)
					.translationX(viewHolder.bottomLayout.getWidth())
					.setInterpolator(null).setListener(null)
					.setDuration(animTime);
			ViewPropertyAnimator.animate(viewHolder.rightBGView)
					.translationX(viewHolder.bottomLayout.getWidth())
					.setInterpolator(null).setListener(null)
					.setDuration(animTime);
			viewHolder.titleEditText.setOnTouchListener(null);
			viewHolder = null;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (scrolling) {

				if (viewHolder != null) {
					// Settles on half of half the label width. For a 200 px label the offset is
					// -100, so a drag to -30 closes and a drag to -70 opens.
					int offset = viewHolder.rightTextView.getWidth() * -1 / 2;
					if (padding >= offset * .5) {
						animateCloseDelete();
					} else if (padding < offset * .5) {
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
				lastX = (int) event.getRawX();
				currentx = (int) event.getRawX();

				// A touch that lands off the open row's edit text closes it and returns false so
				// that view handles the touch normally. A touch on the edit text starts the drag
				// from the fully open offset.
				if (viewHolder != null) {
					int offset = viewHolder.rightTextView.getWidth() * -1;
					if (v.equals(viewHolder.titleEditText) == false) {
						animateCloseDelete();
						return false;
					} else {
						padding = offset;
					}
				} else if (viewHolder == null) {

					// walk up the view tree to find the row's holder
					View aView = v;
					// Climbs parent views until one has a ViewHolder tag, which getView sets on
					// each row root; the loop ends only when such an ancestor is found.
					while (viewHolder == null) {
						if (aView.getTag() != null
								&& aView.getTag() instanceof ViewHolder) {
							viewHolder = (ViewHolder) aView.getTag();
						}
						aView = (View) aView.getParent();
					}

					int offset = viewHolder.rightTextView.getWidth() * -1;
					// Places the background and label no further left than the fully open position
					// before the drag begins.
					if(ViewHelper.getTranslationX(viewHolder.rightBGView) < viewHolder.bottomLayout.getWidth() + offset)
					{
						ViewHelper.setTranslationX(viewHolder.rightBGView,
								viewHolder.bottomLayout.getWidth() + offset);
						ViewHelper.setTranslationX(viewHolder.rightTextView,
								viewHolder.bottomLayout.getWidth() + offset);
					}
				}

			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				currentx = (int) event.getRawX();

				// Adds the step since the last event to the total drag, then clamps it so that a
				// rightward drag past closed stays at zero.
				padding += currentx - lastX;
				lastX = currentx;
				if (padding > 0) {
					padding = 0;

				}

				if (viewHolder != null) {
					ViewHelper.setTranslationX(viewHolder.topLayout, padding);
					ViewHelper.setTranslationX(viewHolder.rightBGView,
							viewHolder.bottomLayout.getWidth() + padding);
					ViewHelper.setTranslationX(viewHolder.rightTextView,
							viewHolder.bottomLayout.getWidth() + padding);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				if (viewHolder != null) {
					// Here the threshold comes from the listitem_backgroundwidth dimension, not
					// from the label's measured width. For a 200 px dimension the offset is -100
					// and the cut-off is -50, as in the scroll case.
					int offset = (int) (listView.getContext().getResources()
							.getDimension(R.dimen.listitem_backgroundwidth) * -1) / 2;

					if (padding >= offset * .5) {
						animateCloseDelete();
					} else if (padding < offset * .5) {
						animateOpenDelete();
					}
				}

				padding = 0;
				lastX = 0;
				currentx = 0;

			}

			// Consumes every other event so the drag keeps receiving the gesture.
			return true;
		}

		@Override
		public void onClick(View v) {

			// The delete button toggles: it closes the open row, or finds its own row by climbing
			// parents and opens it.
			if (v.getId() == R.id.delete_button) {
				if (deleteOpen) {
					if (viewHolder != null)
						animateCloseDelete();
				} else {

					if (viewHolder == null) {
						View aView = v;
						while (viewHolder == null) {
							if (aView.getTag() != null
									&& aView.getTag() instanceof ViewHolder) {
								viewHolder = (ViewHolder) aView.getTag();
							}
							aView = (View) aView.getParent();
						}
					}

					animateOpenDelete();
				}
			} else if (v.getId() == R.id.rightViewItem) {
				if (viewHolder != null) {
					// The invite index is read from the delete button's tag, which getView sets to
					// the row position.
					int inviteIndex = (Integer) viewHolder.deleteButton
							.getTag();
					if (configInviteListListener != null)
						configInviteListListener.onInviteDelete(inviteIndex);

					animateCloseDelete();
				}
			} else if (v.getId() == R.id.title_edit_text) {
				if (deleteOpen) {

					if (viewHolder != null)
						animateCloseDelete();
				} else {
					v.requestFocus();
				}
			}

		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus while a row is open closes it and gives focus up, so the field is not
			// edited under the delete action. Losing focus reports the current text as the row's
			// new name.
			if (v.getId() == R.id.title_edit_text) {
				if (hasFocus) {
					if (deleteOpen) {
						if (viewHolder != null) {
							animateCloseDelete();
							v.clearFocus();
						}
					}
				} else // update old name.
				{
					if (configInviteListListener != null)
						configInviteListListener.onNameChanged(
								(Integer) v.getTag(),
								((EditText) v).getText().toString());
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		ViewHolder vh = null;

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.row_account_config,
					null);

			vh = new ViewHolder();

			vh.innerContainer = (RelativeLayout) convertView
					.findViewById(R.id.innerContainer);
			vh.titleText = (TextView) convertView.findViewById(R.id.title_text);
			vh.titleEditText = (EditText) convertView
					.findViewById(R.id.title_edit_text);
			vh.detailText = (TextView) convertView
					.findViewById(R.id.detail_text);
			vh.icon = (UserImageView) convertView
					.findViewById(R.id.leftmenu_btn_icon);
			vh.checkMarkImage = (ImageView) convertView
					.findViewById(R.id.check_icon);
			vh.deleteButton = (ImageView) convertView
					.findViewById(R.id.delete_button);
			vh.rightTextView = (TextView) convertView
					.findViewById(R.id.rightViewItem);
			vh.rightBGView = (View) convertView.findViewById(R.id.rightViewBg);
			vh.leftTextView = (TextView) convertView
					.findViewById(R.id.leftViewItem);
			vh.leftBGView = (View) convertView.findViewById(R.id.leftViewBg);

			vh.bottomLayout = (View) convertView.findViewById(R.id.bottomlayout);
			vh.topLayout = (View) convertView.findViewById(R.id.toplayout);

			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();

		// A recycled row must not keep the offsets of a row left open at another position.
		boolean keepOpen = vh == deleteGestureListener.viewHolder
				&& Integer.valueOf(position).equals(vh.deleteButton.getTag());
		if (!keepOpen) {
			if (vh == deleteGestureListener.viewHolder) {
				deleteGestureListener.viewHolder = null;
				deleteGestureListener.deleteOpen = false;
				vh.titleEditText.setOnTouchListener(null);
			}
			// Running animations are cancelled first so that they don't move the row after the
			// offsets are reset to closed.
			ViewPropertyAnimator.animate(vh.topLayout).cancel();
			ViewPropertyAnimator.animate(vh.rightTextView).cancel();
			ViewPropertyAnimator.animate(vh.rightBGView).cancel();
			ViewHelper.setTranslationX(vh.topLayout, 0);
			ViewHelper.setTranslationX(vh.rightTextView, vh.bottomLayout.getWidth());
			ViewHelper.setTranslationX(vh.rightBGView, vh.bottomLayout.getWidth());
		}

		// EVENTS
		vh.deleteButton.setOnClickListener(this);

		vh.titleEditText.setOnEditorActionListener(this);

		vh.titleEditText.setOnClickListener(deleteGestureListener);
		vh.titleEditText.setOnFocusChangeListener(deleteGestureListener);

		// Each bind re-tags these views because recycled rows change position, and the click and
		// edit handlers read the position from these tags.
		vh.rightTextView.setTag(Integer.valueOf(position));
		vh.rightTextView.setOnClickListener(deleteGestureListener);

		vh.deleteButton.setTag(Integer.valueOf(position));
		vh.deleteButton.setOnClickListener(deleteGestureListener);

		ConfigInvite invite = getDataProvider().get(position);
		vh.titleText.setText(invite.getOwnerNickName());
		vh.titleEditText.setText(invite.getOwnerNickName());

		vh.titleEditText.setTag(Integer.valueOf(position));
		vh.deleteButton.setTag(Integer.valueOf(position));

		vh.icon.getLayoutParams().height = dpToPx(48);
		vh.icon.getLayoutParams().width = dpToPx(48);
		vh.icon.setImageWidth(dpToPx(48));
		vh.icon.setImageHeight(dpToPx(48));
		vh.icon.setUser(invite.getConfigOwner());

		// The check mark shows only when the invite's config ID matches the current config ID,
		// ignoring case; a null ID never matches.
		if (invite.getConfigId() != null
				&& invite.getConfigId().equalsIgnoreCase(
						ConfigManager.sharedManager().getCurrentConfigID())) {
			vh.checkMarkImage.setVisibility(View.VISIBLE);
		} else {
			vh.checkMarkImage.setVisibility(View.GONE);
		}

		switch (invite.getStatus()) {
			case STATUS_ACCEPTED:
				vh.detailText.setText("Allowed");
				break;
			case STATUS_DENIED:
				vh.detailText.setText("Denied");
				break;
			case STATUS_PENDING_INVITE_ACCEPT:
				vh.detailText.setText("Invite Sent");
				break;
			case STATUS_PENDING_REQUEST_ACCEPT:
				vh.detailText.setText("Request Sent");
				break;
			case STATUS_REVOKED:
				vh.detailText.setText("Revoked");
				break;
			case STATUS_DEFAULT_OWNER:
				vh.detailText.setText("Owner");
				break;


		}


		// In editing mode, rows owned by the current user stay read-only; only other owners' rows
		// get the name editor and the delete button.
		if (isEditing()
				&& invite.getConfigOwner().getObjectId()
				.equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId()) == false) {
			vh.titleText.setVisibility(View.INVISIBLE);
			vh.detailText.setVisibility(View.GONE);
			vh.checkMarkImage.setVisibility(View.GONE);
			vh.titleEditText.setVisibility(View.VISIBLE);
			vh.deleteButton.setVisibility(View.VISIBLE);
		} else {
			vh.titleText.setVisibility(View.VISIBLE);
			vh.detailText.setVisibility(View.VISIBLE);
			vh.titleEditText.setVisibility(View.INVISIBLE);
			vh.deleteButton.setVisibility(View.GONE);
		}

		return convertView;

	}

	static class ViewHolder {
		public View headerLayout;
		public UserImageView icon;
		public TextView titleText;
		public EditText titleEditText;
		public TextView detailText;
		public ImageView checkMarkImage;
		public ImageView deleteButton;

		public RelativeLayout innerContainer;

		public TextView leftTextView;
		public TextView rightTextView;
		public View leftBGView;
		public View rightBGView;

		public View bottomLayout;
		public View topLayout;

	}

	/**
	 * Positions passed here are the adapter positions taken from the view tags.
	 */
	public interface ConfigInviteListListener {
		void onInviteDelete(int position);

		void onNameChanged(int position, String text);
	}
}
