/*
 * Runs a setup screen where newly found, uncommissioned velnovex devices appear as coloured icons
 * and are dragged onto group rows to pair them. Local broadcasts fill the waiting list
 * uncommissionedVelnovex. Only its first five entries get an icon in velnoVexHolder, each lit in a
 * colour taken from a five-colour pool, and the rest show as an overflow count. A drag starts in
 * onTouch, and onDrag on listHolder tracks the group row under the finger and calls onDropInGroup.
 * That method hands the device to VelnovexMasterManager.assignVelnovex, then updates the rows,
 * icons and colour pool. Dropping on the top row creates a group whose name is typed inline and
 * saved by setUpCell.
 */
package com.velnovex.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletedListener;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.utils.ColorConversion;
import com.velnovex.utils.GlowUtil;
import com.velnovex.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the touch listener of each icon and the drag listener of listHolder. The fields
 * draggedVelnovexIndex and itemIndexUnderDragPosition carry the drag's source and target between
 * these callbacks and onDropInGroup.
 */
public class SetupFragment extends BaseFragment implements View.OnTouchListener, View.OnDragListener
{
	private TextView moreIlumis;
	private LayoutInflater inflater;
	/**
	 * headerGroup backs the top "New Group" row that receives drops meant to create a group;
	 * cellGroup is the group being created from such a drop until setUpCell names it.
	 */
	private Group headerGroup, cellGroup;
	private LinearLayout listHolder, velnoVexHolder;
	private ArrayList<Group> groupArray;
	private TextSwitcher velnovexSearchStateText;
	private boolean initialSearchDone;
	private ProgressBar searchActivity;

	/**
	 * Index of the listHolder row currently glowing under the drag; -1 when the drag is over no
	 * row or no drag is in progress.
	 */
	private int itemIndexUnderDragPosition = -1;
	private Handler handler = new Handler();
	/**
	 * Becomes true 500 ms after startDetecting, and only then are uncommissioned discoveries
	 * accepted by the receiver.
	 */
	private boolean searching = false;

	int colorCount = 0;
	int [] defaultColors = {
			  0xFF0000FF,	//blue
			  0xFF00FF00,	//green
			  0xFFFF0000,	//red
			  0xFFFF00FF,	//purple
			  Color.parseColor("#FF7F00"), //orange
			};
	
	/**
	 * Pool of free icon colours. Colours are taken from the front and returned to the end, so with
	 * the full pool the first two velnovex get blue and green; releasing blue then leaves red,
	 * purple, orange, blue.
	 */
	ArrayList<Integer> availableColors = new ArrayList<Integer>();
	/**
	 * Waiting list in discovery order. While five or more entries exist, entries 0 to 4 are
	 * exactly the ones shown as icons, in the same order.
	 */
	private ArrayList<Velnovex> uncommissionedVelnovex = new ArrayList<Velnovex>();
	
	/**
	 * Index into both velnoVexHolder and uncommissionedVelnovex; -1 until a drag starts.
	 */
	private int draggedVelnovexIndex = -1;

