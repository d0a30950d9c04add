/*
 * Keeps the color palette in memory as hex swatch strings and mirrors it in shared preferences as
 * one string under COLOR_SWATCHES_PREF, with each entry ending in "&". init loads a built-in
 * default palette. addSwatch and removeSwatch change the list and the stored string together,
 * setSwatches replaces the palette and rewrites the string, and getSavedData rebuilds the list
 * from it. Swatches compare case-insensitively, and a dirty flag set by edits is cleared by the
 * configuration-saved broadcast.
 */
package com.velnovex.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.velnovex.utils.Util;

import java.util.ArrayList;

public class SwatchManager {
    private static SwatchManager instance;
    private Context context;
    private ArrayList<Swatch> swatches = new ArrayList<Swatch>();
    /**
     * Default palette as hex digits without "#". The Color constants are converted and have "#"
     * removed so they match the literal entries.
     */
    private String[] defaultSwatches = {"8281FF", "D7EFFF", "FFFFFF", "EEFFA9", "ECFF55", "FEFF0E", Util.toHexString(Color.BLUE).replaceAll("#", ""), Util.toHexString(Color.GREEN).replaceAll("#", ""), Util.toHexString(Color.RED).replaceAll("#", ""), Util.toHexString(Color.YELLOW).replaceAll("#", ""), "7F007F", "FF7F00"};

    private boolean isDirty;

    public class Swatch {
        private String swatchColor;

        public String getSwatchColor() {
            return swatchColor;
        }

        public void setSwatchColor(String swatchColor) {
            this.swatchColor = swatchColor;
        }

        @Override
        public boolean equals(Object o) {
            // Case-insensitive equality, paired with a hashCode of the upper-cased value, keeps
            // contains and remove consistent: "ffffff" equals "FFFFFF".
            return o instanceof Swatch && swatchColor.equalsIgnoreCase(((Swatch) o).swatchColor);
        }

        @Override
        public int hashCode() {
            return swatchColor.toUpperCase().hashCode();
        }
    }

    public static SwatchManager sharedManager() {
        if (instance == null) instance = new SwatchManager();
        return instance;
    }

    /**
     * Rebuilds the palette from the defaults through addSwatch, which also appends to the stored
     * string any default missing from it. The flag is cleared afterwards so loading defaults does
     * not count as an edit.
     */
    public void init(Context context) {
        this.context = context;

        swatches.clear();

        for (int i = 0; i < defaultSwatches.length; i++) {
            Swatch swatch = new Swatch();
            swatch.setSwatchColor(defaultSwatches[i]);

            addSwatch(swatch);
        }

        isDirty = false;

        LocalBroadcastManager.getInstance(this.context).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE"));
    }

    public void reset() {
        // Reruns init and then sets the flag, so restoring the default palette is reported as a
        // change.
        init(this.context);
        isDirty = true;
    }

    public boolean swatchExists(Swatch swatch) {
        return swatches.contains(swatch);
    }

    public int indexOfSwatch(String sw) {
        // Matches against the "#"-stripped strings exactly, so letter case must match. Returns -1
        // when the swatch is absent.
        return getSwatchesAsStringArray().indexOf(sw);
    }

    public boolean addSwatch(Swatch swatch) {
        boolean added = true;
        if (swatchExists(swatch)) { // Don't add if it exists
            added = false;
        } else {
            isDirty = true;
            swatches.add(swatch);

            //Set the value in the shared data for session.
            String savedValue = SharedPrefManager.sharedManager().getSharedDataString("COLOR_SWATCHES_PREF");

            // Uses a substring check on the stored string. Example: with "FFFFFF&" stored, adding
            // "7F007F" stores "FFFFFF&7F007F&".
            if(!savedValue.contains(swatch.getSwatchColor())){
                SharedPrefManager.sharedManager().setSharedData("COLOR_SWATCHES_PREF", (savedValue + swatch.getSwatchColor() + "&"));
            }
        }

        return added;
    }

