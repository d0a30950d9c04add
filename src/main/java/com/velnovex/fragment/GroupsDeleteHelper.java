/*
 * Confirms and carries out the deletion of a group or a single light from a groups list.
 * deleteLightsource asks for confirmation, and resetLightSource requests a manufacturer reset
 * through the master manager. removeLightSource then drops the object from the adapter and from
 * the group, scene and experience managers. After a failed reset a retry or cancel dialog follows,
 * and cancel leads to a second dialog that can still remove the object. tempLightSource and
 * velnovexFailText carry the failed object and its names between these dialogs.
 */
package com.velnovex.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.velnovex.R;
import com.velnovex.adapter.GroupsAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;

public class GroupsDeleteHelper {

	protected static final long MOVE_DURATION = 500;
	/**
	 * The object whose reset failed, kept for the retry and remove dialogs; removeLightSource and
	 * cancel clear it.
	 */
	private Object tempLightSource;
	private Context context;
	/**
	 * Comma-separated names of the lights that failed to reset, used in both failure dialogs.
	 */
	private String velnovexFailText;
	private GroupsAdapter adapter;
	/**
	 * The confirm callbacks read this field rather than the local variable, so a later
	 * deleteLightsource call before confirming changes which object is reset.
	 */
	private Object deleteObject;
	
	public GroupsDeleteHelper(Context ctx, GroupsAdapter _adapter) 
	{
		this.context = ctx;
		adapter = _adapter;
	}
	
