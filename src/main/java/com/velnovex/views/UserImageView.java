/*
 * Shows a user's profile picture on top of a swatch backing, with a spinner while it loads. Three
 * children are stacked in order: the swatch filling the view, the photo inset by 4 pixels, and the
 * spinner over the same region. setUser cancels any pending load, clears the photo and shows the
 * spinner. It then loads from the user's profile_pic file, or else from a picture URL built from
 * fbid, or else shows the default image. Callbacks hide the spinner, and an error falls back to
 * the default. setImage shows a local resource and hides the swatch.
 */
package com.velnovex.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velnovex.R;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class UserImageView extends RelativeLayout {

	private ImageView imageView;
	private ImageView overlayImageView;
	private ParseUser user;
	private ProgressBar activityView;

	/**
	 * Target pixel size for the Picasso resize; the setters only affect later setUser calls.
	 */
	private int imageWidth = 40;
	private int imageHeight = 40;

	public UserImageView(Context context) {
		super(context);
		initView();
	}

	public UserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public UserImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	private void initView() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		overlayImageView = new ImageView(getContext());
		overlayImageView.setImageResource(R.drawable.icon_swatch);
		addView(overlayImageView, params);

		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The 4-pixel margin leaves the swatch visible as a border around the photo.
		params.setMargins(4, 4, 4, 4);

		imageView = new ImageView(getContext());
		addView(imageView, params);

		activityView = new ProgressBar(getContext());
		activityView.setIndeterminate(true);
		activityView.setVisibility(View.INVISIBLE);
		// Reuses the photo's parameters, so the spinner is centred over the same inset area.
		addView(activityView, params);
	}

	public ParseUser getUser() {
		return user;
	}

	public void setUser(ParseUser user) {
		this.user = user;
		// Cancelling first stops an earlier user's pending load from overwriting this user's
		// picture.
		Picasso.with(getContext()).cancelRequest(imageView);
		activityView.setVisibility(View.VISIBLE);
		imageView.setImageDrawable(null);
		// setImage hides the swatch, so it is turned back on for every user.
		overlayImageView.setVisibility(VISIBLE);

		// A stored profile_pic file takes precedence over fbid when both are present.
		if (user != null && user.has("profile_pic")
				&& user.getParseFile("profile_pic") != null) {
			ParseFile file = user.getParseFile("profile_pic");
			if (file != null) {

				Picasso.with(getContext())
						.load(Uri.parse(file.getUrl()))
						.centerCrop()
						.resize(getImageWidth(), getImageHeight())
						.into(imageView, new Callback() {

							@Override
							public void onSuccess() {
								activityView.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onError() {
								activityView.setVisibility(View.INVISIBLE);
								imageView
										.setImageResource(R.drawable.default_profile_pic);
							}
						});
			} else {
				activityView.setVisibility(View.INVISIBLE);
				imageView.setImageResource(R.drawable.default_profile_pic);
			}
		} else if (user != null && user.has("fbid")) {
			// Asks for a 100 by 100 square picture, which is then centre-cropped and resized to
			// imageWidth by imageHeight.
			String pathString = "https://graph.facebook.com/"
					+ user.getString("fbid")
					+ "/picture?type=square&width=100&height=100";
			Picasso.with(getContext())
					.load(Uri.parse(pathString))
					.centerCrop()
					.resize(getImageWidth(), getImageHeight())
					.into(imageView, new Callback() {

						@Override
						public void onSuccess() {
							activityView.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onError() {
							activityView.setVisibility(View.INVISIBLE);
							imageView
									.setImageResource(R.drawable.default_profile_pic);
						}
					});
		} else {
			// A null user, or one with neither field, gets the default picture at once without any
			// request.
			activityView.setVisibility(View.INVISIBLE);
			imageView.setImageResource(R.drawable.default_profile_pic);
		}
	}

	public void setImage(int imageResId) {
		// Cancelling first stops an in-flight profile load from replacing the resource once it
		// completes.
		Picasso.with(getContext()).cancelRequest(imageView);
		imageView.setImageResource(imageResId);
		activityView.setVisibility(View.INVISIBLE);
		overlayImageView.setVisibility(INVISIBLE);
	}

}
