package com.velnovex;

import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexBLEDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons would carry one test's
 * lights, connections and configuration into the next. Before each test this drops them, as a fresh
 * start of the app process would.
 */
public class ResetAppState implements TestEnvironmentLifecyclePlugin {

    /**
     * Fully qualified names that are loaded by name. If a class is missing, Class.forName throws
     * and the plugin fails with an IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.velnovex.sdk.VelnovexBLEDevice", "com.velnovex.sdk.VelnovexSDK", "com.velnovex.sdk.VelnovexFTOA",
            "com.velnovex.manager.ConfigManager", "com.velnovex.manager.SwatchManager", "com.velnovex.manager.MusicManager",
            "com.velnovex.manager.ExperienceManager", "com.velnovex.manager.AccountManager", "com.velnovex.manager.ExtensionsManager",
            "com.velnovex.manager.PatternManager", "com.velnovex.manager.SceneManager", "com.velnovex.manager.FirmwareManager",
            "com.velnovex.manager.SharedPrefManager", "com.velnovex.manager.GroupManager", "com.velnovex.manager.ParseManager",
            "com.velnovex.manager.VelnovexMasterManager", "com.velnovex.models.UserProfile"};

    @Override
    public void onSetupApplicationState() {
        StandInLight.removeAll();
        for (String name : SINGLETONS) {
            try {
                // initialize=false avoids running static initializers just to clear their results.
                Class<?> type = Class.forName(name, false, getClass().getClassLoader());
                if (type == VelnovexBLEDevice.class) {
                    // The field is read directly instead of through sharedManager(), so no
                    // instance is created only to be closed.
                    Field instance = type.getDeclaredField("sharedManager");
                    instance.setAccessible(true);
                    if (instance.get(null) != null) {
                        ((VelnovexBLEDevice) instance.get(null)).closeAllConnection();
                    }
                    // its write pacing and last device are static too
                    set(type, "last_velnovex", null);
                    set(type, "bleWriteBlockCount", 0);
                }
                for (Field field : type.getDeclaredFields()) {
                    // Field.set cannot change a static final field, so final fields are skipped,
                    // and a final singleton would stay.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Any reflection failure stops the run, since going on would leave state from an
                // earlier test.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Works on static fields only, as the null target shows. The name must be declared on type
     * itself, not inherited.
     */
    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