	public void deleteLightsource(Object object)
	{
		// A null object is ignored. The check is an exact class match: anything other than Group
		// itself is cast to Velnovex.
		if(object != null)
		{
			deleteObject = object;
			if(object.getClass().equals(Group.class))
			{
				final Group gp = (Group)object;
				
				String descriptionFormat = context.getResources().getString(R.string.delete_group_msg);
				String description = String.format(descriptionFormat, gp.getName());
				VelnovexDialog.showChoiceDialog(R.id.Dialog_Groups_Delete_Message, context.getResources().getString(R.string.delete_msg_title), 
						description,context.getResources().getString(R.string.btn_delete), 
						context.getResources().getString(R.string.btn_cancel), new VelnovexDialog.DialogResultCallback() {						
					
					@Override
					public void dialogFinishedWithResult(int result) {
						// A result of 1 starts the reset; any other result leaves the object
						// untouched.
						if (result == 1) {
							resetLightSource(deleteObject);
						}
					}
				});
			}
			else
			{
				final Velnovex velnovex = (Velnovex) object;
				
				String descriptionFormat = context.getResources().getString(R.string.delete_velnovex_msg);
				String description = String.format(descriptionFormat, velnovex.getName());
				VelnovexDialog.showChoiceDialog(R.id.Dialog_Groups_Delete_Message, 
						context.getResources().getString(R.string.delete_msg_title), 
						description,
						context.getResources().getString(R.string.btn_delete), 
						context.getResources().getString(R.string.btn_cancel), new VelnovexDialog.DialogResultCallback() {
					
					@Override
					public void dialogFinishedWithResult(int result) {
						if (result == 1) {
							resetLightSource(deleteObject);
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Expects a non-null object. It updates the adapter first, then writes the adapter's data back
	 * to GroupManager and marks it dirty, then removes references held by scenes and experiences.
	 * Finally it clears tempLightSource.
	 */
	public void removeLightSource(Object object)
	{
		if (object.getClass().equals(Group.class)) {
			Group gp = (Group) object;
			adapter.removeGroup(gp);
		}
		else 
		{
			Velnovex velnovex = (Velnovex) object;
			adapter.removeChild(velnovex);
		}
		GroupManager.sharedManager().setGroups(adapter.getDataProvider());
		GroupManager.sharedManager().setDirty(true);
		
		SceneManager.sharedManager().removeLightSource(object);
		ExperienceManager.sharedManager().removeLightSource(object);
		
		this.tempLightSource = null;
	}
	
	public void resetLightSource(final Object object)
	{
		// The result is handled only when the context is an Activity, on its UI thread; with any
		// other context the outcome is dropped and nothing is removed.
		VelnovexMasterManager.sharedManager().manufacturerReset(object, true, new IsSuccessCallBack() {
						
			@Override
			public void run(final boolean arg0) {	
				if (context instanceof Activity) 
				{
					Activity aty = (Activity)context;
					final boolean finalSuccess = arg0;
					aty.runOnUiThread(new Runnable() {
						
						@Override
						public void run() 
						{							
							if (finalSuccess) 
							{
								removeLightSource(object);
								return;
							}
							// Kept so the retry and remove dialogs act on this same object.
							tempLightSource = object;
							if (object.getClass().equals(Group.class)) 
							{
								Group gp = (Group) object;
								Log.d("GroupListViewListner", " remove " + gp.getiLumiGroupID() + " failed");
								ArrayList<Velnovex> failedList = new ArrayList<Velnovex>();
								ArrayList<Velnovex> sucessList = new ArrayList<Velnovex>();
								// Members are split by their own reset flag. For example, with A
								// failed, B reset and C failed, the text is "A, C", B is removed
								// at once, and the message uses "they are".
								for (Velnovex velnovex : gp.getiLumiArray()) {
									if (velnovex.isFailedReset()) {
										failedList.add(velnovex);
									}
									else
									{
										sucessList.add(velnovex);
									}
								}
								
								velnovexFailText = "";
								for (Velnovex velnovex : failedList) {
									if (velnovexFailText.length() > 0) {
										velnovexFailText += ", ";
									}
									velnovexFailText += velnovex.getName();
								}
								
								// Lights that were reset successfully leave the group right away.
								for (Velnovex velnovex : sucessList) {
									removeLightSource(velnovex);
								}
								// Set again because each removeLightSource call in the loop above
								// clears it.
								tempLightSource = object;
								
								String descriptionFormat = context.getResources().getString(R.string.delete_group_failed_msg);
								String description = String.format(descriptionFormat, velnovexFailText, (failedList.size() > 1 ? "they are" : "it is"));								
								VelnovexDialog.showChoiceDialog(R.id.Dialog_Groups_Delete_Message,
										context.getResources().getString(R.string.delete_failed_title), description,
										context.getResources().getString(R.string.btn_retry),
										context.getResources().getString(R.string.btn_cancel), 
										new VelnovexDialog.DialogResultCallback() 
										{
											@Override
											public void dialogFinishedWithResult(int result) 
											{												
												if (result == 1) 
												{
													// Retry resets the whole stored object again, which
													// for a group means all its remaining members.
													resetLightSource(tempLightSource);
												}
												else
												{
													String desc = String.format(context.getResources().getString(R.string.retry_failed_msg), velnovexFailText);
													
													VelnovexDialog.showChoiceDialog(R.id.Dialog_Groups_Delete_Message, context.getResources().getString(R.string.retry_failed_title),
														desc , context.getResources().getString(R.string.btn_remove),
														context.getResources().getString(R.string.btn_cancel), 
														new VelnovexDialog.DialogResultCallback() 
														{						
															@Override
															public void dialogFinishedWithResult(int result2) 
															{		
																if (result2 == 1) 
																{
																	// Removes the object even though its reset failed.
																	removeLightSource(tempLightSource);																	
																}
																else
																{
																	// Cancelling both dialogs leaves the object in the
																	// list and forgets it.
																	tempLightSource = null;
																}
															}
														});
												}
											}
										});
							}
							else 
							{
								Velnovex velnovex = (Velnovex) object;
								Log.d("GroupListViewListner", "remove failed");
								// A single light's own name fills the text for the follow-up
								// dialog.
								velnovexFailText = velnovex.getName();
								
								String descriptionFormat = context.getResources().getString(R.string.delete_velnovex_failed_msg);
								String description = String.format(descriptionFormat, velnovex.getName());
								
								VelnovexDialog.showChoiceDialog(R.id.Dialog_Groups_Delete_Message,
										context.getResources().getString(R.string.delete_failed_title), description,
										context.getResources().getString(R.string.btn_retry),
										context.getResources().getString(R.string.btn_cancel), new VelnovexDialog.DialogResultCallback() {
											
											@Override
											public void dialogFinishedWithResult(int result) {
												if (result == 1) 
												{
													// Retry sends the same light through the reset
													// again, which can lead back to these dialogs.
													resetLightSource(tempLightSource);
												}
												else
												{
													String desc = String.format(context.getResources().getString(R.string.retry_failed_msg),velnovexFailText);
													VelnovexDialog.showChoiceDialog(R.id.Dialog_Groups_Delete_Message, context.getResources().getString(R.string.retry_failed_title), 
															desc, context.getResources().getString(R.string.btn_remove),
															context.getResources().getString(R.string.btn_cancel), new VelnovexDialog.DialogResultCallback() {
																
																@Override
																public void dialogFinishedWithResult(int result2) {
																	if (result2 == 1) 
																	{
																		removeLightSource(tempLightSource);
																	}
																	else
																	{
																		tempLightSource = null;
																	}
																}
															});
												}
											}
										});
							}
						}
					});
				}
			}
		});
	}
}