	/**
	 * Handles the six actions registered in onCreateView, one per branch; unrecognised actions
	 * fall through every branch and are ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{   
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("com.velnovex.action.VELNOVEX_CONNECTED"))
			{
				byte [] macAddress = intent.getByteArrayExtra("mac_address");
				Log.d(LOG_TAG,"connected velnovex (" + VelnovexSDK.bytesToString(macAddress) + ")");
			}
			else if(action.equals("com.velnovex.action.VELNOVEX_DISCONNECTED"))
			{
				byte[] macAddress = intent.getByteArrayExtra("mac_address");
				Velnovex disconnected = null;
				for (Velnovex i : uncommissionedVelnovex) 
				{
					if (Arrays.equals(i.getMacAddress(), macAddress))
					{
						disconnected = i;
						break;
					}
				}
				if(disconnected != null)
				{
					// Only the first five entries have an icon, so only their removal frees an
					// icon slot.
					boolean hadIcon = uncommissionedVelnovex.indexOf(disconnected) < 5;
					uncommissionedVelnovex.remove(disconnected);
					removeVelnovexIconFromUI(disconnected);
					// After the removal the list has shifted down by one, so entry 4 is the
					// velnovex that just became fifth. With 7 waiting and entry 2 disconnecting, 6
					// remain and the former entry 5 gets the freed slot and a colour.
					if(hadIcon && uncommissionedVelnovex.size() >= 5)
					{
						assignAvailableColorToVelnovex(uncommissionedVelnovex.get(4));
						addVelnovexIconToUI(uncommissionedVelnovex.get(4));
					}
					Log.d(LOG_TAG,"disconnected velnovex (" + VelnovexSDK.bytesToString(macAddress) + ") removed; count=" + uncommissionedVelnovex.size());
				}
			}
			else if(action.equals("com.velnovex.action.VELNOVEX_DISCOVERED_COMMISSIONED"))
			{
				byte [] macAddress = intent.getByteArrayExtra("mac_address");
	
				// A commissioned velnovex that isn't in our configuration belongs elsewhere, so it is
				// disconnected rather than listed.
				Velnovex exist = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);
				if (exist == null) 
				{
					Log.d(LOG_TAG,"commissioned velnovex (" + VelnovexSDK.bytesToString(macAddress) + ") found; disconnect and ignore it");
					VelnovexSDK.sharedManager().disconnectVelnovex(macAddress);
				}
			}
			else if(searching && action.equals("com.velnovex.action.VELNOVEX_DISCOVERED_UNCOMMISSIONED"))
			{
				byte [] macAddress = intent.getByteArrayExtra("mac_address");
				// Duplicate discovery broadcasts for the same MAC address are dropped here, so
				// each device appears once in the waiting list.
				if(isVelnoVexInUncommissioned(macAddress))
					Log.d(LOG_TAG,"uncommissioned velnovex (" + VelnovexSDK.bytesToString(macAddress) + ") already in velnovex waiting to be setup; ignore");
				else 
				{
					//before adding uncommissioned Velnovex, first check if Velnovex exist in configuration.  Ignore Velnovex that already exist in configuration
					Velnovex exist = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);
					if (exist != null) 
					{
						Log.d(LOG_TAG,"uncommissioned velnovex (" + VelnovexSDK.bytesToString(macAddress) + ") already exists in our configuration; ignore");
					} 
					else 
					{
						// The first new velnovex cancels the 10 s timeout and closes the search
						// dialog.
						handler.removeCallbacks(searchTimeOut);
						VelnovexDialog.dismissDialog(R.id.Dialog_Setup_Search_Progress);
						
						// The name is built from the MAC address string, so two waiting devices
						// never share a name.
						Velnovex velnovex = new Velnovex();
						velnovex.setMacAddress(macAddress);
						velnovex.setName("velnovex" + velnovex.getMacAddressString());
						uncommissionedVelnovex.add(velnovex);
						Log.d(LOG_TAG,"uncommissioned velnovex (" + VelnovexSDK.bytesToString(macAddress) + ") found; added to velnovex waiting to be commissioned; count=" + uncommissionedVelnovex.size());
						
						// The sixth and later devices get no icon and no colour; updateSearchText
						// only raises the overflow count for them.
						if(uncommissionedVelnovex.size() <= 5){
							assignAvailableColorToVelnovex(velnovex);
							addVelnovexIconToUI(velnovex);
						}else{
							updateSearchText();
						}
		            }
					}
				}
			else if(action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE") || action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"))
			{
				// Rebuilds every group row, since the group list may have changed with the newly
				// loaded configuration.
				setGroupsData();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_setup, container, false);
		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.acbtitle_setup));
		
		this.inflater = inflater;
		moreIlumis=(TextView)mView.findViewById(R.id.setup_moreilumis);
		moreIlumis.setVisibility(View.GONE);
		initialSearchDone = false;
		
		velnovexSearchStateText=(TextSwitcher)mView.findViewById(R.id.setup_velnovex_search_state);
		velnovexSearchStateText.setFactory(new ViewSwitcher.ViewFactory() 
		{
			public View makeView()
			{
				TextView texView = new TextView(getActivity());
				texView.setGravity(Gravity.CENTER);
				return texView;
			}
		});
			
		listHolder=(LinearLayout)mView.findViewById(R.id.setup_holder);
		velnoVexHolder = (LinearLayout)mView.findViewById(R.id.setup_ilumilayout);

		// Only listHolder receives drag events, so drops are recognised solely over the group
		// rows.
		listHolder.setOnDragListener(this);
		mView.findViewById(R.id.setup_refresh).setOnClickListener(this);
		
		searchActivity = (ProgressBar) mView.findViewById(R.id.search_activity);
		
		// Each action is registered with its own filter on the same receiver; the single
		// unregisterReceiver call in onDestroy removes all of these registrations.
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_CONNECTED"));
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_DISCONNECTED"));
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_DISCOVERED_COMMISSIONED"));
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_DISCOVERED_UNCOMMISSIONED"));
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE"));
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
		
		return mView;
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
		
		// initialSearchDone makes the search start on the first resume after the view is created,
		// or after canDrawerOpen has cleared the flag, rather than on every resume.
		if(!initialSearchDone)
		{
			initialSearchDone = true;
			startDetecting();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Group rows are rebuilt first; the waiting list, icons and colour pool are then reset so
		// that each new activity starts with all five colours free.
		setGroupsData();
		if(velnoVexHolder.getChildCount() > 0)
			velnoVexHolder.removeAllViews();
		
		uncommissionedVelnovex.clear();
		availableColors=new ArrayList<Integer>();
		for (int i = 0; i < defaultColors.length; i++) 
		{
			availableColors.add(defaultColors[i]);
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// Stops a pending search timeout so it cannot run after the fragment is gone.
		handler.removeCallbacks(searchTimeOut);
		
		if(mView != null)
			LocalBroadcastManager.getInstance(mView.getContext()).unregisterReceiver(broadcastReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Linear scan comparing MAC addresses by content with Arrays.equals, since byte arrays compare
	 * by identity with equals.
	 */
	private boolean isVelnoVexInUncommissioned(byte[] macAddress)
	{
		boolean isExist = false;
		for (Velnovex i : uncommissionedVelnovex) 
		{
			if (Arrays.equals(i.getMacAddress(), macAddress))
			{
				isExist = true;
				Log.d(LOG_TAG,"velnovex found; nodeId=" + i.getNodeId()+ ", name=" + i.getName());
				break;
			}
		}
		return isExist;
	}

