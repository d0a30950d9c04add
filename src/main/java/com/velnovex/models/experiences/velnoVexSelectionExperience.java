/*
 * Tracks which groups and velnoVex devices belong to a selection experience by keeping one
 * ColorSetting per object, each with an included flag. includeObjectInExperience changes
 * inclusion, records the change in pending add and delete lists, and spreads it from a group down
 * to its members and from a member back up to its parent group. getGroups and getIlumis turn the
 * included settings into live objects through GroupManager, and turnOn uses them to build the MAC
 * address list it switches. The settings are written to and read from a dictionary under the
 * "settings" key.
 */
package com.velnovex.models.experiences;

import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.GroupManager;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class velnoVexSelectionExperience extends Experience {
	private ColorSettingCollection colorSettings = new ColorSettingCollection();
	/**
	 * Pending changes that stay until resetAddsAndDeletes clears them. Including an object cancels
	 * its pending delete instead of queuing an add, and excluding it works the same way in
	 * reverse.
	 */
	private ArrayList<Object> objectsToAdd = new ArrayList<Object>();
	private ArrayList<Object> objectsToDelete= new ArrayList<Object>();
	
	
	public ColorSettingCollection getColorSettings() {
		return colorSettings;
	}

	public void setColorSettings(ColorSettingCollection colorSettings) {
		this.colorSettings = colorSettings;
	}

	/**
	 * Always 0, whatever the settings hold.
	 */
	public byte getColorArrayCount() {
		return (byte) 0;
	}
	
	@Override
	public  String getSubDescription(){
		return ExperienceUtils.getGroupsAndIlumisDescription(this.getColorSettings());
	}
	
	@Override
	public int getExperienceComponents() {
		// Adds the velnoVex selection bit to whatever components the parent already reports.
		return super.getExperienceComponents() | ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue();
	}
	
	@Override
	public void initializeExperience(){
		super.initializeExperience();
		// Each group cascades to its members, so every velnoVex in a known group starts out included
		// too.
		for(Group group : GroupManager.sharedManager().getGroups()){
			this.includeObjectInExperience(group, true); // we should include all groups in the experience by default
		}
	}
	
	public void includeObjectInExperience(Object object, boolean included){
		ColorSetting cs = getColorSettings().colorSettingForLightSource(object, true);
		if (included) {
			// Repeated includes of an object with no pending delete queue it again, so the add
			// list can hold duplicates.
			if (objectsToDelete.contains(object))
				objectsToDelete.remove(object);
			else
				objectsToAdd.add(object);
		}
		else {
			if (objectsToAdd.contains(object))
				objectsToAdd.remove(object);
			else
				objectsToDelete.add(object);
		}
		setDirty(true);
		// The flag is set before the group cascade. Each member's call then finds the group
		// already in its new state, so the parent checks below change nothing.
		cs.setIncluded(included);
		if (Util.IS_GROUP(object)) {
			Group group = (Group) object;
			for(Velnovex i : group.getiLumiArray()) {
				includeObjectInExperience(i, included);
			}
		}
		else {
			// Excluding the last included velnoVex of a group also excludes the group. Including any
			// velnoVex re-includes its group.
			if(!included) {
				// Counts siblings that are still included. A sibling with no setting counts as
				// excluded.
				int numberLeftIncluded = 0;
				Velnovex velnovex = (Velnovex)object;
				Group group = velnovex.getParentGroup();
				for(Velnovex i : group.getiLumiArray()) {
					// Compared by node ID, so the velnoVex being excluded is not counted.
					if(i.getNodeId() != velnovex.getNodeId()) {
						ColorSetting cs2 = getColorSettings().colorSettingForLightSource(i);
						if(cs2!=null && cs2.isIncluded())
							numberLeftIncluded++;
					}
				}
				// Example: group with members A and B, where B is already excluded. Excluding A
				// leaves the count at 0, so the group's setting is switched off.
				if(numberLeftIncluded == 0) {
					ColorSetting cs2 = getColorSettings().colorSettingForLightSource(group);
					if(cs2 != null && cs2.isIncluded()) {
						cs2.setIncluded(false);
					}
				}
			}
			else {
				Velnovex velnovex = (Velnovex)object;
				ColorSetting cs2 = getColorSettings().colorSettingForLightSource(velnovex.getParentGroup());
				if(cs2 != null && !cs2.isIncluded()) {
					cs2.setIncluded(true);
				}
			}
		}
	}

	@Override
	public ArrayList<Group> getGroups(){
		ArrayList<Group> groups = new ArrayList<Group>();
		GroupManager gm = GroupManager.sharedManager();
		for(ColorSetting colorSetting : this.getColorSettings()){
			if(colorSetting.getObjectType().equals("iGroup")){
                Group group = gm.getGroupByiLumiGroupID(colorSetting.getObjectId());
				if(group!=null && colorSetting.isIncluded()){
					groups.add(group);
				}
			}
		}
		
		return groups;
	}
	
	@Override
	public ArrayList<Velnovex> getIlumis(){
		ArrayList<Velnovex> ilumis = new ArrayList<Velnovex>();
		GroupManager gm = GroupManager.sharedManager();
		for(ColorSetting colorSetting : this.getColorSettings()){
			if(colorSetting.getObjectType().equals("velnoVex")){
				Velnovex velnovex = gm.getiLumiByNodeID(colorSetting.getObjectId());
				if(velnovex!=null && colorSetting.isIncluded()) {
					ilumis.add(velnovex);
				}
			}
		}
		
		return ilumis;
	}
	
	/**
	 * Inserts an included velnoVex setting directly after its group's setting. If the group has no
	 * setting, nothing is added and the method returns false.
	 */
	public boolean addVelnovexToColorSettings(Velnovex velnovex, Group group) {
		int node_id = velnovex.getNodeId();
        int group_id = group.getiLumiGroupID();
		ColorSetting foundSetting = null;
		boolean foundAnything = false;
		int index = 0;
		
		// index ends at the group's position. For example, a group setting at position 2 puts the
		// new velnoVex at 3, right after its group.
		for(ColorSetting setting : this.colorSettings){
			if(setting.getObjectType().equals("iGroup") && setting.getObjectId() == group_id) {
				foundSetting = setting;
				break;
			}
			index++;
		}
		if(foundSetting != null) {
			foundAnything = true;
			ColorSetting newSetting = new ColorSetting();
			newSetting.setObjectId(node_id);
			newSetting.setObjectType("velnoVex");
            newSetting.setIncluded(true);
            this.colorSettings.add(index+1, newSetting);
		}
		return foundAnything;
	}
	
	/**
	 * Removes only the first velnoVex setting whose object ID equals the node ID.
	 */
	public boolean removeVelnovexFromColorSettings(Velnovex velnovex) {
		int node_id = velnovex.getNodeId();
		ColorSetting foundSetting = null;
		boolean foundAnything = false;
		
		for(ColorSetting setting : this.colorSettings){
			if(setting.getObjectType().equals("velnoVex") && setting.getObjectId() == node_id ) {
				foundSetting = setting;
				break;
			}
		}
		if(foundSetting != null ) {
			this.colorSettings.remove(foundSetting);
			foundAnything = true;
		}
		return foundAnything;
		
	}
	
	/**
	 * Removes every velnoVex setting whose device, looked up by node ID, reports this group's ID,
	 * and then removes the group's own setting. A setting whose device can't be resolved is left
	 * in place.
	 */
	public boolean removeGroupFromColorSettings(Group group) {
		boolean foundAnything = false;
		int group_id = group.getiLumiGroupID();
		ColorSetting foundSetting = null;
		GroupManager gm = GroupManager.sharedManager();
		ArrayList<ColorSetting> velnovexColorSettings = new ArrayList<ColorSetting>();
		
		// The matches are collected first and removed in a separate pass, so the collection is not
		// changed while it is being iterated.
		for(ColorSetting setting : this.colorSettings){
			if(setting.getObjectType().equals("velnoVex")){
				Velnovex foundVelnovex = gm.getiLumiByNodeID(setting.getObjectId());
				if(foundVelnovex!=null && foundVelnovex.getGroupId() == group_id)
					velnovexColorSettings.add(setting);
			}
		}
		
		for(ColorSetting setting : this.colorSettings){
			if(setting.getObjectType().equals("iGroup") && setting.getObjectId() == group_id) {
				foundSetting = setting;
				break;
			}
		}
		
		if(velnovexColorSettings.size() > 0) {
			for(ColorSetting cs : velnovexColorSettings) {
				this.colorSettings.remove(cs);
				foundAnything = true;
			}
		}
		
		if(foundSetting != null){
			this.colorSettings.remove(foundSetting);
			foundAnything = true;
		}
		
		return foundAnything;
	}

	/**
	 * Clears only the pending lists; the settings and their included flags are untouched.
	 */
	public void resetAddsAndDeletes() {
		this.objectsToAdd.clear();
		this.objectsToDelete.clear();
		
	}

	@Override
	public boolean turnOn(boolean on, CompletionCallback completion) {
		boolean shouldContinue = super.turnOn(on, completion);
		if(!shouldContinue){
			return false;
		}
		
		return turnOn(on, ExperienceUtils.getSelectedMacAddrListFromIlumis(this.getIlumis(),this.getColorSettings()), completion);
	}

	@Override
	public boolean turnOn(boolean on, List<byte[]> macAddrArray, CompletionCallback completion) {
		// The parent gets a second chance to veto before the call goes on to the four-argument
		// overload with true.
		boolean shouldContinue = super.turnOn(on, macAddrArray, completion);
		if(!shouldContinue){
			return false;
		}
		
		return turnOn(on, macAddrArray, true, completion);
	}

	@Override
	public Dictionary toDictionary(boolean local) {
		Dictionary dict = super.toDictionary(local);
		// The settings are copied into a plain list for putArray.
		ArrayList<ColorSetting> arrayOfColorSettings = new ArrayList<ColorSetting>();
		for(ColorSetting cs : colorSettings){
			arrayOfColorSettings.add(cs);
		}
		
		dict.putArray("settings",arrayOfColorSettings,local);
		return dict;
	}

	@Override
	public void fromDictionary(Dictionary dict) {
		super.fromDictionary(dict);
		
		try{
			this.colorSettings = new ColorSettingCollection();
			JSONArray jsonArray = dict.getJSONArray("settings");
			ArrayList<ColorSetting> arrayOfColorSettings = new ArrayList<ColorSetting>();
			
			if (jsonArray != null) { 
				int len = jsonArray.length();
				for (int i = 0; i < len; i++){
					// Each element is parsed again from its string form into its own Dictionary.
					arrayOfColorSettings.add(new ColorSetting(new Dictionary (jsonArray.get(i).toString())));
				}
			}
			
			Dictionary dictOfColorSettings = new Dictionary();
			// The parsed settings are wrapped again under "settings" for the collection's own
			// fromDictionary.
			dictOfColorSettings.put("settings", arrayOfColorSettings);
			
			this.colorSettings.fromDictionary(dictOfColorSettings);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
	}

}
