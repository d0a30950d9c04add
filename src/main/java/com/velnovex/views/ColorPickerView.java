/*
 * Shows a row of saved color swatches with a brightness slider, and owns a separate full-size
 * color-wheel panel that it adds to its own parent the first time the wheel opens. Swatch colors
 * are read from the shared swatch store at construction, and again whenever a local broadcast
 * reports that configuration was loaded from cloud or cache. Adding or deleting a swatch updates
 * that store and saves the configuration. Choices made on the wheel, the slider or a tapped swatch
 * go to an optional ColorPickerListener as a color and a brightness, and updateUI pushes values
 * back in. The colorWheelUp and colorWheelAnimating flags gate opening and closing, so only one
 * transition runs at a time.
 */
package com.velnovex.views;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.SwatchManager;
import com.velnovex.manager.TutorialManager;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.Util;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.ArrayList;

/**
 * The view is its own listener for clicks, long clicks, slider changes and wheel changes. onClick
 * dispatches on view id, and swatch boxes reach its default branch because each box's id is set to
 * its color value.
 */
public class ColorPickerView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, ColorPicker.OnColorChangedListener {
	
	/**
	 * Optional; each callback site checks it for null, so the view works without one.
	 */
	private ColorPickerListener listener;
	private ColorPicker picker;
	/**
	 * True from the end of an open transition until the end of the close animation; public so
	 * callers can read whether the wheel panel is up.
	 */
	public boolean colorWheelUp = false;
	/**
	 * Set for the span of an open or close transition; both methods return early while it is set,
	 * and the add and close buttons ignore taps then.
	 */
	private boolean colorWheelAnimating = false;
	private SeekBar brightnessSeekBar;
	private LinearLayout addColor;
	private LinearLayout swatchContainer;
	private ImageView downCloseImg;
	/**
	 * Inflated with no parent and hidden in init; openColorWheel attaches it to this view's parent
	 * at full size.
	 */
	public View colorPickerLayout;
	public ImageView openColorPanelAddImage;
	private ImageView brightnessSmallImg;
	private TextView off_txt;
	private TextView titleTextView;
	private TextView setDefaultText;
	/**
	 * Holds the most recently shown set-default dialog so its buttons can dismiss it.
	 */
	protected Dialog dialog;
	private ImageView centerknob;
	
