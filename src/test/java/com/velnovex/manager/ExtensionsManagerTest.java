/*
 * Saves the configuration to cache and loads it twice, then checks that the extension list still
 * holds three started extensions, with no duplicates from the second load. Also checks that the
 * Nest extension can be switched on and serialised before it has any devices.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;

import com.velnovex.models.Extensions.Extension;
import com.velnovex.models.Extensions.NestExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsManagerTest {

    @Test
    public void aReloadedConfigurationKeepsOneOfEachExtension() {
        ConfigManager.sharedManager().saveConfigToCache();
        ConfigManager.sharedManager().loadConfigFromCache();
        // A second load must not add the extensions again.
        ConfigManager.sharedManager().loadConfigFromCache();

        assertEquals(3, ExtensionsManager.sharedManager().extensions().size());
        for (Extension extension : ExtensionsManager.sharedManager().extensions()) {
            assertEquals(true, extension.hasStarted);
        }
        // the Nest extension can be switched before it has any devices
        NestExtension nest = ExtensionsManager.getNestExtension();
        nest.setIsOn(true);
        assertEquals(true, nest.toDictionary(false).getBoolean("isOn"));
    }
}