	private void assignAvailableColorToVelnovex(Velnovex velnovex)
	{
		// Colours come from the front of the pool. When all five are taken, the velnovex is shown in
		// white.
		int color = -1;
		if(availableColors.size() > 0)
			color = availableColors.remove(0);
		
		if(color == -1)
			color = Color.WHITE;
		
		// retryTimes is a single field shared by every velnovex; it is reset here so a fresh
		// colour assignment starts with its full three retries.
		retryTimes = 0;
		assignColorToVelnovex(velnovex, color);
	}
	
	/**
	 * Records the colour on the model at full brightness and sends it to the device. A failed
	 * response re-sends the same colour, so one call makes at most four attempts while retryTimes
	 * is not reset from elsewhere.
	 */
	private void assignColorToVelnovex(final Velnovex velnovex, final int color)
	{
		velnovex.setColor(color);
		velnovex.setPulseColor(color);
		velnovex.setBrightness(1);
	
		VelnovexSDK.sharedManager().setColorWithResp(velnovex.getMacAddress(), ColorConversion.apiColorFromAndroidColorWithBrightness(color, 1f), new IsSuccessCallBack()
		{
			@Override
			public void run(boolean isSuccess) 
			{
				if(!isSuccess)
				{
					Log.e(LOG_TAG, "Unable to set color to " + Util.toHexString(velnovex.getPulseColor())+ " for velnovex " + velnovex.getNodeId());
		            if(retryTimes < 3)
		            {
		            	retryTimes++;
		                assignColorToVelnovex(velnovex, color);
		            }
				}
				else
					Log.d(LOG_TAG, "Color set to " + Util.toHexString(velnovex.getPulseColor()) + " for velnovex " + velnovex.getNodeId());
			}
		});
	}
	
	/**
	 * Lets the drawer open at once only when no velnovex is waiting, stopping the search.
	 * Otherwise it returns false and asks the user through a choice dialog, and any opening
	 * happens later from the dialog callback.
	 */
	@Override
	public boolean canDrawerOpen()
	{
		boolean isOpened = false;
		if(uncommissionedVelnovex.size() == 0)
		{
			searching = false;
			VelnovexMasterManager.sharedManager().stopSearch();
			isOpened = true;
		}
		else
		{
			VelnovexDialog.showChoiceDialog(R.id.Dialog_Setup_Message, getString(R.string.setup_ilumiunpaired_title), getString(R.string.setup_ilumiunpaired_message), getResources().getString(R.string.btn_later), 
					getResources().getString(R.string.btn_cancel), new VelnovexDialog.DialogResultCallback()
			{
				@Override
				public void dialogFinishedWithResult(int result) 
				{
					// For result 1 the search stops, each waiting device is turned on and the
					// drawer opens. The groups menu is chosen 500 ms later and the devices are
					// disconnected after 2000 ms, so the navigation happens before the
					// disconnects.
					if(result == 1)
					{
						searching = false;
						VelnovexMasterManager.sharedManager().stopSearch();
						
						for (Velnovex i : uncommissionedVelnovex)
							VelnovexSDK.sharedManager().turnOn(i.getMacAddress());
						
						((BaseACBActivity)getActivity()).openDrawer(true);
	
						handler.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								((BaseACBActivity)getActivity()).onLeftMenuClicked(Constants.LEFTMENU_GROUPS);
							}
						}, 500);
						
						handler.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								for (Velnovex i : uncommissionedVelnovex)
									VelnovexSDK.sharedManager().disconnectVelnovex(i.getMacAddress());
							}
						}, 2000);
						