    public boolean removeSwatch(Swatch swatch) {
        boolean removed = true;
        if (!swatches.contains(swatch)) {
            removed = false;
        } else {
            isDirty = true;
            swatches.remove(swatch);
            //get the saved color swatches from the share prefence data

            String savedValue = SharedPrefManager.sharedManager().getSharedDataString("COLOR_SWATCHES_PREF");
            String[] findValue = savedValue.split("&");

            for(int i=0; i<findValue.length; i++) {
                // Strips "#" so the color matches its stored form. Example: removing 7F007F from
                // "FFFFFF&7F007F&" leaves "FFFFFF&". After the first pass the entry is gone, so
                // later passes change nothing.
                if (savedValue.contains(swatch.getSwatchColor().replace("#", "") + "")) {
                    savedValue = savedValue.replace(swatch.getSwatchColor().replace("#", "") + "&", "");
                    SharedPrefManager.sharedManager().setSharedData("COLOR_SWATCHES_PREF", savedValue);
                }
            }
        }

        return removed;
    }


    public ArrayList<Swatch> getSwatches() {
        return swatches;
    }

    public ArrayList<String> getSwatchesAsStringArray() {
        ArrayList<String> stringArray = new ArrayList<String>();

        for (Swatch swatch : swatches) {
            stringArray.add(swatch.getSwatchColor().replace("#", ""));
        }

        return stringArray;
    }

    /**
     * Replace the swatches with the given ones.
     *
     * @param swatchesArray list of swatches as hex strings
     */
    public void setSwatches(ArrayList<String> swatchesArray) {
        if (swatchesArray != null) {
            // An empty list while the default flag is unset only sets the flag and keeps the
            // current swatches. Once the flag is set, an empty list empties the palette.
            if (swatchesArray.size() == 0 && !isDefaultSwatchesSet()) { // empty list: only mark the default palette as set
                setDefaultSwatchesTrue();
            } else {
                swatches = new ArrayList<Swatch>();

                for (String swatchString : swatchesArray) {
                    Swatch swatch = new Swatch();
                    swatch.setSwatchColor(swatchString);

                    addSwatch(swatch);
                }

                // Overwrites the stored string from the rebuilt list, which drops entries
                // addSwatch appended that are not in the list. The dirty flag is then cleared.
                setSavedData();
                isDirty = false;
            }
        }
    }

    public boolean isDefaultSwatchesSet() {
        return SharedPrefManager.sharedManager().getSharedDataBoolean("IS_DEFAULT_COLORPALLETE_SET");

    }

    public void setDefaultSwatchesTrue() {
        SharedPrefManager.sharedManager().setSharedData("IS_DEFAULT_COLORPALLETE_SET", true);
    }


    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE")) {
                isDirty = false;
            }
        }
    };


    public ArrayList<Swatch> getSavedData() {
        String savedValue = SharedPrefManager.sharedManager().getSharedDataString("COLOR_SWATCHES_PREF");

        if (savedValue != null && savedValue.length() > 0) {
            // String.split drops the empty piece after the final "&", so "A&B&" yields two
            // swatches. Duplicates that differ only in case are skipped.
            String[] setValue = savedValue.split("&");
            swatches.clear();

            for (int i = 0; i < setValue.length; i++) {
                Swatch swatch = new Swatch();
                swatch.setSwatchColor(setValue[i]);
                if(!this.swatchExists(swatch)) {
                    swatches.add(swatch);
                }
            }
        }


        return swatches;
    }

    //Save the swatches to the shared preference data.
    public void setSavedData() {
        // The trailing "&" keeps the format addSwatch and removeSwatch expect, where every entry
        // ends with "&".
        String saveColor = TextUtils.join("&", getSwatchesAsStringArray()) + "&";
        SharedPrefManager.sharedManager().setSharedData("COLOR_SWATCHES_PREF", saveColor);

    }


}