	/**
	 * Rebuilds the swatch row when either configuration-loaded action arrives, because the swatch
	 * store may have changed; other actions are ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD") ||
					action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE"))
			{
				reloadColorSwatches();
			}
		}
	};
	
	public ColorPickerView(Context context) {
		super(context);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.color_pallete, null);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Views found with findViewById come from the row layout inflated into this view, while those
	 * found through colorPickerLayout come from the detached panel, so each id must be looked up
	 * on the matching root.
	 */
	private void init(){
		inflate(getContext(), R.layout.color_pallete, this);
		colorPickerLayout = inflate(getContext(), R.layout.color_picker, null);
		colorPickerLayout.setVisibility(View.GONE);
		downCloseImg = (ImageView) colorPickerLayout.findViewById(R.id.down_close_img);
		downCloseImg.setOnClickListener(this);
		brightnessSmallImg = (ImageView) findViewById(R.id.brightness_small);
		openColorPanelAddImage = (ImageView) findViewById(R.id.open_add_color);
		picker = (ColorPicker) colorPickerLayout.findViewById(R.id.picker);
		picker.setWhiteBrighnessWheel();
		setDefaultText = (TextView) colorPickerLayout.findViewById(R.id.set_default_text);
		setDefaultText.setOnClickListener(this);
		off_txt = (TextView) findViewById(R.id.off_txt);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
		brightnessSeekBar.setOnSeekBarChangeListener(this);
		centerknob = (ImageView) colorPickerLayout.findViewById(R.id.saturation_knob);
		// The saturation knob sits in the panel and is handed to the picker; the first-open
		// tutorial chain later anchors to the same view.
		picker.addSaturationKnob(centerknob);
		addColor = (LinearLayout) findViewById(R.id.addColor);
		swatchContainer = (LinearLayout) findViewById(R.id.swatch_container);
		
		// Stored swatch strings may lack a leading '#'; addColorSwatch handles both forms.
		ArrayList<SwatchManager.Swatch> swatches = SwatchManager.sharedManager().getSwatches();
		for (int i = 0; i < swatches.size(); i++){
			addColorSwatch(swatches.get(i).getSwatchColor());
		}
		
		addColor.setOnClickListener(this);
		picker.setOnColorChangedListener(this);
		swatchContainer.setOnClickListener(this);
		titleTextView = (TextView) colorPickerLayout.findViewById(R.id.group_name);
		// unregisterReceiver removes every filter registered for this receiver, so the reset in
		// onAttachedToWindow clears these two registrations before adding its own.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
				new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
				new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE"));
	}	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
		// Clearing first keeps a re-attached view from holding duplicate registrations, which
		// would rebuild the swatches more than once per broadcast.
		manager.unregisterReceiver(broadcastReceiver);
		manager.registerReceiver(broadcastReceiver,
				new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
		manager.registerReceiver(broadcastReceiver,
				new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE"));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detaching drops the registration so a removed view stops reacting to configuration
		// broadcasts; a later attach restores it.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
		super.onDetachedFromWindow();
	}
	
	/**
	 * INVISIBLE keeps the space of both controls, unlike setDefaultButtonVisibile, which uses
	 * GONE.
	 */
	public void hideGroupModeOnlyButtons()
	{
		setDefaultText.setVisibility(View.INVISIBLE);
		downCloseImg.setVisibility(View.INVISIBLE);
	}
	
	public void reloadColorSwatches()
	{
		// Clearing first stops the row from doubling up; because boxes are recreated, any
		// delete-mode selection is lost.
		swatchContainer.removeAllViews();
		ArrayList<SwatchManager.Swatch> swatches = SwatchManager.sharedManager().getSwatches();
		for (int i = 0; i < swatches.size(); i++){
			addColorSwatch(swatches.get(i).getSwatchColor());
		}
	}
	
	public void setDefaultButtonVisibile(boolean visible)
	{
		setDefaultText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
		
	public ColorPickerListener getListener() {
		return listener;
	}

	public void setListener(ColorPickerListener listener) {
		this.listener = listener;
	}
	
	public void setColor(int color)
	{
		picker.setColor(color);
	}
	
	/**
	 * A programmatic setProgress reaches onProgressChanged with fromUser false, so neither the
	 * listener nor the off label is touched; updateUI handles the labels.
	 */
	public void setBrightness(int brightness)
	{
		brightnessSeekBar.setProgress(brightness);
	}
	
	public void setColorAndBrightness(int color,int brightness){
		setColor(color);
		setBrightness(brightness);
	}
	
	/**
	 * Builds a 35dp square box with 1dp margins on every side, colored from a hex string with or
	 * without '#'. The parsed color also becomes the view id, which routes the box's clicks to the
	 * default branch of onClick, and the tag keeps the raw string. A malformed string makes
	 * Color.parseColor throw IllegalArgumentException, which is not caught here.
	 */
	private void addColorSwatch(String color){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts dp to pixels; at density 2.0 the 35dp side becomes 70px and the 1dp margin 2px.
		int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
		int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		params.height = value;
		params.width = value;
		params.leftMargin = paddingValue;
		params.topMargin = paddingValue;
		params.rightMargin = paddingValue;
		params.bottomMargin = paddingValue;
		ColorBoxOutlined colorBox = new ColorBoxOutlined(getContext());
		// Swatches saved from the wheel are stored without '#', so the else branch adds it before
		// parsing, e.g. "FF0000" becomes "#FF0000", parsed to 0xFFFF0000.
		if(color.contains("#")){
			colorBox.setId(Color.parseColor(color));
			colorBox.setBackgroundColor(Color.parseColor(color));
		}else{
			colorBox.setId(Color.parseColor("#"+color));
			colorBox.setBackgroundColor(Color.parseColor("#"+color));
		}
		
		colorBox.setOnLongClickListener(this);
		colorBox.setLayoutParams(params);

		colorBox.setTag(color);
		colorBox.setOnClickListener(this);
		colorBox.setSelected(false);
		
		// Inserting at the current child count appends the box at the end of the row.
		swatchContainer.addView(colorBox, swatchContainer.getChildCount());
	}
	
	public void openColorWheel(){
		openColorWheel(true);
	}
	
	/**
	 * Does nothing while the wheel is up or a transition runs. The listener hears (true, true) at
	 * the start and (true, false) once the panel is shown; without animation both arrive back to
	 * back. The first call needs this view's parent to be a RelativeLayout, since the panel is
	 * added there.
	 */
	@SuppressWarnings("deprecation")
	public void openColorWheel(boolean animated) {
		
		if(!colorWheelUp && !this.colorWheelAnimating)
		{
			this.colorWheelAnimating = true;
			if (listener != null)
				listener.colorPickerVisibilityChanged(true, true);
			
			// The panel is attached once and stays in the parent; later opens reuse it.
			if (colorPickerLayout.getParent() == null) // Not already part of view hierarchy
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				((RelativeLayout)getParent()).addView(colorPickerLayout, params);
				((RelativeLayout)getParent()).bringChildToFront(ColorPickerView.this);
			}
			
			if (!animated)
			{
				if (listener != null)
					listener.colorPickerVisibilityChanged(true, false);
				
				// Passes the picker's own color with forceUpdate true, so setColor runs even
				// though the value is unchanged.
				updateUI(picker.getColor(), brightnessSeekBar.getProgress(), titleTextView.getText().toString(), true);
				colorWheelUp = true;
				colorWheelAnimating = false;
			}
			else // Animated
			{
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom);
				// The platform long animation time replaces any duration in the animation
				// resource.
				int duration = this.getResources().getInteger(android.R.integer.config_longAnimTime);
				anim.setDuration(duration);
				
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (listener != null)
							listener.colorPickerVisibilityChanged(true, false);
						
						updateUI(picker.getColor(), brightnessSeekBar.getProgress(), titleTextView.getText().toString(), true);
						colorWheelUp = true;
						colorWheelAnimating = false;
						
						// TutorialManager.colorWheelCount is static, so it counts animated opens
						// across all instances. On the first one, three tutorials chain through
						// their finished callbacks: pick a color at the pointer, then the
						// saturation knob, then the close button. On the third one, the
						// add-favorite and set-default tutorials chain. Non-animated opens never
						// reach this code and do not increment the count.
						if (TutorialManager.colorWheelCount == 0)
						{
							// Get the pointer position
							float x = picker.pointerWithinPickerPostition[0];
							float y = picker.pointerWithinPickerPostition[1];
							float size = picker.mColorPointerHaloRadius;
							
							// Get the pointer absolute position
							Rect highlightRect = new Rect();
							picker.getGlobalVisibleRect(highlightRect);
							// Builds a 2*size square around the pointer in screen coordinates by
							// shifting the picker's global rect by the translation offset plus the
							// pointer position, with x and y swapped and x negated. With offset
							// 300, x 100, y 50 and size 20, left grows by 330 and top by 180,
							// giving a 40 by 40 square.
							highlightRect.left = highlightRect.left + (int)(picker.mTranslationOffset + y - size);
							highlightRect.top = highlightRect.top + (int)(picker.mTranslationOffset - x - size);
							highlightRect.right = (int)(highlightRect.left + 2 * size);
							highlightRect.bottom = (int)(highlightRect.top + 2 * size);
							// A negative inset enlarges the rect, here by 8dp on every side, which
							// is 16px at density 2.
							int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, getContext().getResources().getDisplayMetrics());
							highlightRect.inset(px, px);
							
							TutorialManager.showTutorialInView(R.drawable.tut_colorwheel_move_select_color, picker, TutorialManager.Anchor.TOP_RIGHT, TutorialManager.Anchor.TOP_LEFT, highlightRect, new TutorialManager.TutorialCallback() {
								
								@Override
								public void tutorialFinished() {
									TutorialManager.showTutorialInView(R.drawable.tut_colorwheel_rotate_add_white, centerknob, TutorialManager.Anchor.CENTER, TutorialManager.Anchor.CENTER, false, new TutorialManager.TutorialCallback() {
										
										@Override
										public void tutorialFinished() {
											TutorialManager.showTutorialInView(R.drawable.tut_colorwheel_close, downCloseImg, TutorialManager.Anchor.LEFT, TutorialManager.Anchor.RIGHT, 5);
										}
									});
								}
							});
						}
						else if (TutorialManager.colorWheelCount == 2)
						{
							TutorialManager.showTutorialInView(R.drawable.tut_colorwheel_add_favorite, openColorPanelAddImage, TutorialManager.Anchor.BOTTOM_LEFT, TutorialManager.Anchor.TOP, -4, new TutorialManager.TutorialCallback() {
								
								@Override
								public void tutorialFinished() {
									TutorialManager.showTutorialInView(R.drawable.tut_colorwheel_set_power_on_default, setDefaultText, TutorialManager.Anchor.TOP_RIGHT, TutorialManager.Anchor.BOTTOM, 5);
								}
							});
						}
						
						TutorialManager.colorWheelCount++;
					}
				});
				
				colorPickerLayout.startAnimation(anim);
			}
		}
	}

	public void closeColorWheel(){
		closeColorWheel(true);
	}
	
	/**
	 * Acts only when the wheel is up and idle. The panel is hidden before the slide-out starts,
	 * and with animated false the duration is 0. colorWheelUp and colorWheelAnimating are cleared
	 * only in the end callback.
	 */
	@SuppressWarnings("deprecation")
	public void closeColorWheel(boolean animated) {
		if(colorWheelUp && !colorWheelAnimating){
			colorWheelAnimating = true;
			
			if (listener != null)
				listener.colorPickerVisibilityChanged(false, true);
			
			colorPickerLayout.setVisibility(View.GONE);
			
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
			int duration = this.getResources().getInteger(android.R.integer.config_longAnimTime);
			anim.setDuration(animated ? duration : 0);
			
			
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Requires that this view's parent sits inside a LinearLayout and that the
					// context is a BaseACBActivity; the top of that layout is padded by the action
					// bar height.
					LinearLayout parentLayout = (LinearLayout)((ViewGroup)getParent()).getParent();
					parentLayout.setPadding(0, ((BaseACBActivity)getContext()).getActionBar().getHeight(), 0, 0);
					
					if (listener != null)
						listener.colorPickerVisibilityChanged(false, false);
					
					ColorPickerView.this.colorWheelUp = false;
					colorWheelAnimating = false;
				}
			});
			
			colorPickerLayout.startAnimation(anim);
			// Restores the row's add icon, which onClick swaps to a plus when it opens the wheel.
			openColorPanelAddImage.setImageResource(R.drawable.color_icon);
		}
	}

	/**
	 * The preview and the reported default both use the current slider value; the OK button calls
	 * openColorWheel, which returns at once if the wheel is already up.
	 */
	private void showSaveDialog(String groupName,int color,String header){
		  LayoutInflater li = LayoutInflater.from(getContext());
		  View promptsView = li.inflate(R.layout.dialog_set_default_color, null);
		  TextView message = (TextView) promptsView.findViewById(R.id.groupname_tv);
		  message.setText(groupName);
		  // The slider value 0..255 becomes the preview's alpha, so progress 128 on red gives
		  // 0x80FF0000, a half-transparent red.
		  int swatchColor = Color.argb(brightnessSeekBar.getProgress(),Color.red(color),Color.green(color),Color.blue(color));
		  RelativeLayout colorLayout = (RelativeLayout) promptsView.findViewById(R.id.color_selected_layout);
		  colorLayout.setBackgroundColor(swatchColor);
		  Button cancel = (Button) promptsView.findViewById(R.id.cancel_btn);
		  Button ok = (Button) promptsView.findViewById(R.id.ok_btn);
		  cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		  ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openColorWheel();
					if(listener != null)
						listener.defaultColorChanged(picker.getColor(), brightnessSeekBar.getProgress());
					dialog.dismiss();
				}
			});
		  
		  dialog = new Dialog(getContext(), R.style.VelnovexSetDefaultColorDialog);
		  dialog.setContentView(promptsView);
		  dialog.show();
	}
	
	public void updateUI(int color,int brightness,String title){
		updateUI(color, brightness, title, false);
	}
	
	/**
	 * The wheel is set only when the color differs or forceUpdate is true, but the slider is
	 * always set. Brightness 0 shows the off text and hides the small icon; any positive value
	 * does the reverse.
	 */
	public void updateUI(int color,int brightness,String title, boolean forceUpdate){
	  if(picker.getColor() !=color || forceUpdate)
	  {
		  picker.setColor(color);		  
	  }
	  brightnessSeekBar.setProgress(brightness);
	  brightnessSmallImg.setVisibility(brightness>0 ? View.VISIBLE : View.INVISIBLE);
	  off_txt.setVisibility(brightness>0 ? View.INVISIBLE: View.VISIBLE);
	  titleTextView.setText(title);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The first tap while the panel is GONE opens the wheel and makes the panel visible
		// (openColorWheel itself does not), and later taps save the wheel's current color as a new
		// swatch.
		case R.id.addColor:
			if (colorWheelAnimating)
				return;
			
			if(colorPickerLayout.getVisibility() == View.GONE){
				openColorWheel();
				 colorPickerLayout.setVisibility(VISIBLE);
				 openColorPanelAddImage.setImageResource(R.drawable.plus_icon_small);
			}else{
				String colors = SharedPrefManager.sharedManager().getSharedDataString("COLOR_SWATCHES_PREF");
				// A duplicate is detected when the color's hex text, with '#' removed, appears
				// anywhere in the saved swatch preference string; a match shows an alert instead.
				if(!colors.contains(Util.toHexString(picker.getColor()).replace("#", ""))){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
					// These boxes get 2dp margins, while boxes built by addColorSwatch get 1dp.
					int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
					params.height = value;
					params.width = value;
					params.leftMargin = paddingValue;
					params.topMargin = paddingValue;
					params.rightMargin = paddingValue;
					params.bottomMargin = paddingValue;
					ColorBoxOutlined colorBox = new ColorBoxOutlined(getContext());
					colorBox.setId(picker.getColor());
					colorBox.setOnLongClickListener(this);
					colorBox.setLayoutParams(params);
					
					colorBox.setTag(picker.getColor()+","+picker.getAngle()+","+picker.getAngle()+","+picker.getColorBrighnessPaint().getAlpha()+","+picker.getColor());
					
					Log.d("Swatch details :", picker.getColor()+","+picker.getAngle()+","+picker.getAngle()+","+ picker.getColorBrighnessPaint().getAlpha() +","+picker.getColor());
					
					// Stored without '#', which is the form addColorSwatch and the delete branch
					// both accept; saveConfiguration then persists the change.
					SwatchManager.Swatch swatch = SwatchManager.sharedManager().new Swatch();
					swatch.setSwatchColor(Util.toHexString(picker.getColor()).replace("#", ""));
					SwatchManager.sharedManager().addSwatch(swatch);
					ConfigManager.sharedManager().saveConfiguration(null);
					
					colorBox.setBackgroundColor(picker.getColor());
					colorBox.setOnClickListener(this);
					colorBox.setSelected(false);
					
					swatchContainer.addView(colorBox, swatchContainer.getChildCount());
					
					// Scroll to end
					final Handler handler = new Handler();
					// The 100ms delay lets layout include the new box in the container width
					// before scrolling to x = content width minus viewport width, e.g. 800 - 600 =
					// 200. It requires that the container's parent is a HorizontalScrollView.
					handler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
					      HorizontalScrollView scrollView = (HorizontalScrollView) swatchContainer.getParent();
					      int x = swatchContainer.getWidth() - scrollView.getWidth();
					      scrollView.smoothScrollTo(x, 0);
					  }
					}, 100L);
				}else{
					VelnovexDialog.showAlertDialog(R.id.Dialog_Color_Picker_Message, "", "Swatch already exists");
				}
			}	
			break;
			
		// Tapping empty space in the row leaves delete mode: each swatch is deselected and its
		// delete icon removed.
		case R.id.swatch_container:
			for (int i = 0; i < swatchContainer.getChildCount(); i++){
				View view = swatchContainer.getChildAt(i);
				view.setSelected(false);
				View delView = view.findViewById(R.id.deleteBtn);
				if (delView != null)
				{
					((RelativeLayout)view).removeView(delView);
				}
			}			
			break;
			
			
		case R.id.down_close_img : 
			if(!colorWheelAnimating)
				closeColorWheel();
			break;
		case R.id.set_default_text:
			showSaveDialog(titleTextView.getText().toString(), picker.getColor(),"");
			break;
		// Swatch boxes land here. An unselected box applies its color, and a box selected by a
		// long press is deleted. Exceptions are caught and printed, so they do not leave onClick.
		default:
			try {
				if (v.isSelected() == false) // Selected is false and not in deleting state (Normal State)
				{
					int color = 0;
					
					Drawable background = v.getBackground();
					if (background instanceof ColorDrawable)
						color = ((ColorDrawable) background).getColor();
					
					// Picking a swatch while brightness is 0 raises it to 255, so the chosen color
					// is not shown as off.
					if (brightnessSeekBar.getProgress() == 0)
						brightnessSeekBar.setProgress(255);
					
					if (listener != null)
						listener.colorChanged(color, brightnessSeekBar.getProgress());
					
					updateUI(color, brightnessSeekBar.getProgress(), titleTextView.getText().toString());
					
					for (int i = 0; i < swatchContainer.getChildCount(); i++){
						View view = swatchContainer.getChildAt(i);
						view.setSelected(false);
						View delView = view.findViewById(R.id.deleteBtn);
						if (delView != null)
						{
							((RelativeLayout)view).removeView(delView);
						}
					}
				}
				else // Currently selected. Remove it (Deleting State)
				{
					// Stored entries are matched by parsed color value rather than by tag, with
					// '#' added when missing before parsing.
					swatchContainer.removeView(v);
					Drawable background = v.getBackground();
					int color = 0;
					if (background instanceof ColorDrawable)
						color = ((ColorDrawable) background).getColor();
					
					ArrayList<SwatchManager.Swatch> swatches = SwatchManager.sharedManager().getSwatches();
					for (int i = 0; i < swatches.size(); i++){
						String stored = swatches.get(i).getSwatchColor();
						int col = Color.parseColor(stored.contains("#") ? stored : "#"+stored);
						if(col == color){
							SwatchManager.sharedManager().removeSwatch(swatches.get(i));
						}
					}
					
					ConfigManager.sharedManager().saveConfiguration(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Clears delete mode on the other swatches, overlays a centered delete icon on this box and
	 * marks it selected, so the next tap deletes it. The box must be a RelativeLayout with a
	 * ColorDrawable background, and returning true consumes the press so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		for (int i = 0; i < swatchContainer.getChildCount(); i++) // remove delete buttons from all swatches
		{
			View view = swatchContainer.getChildAt(i);
			view.setSelected(false);
			View delView = view.findViewById(R.id.deleteBtn);
			if (delView != null)
			{
				((RelativeLayout)view).removeView(delView);
			}
		}
		
		Drawable background = v.getBackground();
		int color = ((ColorDrawable) background).getColor();
		// Get swatch color
		if (background instanceof ColorDrawable)
			color = ((ColorDrawable) background).getColor();
		
		ImageView img = new ImageView(getContext());
		img.setImageDrawable(getResources().getDrawable(R.drawable.delete_swatch));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		img.setLayoutParams(params);
		img.setId(R.id.deleteBtn);
		((RelativeLayout) v).addView(img);
		((RelativeLayout) v).invalidate();
		((RelativeLayout) v).setBackgroundColor(color);
		((RelativeLayout) v).invalidate();
			
		v.setSelected(true);
		return true;
	}
	
	/**
	 * Only user drags are handled. The listener call goes through MethodCallLimiter as a Runnable
	 * rather than directly, and it captures the color at drag time. The labels update at once
	 * through updateUI.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
		if(fromUser){
			final int color = picker.getColor();
			MethodCallLimiter.doWorkWithLimit(R.id.Dialog_Color_Picker_Message, 500, false, new Runnable() {
				
				@Override
				public void run() {
					if(listener!= null) listener.colorChanged(color,progress);
				}
			});
		updateUI(picker.getColor(), progress, titleTextView.getText().toString());	
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Turning the wheel while brightness is 0 raises the slider to 255 and refreshes the labels.
	 * The listener then gets each change with the current slider value, whether or not it came
	 * from touch.
	 */
	@Override
	public void onColorChanged(int color,boolean changedByTouch) {
		if (brightnessSeekBar.getProgress() == 0)
		{
			brightnessSeekBar.setProgress(255);
			updateUI(picker.getColor(), 255, titleTextView.getText().toString());	
		}
		
		if(listener != null)listener.colorChanged(color,brightnessSeekBar.getProgress());
	}
	
	/**
	 * colorChanged reports live changes, and defaultColorChanged comes only from the set-default
	 * dialog's OK. colorPickerVisibilityChanged fires twice per transition, with animating true at
	 * the start and false at the end.
	 */
	public interface ColorPickerListener{
		public void colorChanged(int color,int brightness);
		public void defaultColorChanged(int color,int brightness);
		public void colorPickerVisibilityChanged(boolean visible, boolean animating);
	}
}