						// Clearing the flag makes the next onResume start a new search.
						initialSearchDone = false;
					}
				}
			});
		}
		
		return isOpened;
	}
	
	/**
	 * Skipped while detached, because buildGroups inflates rows into listHolder.
	 */
	private void setGroupsData()
	{
		if (!isDetached())
		{
			groupArray=GroupManager.sharedManager().getGroups();
			buildGroups();
		}
	}
	
	/**
	 * Rows are built so that listHolder row 0 is the header and row i shows groupArray[i-1].
	 * Groups are added from last to first and each is inserted at position 0, so [A,B,C] becomes
	 * C, then B,C, then A,B,C, and finally header,A,B,C.
	 */
	private void buildGroups()
	{
		listHolder.removeAllViews();
		
		for(int i=groupArray.size()-1;i>=0;i--)
		{
			groupArray.get(i).setAddMode(false);
			addLayouts(groupArray.get(i));
		}
		
		// A fresh header group is built on every rebuild; it is never added to groupArray, which
		// keeps the row-to-group offset of one.
		headerGroup=new Group();
		headerGroup.setHeader(true);
		headerGroup.setName("New Group");
		addLayouts(headerGroup);
	}
	
	/**
	 * Counts colour re-sends after failures; see assignColorToVelnovex.
	 */
	private int retryTimes = 0;
	/**
	 * Fires 10 s after startDetecting unless a new velnovex cancels it first. It only refreshes
	 * the status text, and only while the fragment is attached to an activity.
	 */
	private Runnable searchTimeOut=new Runnable() 
	{
		@Override
		public void run() 
		{
			handler.removeCallbacks(searchTimeOut);
			
			if(getActivity() != null)
			{
				updateSearchText();
			}
		}
	};

	/**
	 * Shows the searching text, with a slide-up animation when the previous text was the
	 * all-paired message. It then arms the timeout and shows the spinner, and 500 ms later begins
	 * the search and lets the receiver accept discoveries.
	 */
	private void startDetecting()
	{
		TextView textView = (TextView)velnovexSearchStateText.getCurrentView();
		if(textView.getText().equals(getString(R.string.setup_all_velnovex_paired)))
		{
			velnovexSearchStateText.setText(getString(R.string.setup_searching_for_velnovex));
			Animation animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_velnovex_search_state_up);
			velnovexSearchStateText.startAnimation(animSlideUp);
		}
		else
			velnovexSearchStateText.setText(getString(R.string.setup_searching_for_velnovex));
		
		// After 10 s without a new velnovex, the status text is refreshed.
		handler.postDelayed(searchTimeOut, 10000);

		searchActivity.setVisibility(View.VISIBLE);
		
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				searching = true;
				VelnovexMasterManager.sharedManager().startSearch(getActivity());
			}
		}, 500);
	}
	
	/**
	 * Inflates one group row without a parent and inserts it at the top of listHolder. A group in
	 * add mode keeps its inline editor visible and the header text unset.
	 */
	@SuppressLint("InflateParams")
	private void addLayouts(Group data)
	{
		View convertView=inflater.inflate(R.layout.row_setup, null);
		
		TextView headerText=(TextView)convertView.findViewById(R.id.setup_groupname);
		View addLayout=convertView.findViewById(R.id.setup_addlayout);
		TextView ilumisText=(TextView)convertView.findViewById(R.id.setup_ilumis);
		
		ilumisText.setVisibility(View.INVISIBLE);
		
		if(!data.isAddMode)
		{
			addLayout.setVisibility(View.GONE);
			headerText.setVisibility(View.VISIBLE);
			headerText.setText(data.getName());
			
			// The count appears only for groups that hold at least one velnovex.
			if(data.getiLumiArray()!=null && data.getiLumiArray().size()>0)
			{
				ilumisText.setVisibility(View.VISIBLE);
				ilumisText.setText("" + data.getiLumiArray().size());
			}
		}
		
		// Inserting at 0 is what puts the last row added at the top; buildGroups and setUpCell
		// rely on this order.
		listHolder.addView(convertView,0);
	}
	
	@Override
	public void onClick(View v)
	{
		// Clicks are ignored while the sliding menu is open.
		if(((BaseACBActivity)getActivity()).isSlidingMenuOpen())
			return;
		
		switch (v.getId())
		{
			case R.id.setup_refresh:
				startDetecting();
				break;
		}
	}
	
	/**
	 * Icons are 30 dp squares scaled by Constants.dip, with a 20 dp left gap for every icon after
	 * the first. The tag holds the velnovex itself, which removeVelnovexIconFromUI and
	 * onDropInGroup match by reference.
	 */
	private void addVelnovexIconToUI(Velnovex velnovex)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(30 * Constants.dip, 30 * Constants.dip);
		if(velnoVexHolder.getChildCount() > 0)
			lp.setMargins(20 * Constants.dip, 0, 0, 0);
		
		ImageView view = new ImageView(mView.getContext());
		view.setLayoutParams(lp);
		view.setImageResource(R.drawable.icon_velnovex);
		view.setColorFilter(velnovex.getColor());
		view.setTag(velnovex);
		view.setOnTouchListener(this);
		velnoVexHolder.addView(view);

		updateSearchText();
	}

	/**
	 * Finds the icon whose tag is this very velnovex object. Its colour goes back to the pool only
	 * when an icon existed, so an overflow entry without an icon releases nothing.
	 */
	private void removeVelnovexIconFromUI(Velnovex velnovex)
	{
		View viewToRemove = null;
		for(int i = 0; i < velnoVexHolder.getChildCount(); i++)
		{
			View v = velnoVexHolder.getChildAt(i);
			if(v instanceof ImageView)
			{
				Velnovex velnovexStoredInTag = (Velnovex)v.getTag();
				if(velnovexStoredInTag != null)
				{
					if(velnovexStoredInTag == velnovex)
					{
						viewToRemove = v;
						break;
					}
				}
			}
		}
		
		if(viewToRemove != null)
		{
			velnoVexHolder.removeView(viewToRemove);
			makeColorAvailable(velnovex.getColor());
		}
		
		updateSearchText();
	}
	
	/**
	 * With devices waiting it hides the spinner and shows the overflow count, e.g. 8 waiting gives
	 * "3". With none waiting it returns the colours of any remaining icons to the pool and removes
	 * the icons.
	 */
	private void updateSearchText()
	{
		if(uncommissionedVelnovex.size() > 0)
		{
			searchActivity.setVisibility(View.GONE);
			if(uncommissionedVelnovex.size() > 5){
				moreIlumis.setVisibility(View.VISIBLE);
				moreIlumis.setText(""+(uncommissionedVelnovex.size()-5));
			}else{
				moreIlumis.setVisibility(View.INVISIBLE);
			}
			
			TextView textView = (TextView)velnovexSearchStateText.getCurrentView();
			// The slide-up animation plays only when leaving the all-paired message; otherwise the
			// text is just replaced.
			if(textView.getText().equals(getString(R.string.setup_all_velnovex_paired)))
			{
				velnovexSearchStateText.setText(getString(R.string.setup_drag_velnovex_to_group));
				Animation animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_velnovex_search_state_up);
				velnovexSearchStateText.startAnimation(animSlideUp);
			}
			else
				velnovexSearchStateText.setText(getString(R.string.setup_drag_velnovex_to_group));
		}
		else
		{
			searchActivity.setVisibility(View.VISIBLE);
			
			if(velnoVexHolder.getChildCount() > 0)
			{
				// Colours are released before removeAllViews, since the tags that carry them
				// disappear with the views.
				for(int i = 0; i < velnoVexHolder.getChildCount(); i++)
				{
					ImageView view = (ImageView)velnoVexHolder.getChildAt(i);
					if(view != null)
					{
						Velnovex velnovex = (Velnovex)view.getTag();
						if(velnovex != null) 	makeColorAvailable(velnovex.getColor());
					}
				}
				velnoVexHolder.removeAllViews();
			}
			
			TextView textView = (TextView)velnovexSearchStateText.getCurrentView();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The icon index is also used as an index into uncommissionedVelnovex. Icons are added in
			// list order for the first five entries only, so icon i and entry i refer to the same
			// velnovex.
			draggedVelnovexIndex = velnoVexHolder.indexOfChild(view);
					
			((Vibrator)mView.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
	
			ClipData.Item item = new ClipData.Item("velnoVex");
			String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
			ClipData data = new ClipData(view.getTag().toString(), mimeTypes, item);

			// The listHolder passed as local state has no reader here. The shadow is tinted in the
			// velnovex colour, and the icon is hidden so it looks lifted; ACTION_DRAG_ENDED shows
			// it again if no drop is accepted.
			view.startDrag(data, new ImageDragShadowBuilder().fromResource(getActivity(), R.drawable.icon_velnovex, ((Velnovex)view.getTag()).getColor()), listHolder, 0);

			View.DragShadowBuilder shadowBuilder = new ImageDragShadowBuilder().fromResource(getActivity(), R.drawable.icon_velnovex, getResources().getColor(R.color.velnovex_basecolor));
			view.setVisibility(View.INVISIBLE);
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * Called only for listHolder. ACTION_DRAG_STARTED accepts or declines the whole drag, the
	 * location events move the glow between rows, and a drop over a row starts pairing with that
	 * row's group.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) 
	{
		int action = event.getAction();
		boolean returnValue = false;
		int color = 1;
		int findIndex=0;
		
		switch (action) 
		{
			// Blinks the picked-up velnovex in its own colour. A stale or -1 draggedVelnovexIndex lands
			// in the catch, and listHolder then returns false to decline the drag.
			case DragEvent.ACTION_DRAG_STARTED:
				try 
				{
					byte[] macAddress =  uncommissionedVelnovex.get(draggedVelnovexIndex).getMacAddress();
					for (Velnovex i : uncommissionedVelnovex) 
					{
						if (Arrays.equals(i.getMacAddress(), macAddress))
						{
							color = i.getColor();
							break;
						}
					}
					VelnovexSDK.sharedManager().blinkWithColorWithResp(macAddress, ColorConversion.apiColorFromAndroidColorWithBrightness(color, 1f), 0.2f, 5, null);
					returnValue = true;
				} 
				catch (IndexOutOfBoundsException e)
				{
				}
				break;
	
			case DragEvent.ACTION_DRAG_ENTERED:
				returnValue = true;
				break;
	
			case DragEvent.ACTION_DRAG_LOCATION:
				int [] locOnScreen = new int[2];
				listHolder.getLocationOnScreen(locOnScreen);
				int y = locOnScreen[1];
				// event.getY() is relative to listHolder, so its top on screen is added to compare
				// with the rows' screen positions. With listHolder at screen y 300 and an event at
				// y 120, rows are searched at y 420.
				final int Y = Math.round(event.getY() + y);
				
				findIndex = getItemIndexFromRawYCoordinates(Y);
				// The glow is removed from the old row before it moves to the new one, so at most
				// one row glows.
				if(itemIndexUnderDragPosition != findIndex)
					GlowUtil.stopGlowingView(listHolder.getChildAt(itemIndexUnderDragPosition));
				itemIndexUnderDragPosition = findIndex; 
				
				GlowUtil.startViewGlowing(listHolder.getChildAt(itemIndexUnderDragPosition));
				returnValue = true;
				break;
	
			case DragEvent.ACTION_DRAG_EXITED:
				GlowUtil.stopGlowingView(listHolder.getChildAt(itemIndexUnderDragPosition));
				itemIndexUnderDragPosition = -1;
				returnValue = true;
				break;
	
			case DragEvent.ACTION_DROP:
				GlowUtil.stopGlowingView(listHolder.getChildAt(itemIndexUnderDragPosition));
				
				// A drop outside every row returns false, and ACTION_DRAG_ENDED then reports a
				// failed result and shows the icon again.
				if(itemIndexUnderDragPosition != -1)
				{
					onDropInGroup(itemIndexUnderDragPosition);
					itemIndexUnderDragPosition = -1;
					returnValue = true;
				}
				break;
	
			case DragEvent.ACTION_DRAG_ENDED:
				GlowUtil.stopGlowingView(listHolder.getChildAt(itemIndexUnderDragPosition));
				
				// On a successful drop the icon stays hidden until the pairing result decides
				// whether it comes back or is removed.
				if(!event.getResult())
				{
					View view = velnoVexHolder.getChildAt(draggedVelnovexIndex);
					if(view != null)
						view.setVisibility(View.VISIBLE);
				}
				itemIndexUnderDragPosition = -1;
				returnValue = true;
				break;
		}
		return returnValue;
	}
	
	/**
	 * The index argument and itemIndexUnderDragPosition hold the same value during the call; the
	 * method reads the field. Row 0 creates a group, and row i pairs with groupArray[i-1].
	 */
	private void onDropInGroup(int index)
	{
		final Velnovex velnoVexObj;
		Group group;
		final byte[] macAddress;
		try 
		{
			// The velnovex leaves the waiting list before pairing starts. Later entries shift down
			// one place, which is why entry 4 is later shown as the newly visible fifth icon.
			velnoVexObj = uncommissionedVelnovex.remove(draggedVelnovexIndex);
			macAddress = velnoVexObj.getMacAddress();
		} 
		catch (IndexOutOfBoundsException e) 
		{
			e.printStackTrace();
			return;
		}
		
		// The device is set to white before pairing; its colour is still recorded on the model so
		// it can be released later.
		VelnovexSDK.sharedManager().setColorWithResp(macAddress, VelnovexSDK.VELNOVEX_WHITE, null);
		
		View row = listHolder.getChildAt(itemIndexUnderDragPosition);
		final TextView headerText=(TextView)row.findViewById(R.id.setup_groupname);
		final View addLayout=row.findViewById(R.id.setup_addlayout);
		final EditText addEditTxt=(EditText)row.findViewById(R.id.setup_addtxt);
		final TextView ilumisText=(TextView)row.findViewById(R.id.setup_ilumis);
		ImageButton deleteTxtBtn=(ImageButton)row.findViewById(R.id.setup_closebtn);
		
		//set group
		if(itemIndexUnderDragPosition==0)
		{
			// A group is created and its row switches to the inline name editor; the group is
			// saved only once setUpCell runs.
			cellGroup= GroupManager.sharedManager().createNewGroup();
			group=cellGroup;
			
			cellGroup.setAddMode(true);
			focusGroupEditText(ilumisText, addLayout, headerText, addEditTxt, deleteTxtBtn);
		}
		else
		{
			 // The row offset of one skips the header row; see buildGroups.
			 group=groupArray.get(itemIndexUnderDragPosition-1);
			 group.isAddMode=false;
		}
		
		VelnovexDialog.showProgressDialog(R.id.Dialog_Setup_Pairing_Progress, getString(R.string.pairing_title), getString(R.string.pairing_message), true);
		final Group groupFinal = group;
		final Velnovex velnoVexObjFinal=velnoVexObj;
		
		VelnovexMasterManager.sharedManager().assignVelnovex(velnoVexObj, group, new CompletedListener()
		{
			@Override
			public void onCompleted(final boolean success)
			{
				// The pairing result may arrive off the UI thread, so the UI work is posted to it,
				// and it is dropped entirely once the fragment has no activity.
				if(getActivity()!=null)
				{
					getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							VelnovexDialog.dismissDialog(R.id.Dialog_Setup_Pairing_Progress);
							
							if(!success)
							{
								VelnovexDialog.showAlertDialog(R.id.Dialog_Setup_Message, getString(R.string.oops), getString(R.string.setup_errormessage_ilumipairing));
								// The icon is found by its tag, since a disconnect during pairing shifts the indices.
								for(int i = 0; i < velnoVexHolder.getChildCount(); i++)
								{
									View icon = velnoVexHolder.getChildAt(i);
									if(icon.getTag() == velnoVexObjFinal)
									{
										// Because the icon index is used as the list position, the
										// velnovex goes back near where it was. Math.min keeps the
										// insert within range if the list has shrunk meanwhile.
										uncommissionedVelnovex.add(Math.min(i, uncommissionedVelnovex.size()), velnoVexObjFinal);
										icon.setVisibility(View.VISIBLE);
									}
								}
							}
							else
							{
								// A group in add mode still shows its editor, so the count is left
								// to setUpCell.
								if(!groupFinal.isAddMode)
								{
									ilumisText.setVisibility(View.VISIBLE);
									addLayout.setVisibility(View.GONE);
									headerText.setVisibility(View.VISIBLE);
									ilumisText.setText("" + groupFinal.getiLumiArray().size());
								}
					
								// The icon's colour returns to the pool before the icon goes away.
								makeColorAvailable(velnoVexObjFinal.getColor());
								try{
									// draggedVelnovexIndex still points at the dropped icon,
									// because the list and the icons shift together and the entry
									// was already removed in step with it.
									velnoVexHolder.removeViewAt(draggedVelnovexIndex);
								}catch(NullPointerException e){
									e.printStackTrace();
								}
								
								// With five or more still waiting, one was hidden and now takes
								// the freed fifth slot. For example 7 waiting before the drop
								// leaves 6, an overflow of "1", and entry 4 gets an icon and a
								// colour.
								if(uncommissionedVelnovex.size() >= 5)
								{
									moreIlumis.setVisibility(View.VISIBLE);
									moreIlumis.setText("" + (uncommissionedVelnovex.size()-5));
									
									try{
										Velnovex newVelnovex = uncommissionedVelnovex.get(4);
										if(newVelnovex != null){
											assignAvailableColorToVelnovex(newVelnovex);
											addVelnovexIconToUI(newVelnovex);
										}
									}catch(IndexOutOfBoundsException e){
										e.printStackTrace();
									}
								}
								else
								{
									moreIlumis.setVisibility(View.INVISIBLE);
									moreIlumis.setText("");
								}
					
								// An empty icon row means every waiting device is handled, so the
								// status slides down to the all-paired message.
								if(velnoVexHolder.getChildCount() == 0)
								{
									TextView textView = (TextView)velnovexSearchStateText.getCurrentView();
									if(!textView.getText().equals(getString(R.string.setup_all_velnovex_paired)))
									{
										velnovexSearchStateText.setText(getString(R.string.setup_all_velnovex_paired));
										Animation animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_velnovex_search_state_down);
										velnovexSearchStateText.startAnimation(animSlideDown);
									}
								}
								
								// Sets the device to white through the retrying path.
								assignColorToVelnovex(velnoVexObjFinal, Color.parseColor("#FFFFFF"));
								
								// An existing group is linked and saved now. A new group is linked
								// by the pairing call, and the save happens in setUpCell once it
								// has a name.
								if(!groupFinal.isAddMode)
								{
									velnoVexObjFinal.setParentGroup(groupFinal);
									saveConfiguration();
								}
							}
						}
					});
				}
	        }
		});
	}
	
	/**
	 * Opens the inline editor on the new group's row with the keyboard. The name is committed by
	 * Enter or by the first touch anywhere else, both leading to setUpCell.
	 */
	private void focusGroupEditText(TextView ilumisText, View addLayout, TextView headerText, final EditText addEditTxt, final ImageButton deleteTxtBtn)
	{
		ilumisText.setVisibility(View.INVISIBLE);
		addLayout.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.GONE);
		addEditTxt.setText(cellGroup.getName());
		addEditTxt.requestFocus();
		Util.showKeyboard(mView.getContext(), addEditTxt, true);
		
		// touchFound is reset so the touch listeners installed next can trigger the commit exactly
		// once.
		touchFound=false;
		setupTouchUI(mView,true);
		
		addEditTxt.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS);
		addEditTxt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean enterPressed=false;
				if(event.getAction()==KeyEvent.ACTION_DOWN)
				{
					switch(keyCode)
					{
						case KeyEvent.KEYCODE_ENTER:
							enterPressed=true;
							
							String name=addEditTxt.getText().toString();
							setUpCell(name);
							break;
					}
				}
				return enterPressed;
			}
		});

		deleteTxtBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The clear button only empties the field; an empty name is replaced by a
				// generated one in setUpCell.
				addEditTxt.setText("");
			}
		});
	}
	
	/**
	 * Returns a colour to the end of the pool only if it is one of the five defaults and not
	 * already there, so white and duplicate releases never grow the pool beyond five.
	 */
	protected void makeColorAvailable(int currentColor)
	{
		boolean isDefaultColor=false;

		if(currentColor!=-1)
		{
			for(int c:defaultColors)
			{
				if(c==currentColor)
				{
					isDefaultColor=true;
					break;
				}
			}

			if(isDefaultColor)
			{
				for (int i = 0; i < availableColors.size(); i++)
				{
					if(currentColor==availableColors.get(i))
					{
						return;
					}
				}

				availableColors.add(currentColor);
			}
		}
	}

	/**
	 * Set by the first touch after the editor opens, and by setUpCell, so the leftover touch
	 * listeners stay inert afterwards.
	 */
	protected boolean touchFound;
	/**
	 * Walks the whole view tree recursively. EditTexts keep their listeners in both modes, so text
	 * entry is never intercepted; with setListener true the close button gets no listener, so
	 * tapping it does not commit the name.
	 */
	public void setupTouchUI(View view, boolean setListener)
	{
		if(!(view instanceof EditText))
		{
			if(setListener)
			{
				if(view.getId() != R.id.setup_closebtn)
				{
					view.setOnTouchListener(new View.OnTouchListener() 
					{
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							if(!touchFound)
							{
								touchFound=true;
								hideKeyboard();
							}
							return false;
						}
					});
				}
				else
					view.setOnTouchListener(null);
			}
			else
			{
				// Icons in velnoVexHolder are the only views restored to this fragment's
				// drag-starting listener.
				if(view.getParent().equals(velnoVexHolder))
					view.setOnTouchListener(this);
			}
		}
		
		if(view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) 
			{
				View v = ((ViewGroup)view).getChildAt(i);
				setupTouchUI(v,setListener);
			}
		}
	}
	
	/**
	 * The group being named is always in row 0 while its editor is open, so its text is read from
	 * there.
	 */
	protected void hideKeyboard()
	{
		EditText addEditTxt=(EditText)listHolder.getChildAt(0).findViewById(R.id.setup_addtxt);
		setUpCell(addEditTxt.getText().toString());
	}
	
	protected void setUpCell(String name)
	{
		// touchFound is set first so the leftover touch listeners do nothing. Passing false only
		// gives velnoVexHolder's icons back their drag listener; other views keep the inert listener.
		touchFound=true;
		setupTouchUI(mView, false);
		
		// A name that is empty after trimming is replaced by the first free group name from
		// GroupManager.
		String s=Util.trimWhiteSpaces(name);
		if(s==null||s.length()<1)
		{
			s=GroupManager.sharedManager().getFirstAvailableNameForGroup(null, s);
		}
		
		cellGroup.setHeader(true);
		cellGroup.setName(s);
		// The group is inserted at the front of groupArray and, below, a new header row goes above
		// its row. That keeps row i matched to groupArray[i-1].
		groupArray.add(0,cellGroup);
		
		View row = listHolder.getChildAt(0);
		
		row.findViewById(R.id.setup_addlayout).setVisibility(View.GONE);
		TextView headerText=(TextView)row.findViewById(R.id.setup_groupname);
		EditText addEditTxt=(EditText)row.findViewById(R.id.setup_addtxt);
		TextView ilumisText=(TextView)row.findViewById(R.id.setup_ilumis);
		
		ilumisText.setVisibility(View.VISIBLE);
		ilumisText.setText(""+cellGroup.getiLumiArray().size());
		headerText.setText(s);
		headerText.setVisibility(View.VISIBLE);
		
		Util.showKeyboard(mView.getContext(), addEditTxt, false);
		// Adding the header inserts a fresh "New Group" row at 0, pushing the named group's row to
		// position 1.
		addLayouts(headerGroup);
		
		//save velnovex data with group name
		saveConfiguration();
	}
	
	/**
	 * The manager is marked dirty before saving, with no completion callback.
	 */
	private void saveConfiguration() 
	{
		GroupManager.sharedManager().setDirty(true);
		ConfigManager.sharedManager().saveConfiguration(null);
	}
	
	/**
	 * Builds drag shadows that are three times the drawable's minimum size, touched at their
	 * centre. For a 24 by 24 drawable the shadow is 72 by 72 with the touch point at 36, 36.
	 */
	class ImageDragShadowBuilder extends View.DragShadowBuilder
	{
		private Drawable shadow;
		private int scale = 3;

		private ImageDragShadowBuilder()
		{

		}
		
		/**
		 * Returns a separate builder; the instance it is called on only acts as a factory.
		 */
		public View.DragShadowBuilder fromResource(Context context, int drawableId, int color) 
		{
	        ImageDragShadowBuilder sb = new ImageDragShadowBuilder();
	        Drawable d = context.getResources().getDrawable(drawableId);
	        // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the icon shape
	        // keeps its outline in the velnovex colour.
	        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	        sb.shadow = d;
	        
	        if (sb.shadow == null)
	        	throw new NullPointerException("Drawable from id is null");
	        
	        // Bounds are scaled to match the size reported in onProvideShadowMetrics, so the whole
	        // tinted icon fills the shadow.
	        d.setBounds(0 , 0, d.getMinimumWidth() * scale, d.getMinimumHeight() * scale);
	        return sb;
	    }
	    
	    @SuppressWarnings("deprecation")
		public View.DragShadowBuilder fromBitmap(Context context, Bitmap bmp)
	    {
	        if (bmp == null)
	        	throw new IllegalArgumentException("Bitmap cannot be null");

	        ImageDragShadowBuilder sb = new ImageDragShadowBuilder();
	        sb.shadow = new BitmapDrawable(context.getResources(), bmp);

	        sb.shadow.setBounds(0 , 0, sb.shadow.getMinimumWidth(), sb.shadow.getMinimumHeight());
	        return sb;
	    }

	    @Override
	    public void onDrawShadow(Canvas canvas)
	    {
	        shadow.draw(canvas);
	    }

	    @Override
	    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
	    {
	        shadowSize.x = shadow.getMinimumWidth() * scale;
	        shadowSize.y = shadow.getMinimumHeight() * scale;
	        shadowTouchPoint.x = shadowSize.x / 2;
	        shadowTouchPoint.y = shadowSize.y / 2;
	    }
	}
	
	/**********************************************************/
	/*				*** Drag and Drop Event ***
	/**********************************************************/
	public final int getItemIndexFromRawYCoordinates(int rawY)
	{
		// Returns the first row whose on-screen top to bottom range, both ends included, contains
		// rawY, or -1 if none does. Looping one past the last child is harmless because getChildAt
		// returns null there and that index is skipped.
		int childCount = listHolder.getChildCount() + 1;
		int[] coordinates = new int[2];
		int itemIndex = -1;
		
		for (int i = 0; i < childCount; i++)
		{
			View child = listHolder.getChildAt(i);
			if (child == null)
				continue;
			child.getLocationOnScreen(coordinates);
			
			int top = coordinates[1];
			int bottom = top + child.getHeight();
			
			// Both ends are inclusive, so a y on the edge shared by two rows picks the upper row.
			if (rawY >= top && rawY <= bottom)
			{
				itemIndex = i;
				break;
			}
		}
		
		return itemIndex;
	}
}
