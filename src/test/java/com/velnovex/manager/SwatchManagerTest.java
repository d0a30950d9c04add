/*
 * Exercises the shared SwatchManager's list of colour strings: adding a duplicate, looking up an
 * index, removing, and the saved copy that setSavedData writes and getSavedData reads back. Each
 * test begins with setSwatches on the shared instance, so whatever an earlier test left behind is
 * replaced.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwatchManagerTest {

    @Test
    public void aSwatchIsFoundByItsColourRemovedAndTheRestSaved() {
        SwatchManager manager = SwatchManager.sharedManager();
        manager.setSwatches(new ArrayList<String>(Arrays.asList("FF0000", "00FF00")));

        // Swatch is an inner class, so it needs an enclosing manager instance to be created.
        SwatchManager.Swatch red = manager.new Swatch();
        red.setSwatchColor("FF0000");
        // The list already holds FF0000, so adding a swatch with that colour returns false.
        assertFalse(manager.addSwatch(red));
        // The list keeps the order it was given: 00FF00 was second, so its index is 1.
        assertEquals(1, manager.indexOfSwatch("00FF00"));
        assertTrue(manager.removeSwatch(red));

        // The preference is emptied first. The assertions below can then pass only if setSavedData
        // writes the one remaining swatch back.
        SharedPrefManager.sharedManager().setSharedData("COLOR_SWATCHES_PREF", "");
        manager.setSavedData();
        assertEquals(Arrays.asList("00FF00"), manager.getSwatchesAsStringArray());
        assertEquals("00FF00", manager.getSavedData().get(0).getSwatchColor());
    }

    @Test
    public void aNewListOfSwatchesReplacesTheSavedOnes() {
        SwatchManager manager = SwatchManager.sharedManager();
        manager.setSwatches(new ArrayList<String>(Arrays.asList("FF0000", "00FF00")));
        // The second call must replace the list rather than append to it. Only 0000FF is expected
        // afterwards, not three colours.
        manager.setSwatches(new ArrayList<String>(Arrays.asList("0000FF")));

        // The result is not used. The call reloads the saved data before the string list is read.
        manager.getSavedData();
        assertEquals(Arrays.asList("0000FF"), manager.getSwatchesAsStringArray());
    }
}
