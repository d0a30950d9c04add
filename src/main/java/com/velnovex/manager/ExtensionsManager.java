/*
 * Holds the fixed set of integrations (Nest, IFTTT and Echo extensions) and keeps them in step
 * with configurations loaded from elsewhere. The list is built lazily by extensions().
 * setExtensions matches incoming entries to local ones by class name, copies their state across,
 * and starts or stops extensions as they appear or disappear. init(Context) registers a receiver
 * that clears the dirty flag when the configuration is saved to cache.
 */
package com.velnovex.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velnovex.models.Extensions.EchoExtension;
import com.velnovex.models.Extensions.Extension;
import com.velnovex.models.Extensions.IFTTTExtension;
import com.velnovex.models.Extensions.NestExtension;

import java.util.ArrayList;

public class ExtensionsManager {
    private static final String LOG_TAG = "ExtensionsManager";

    private static ExtensionsManager instance;
    private Context context;
    /**
     * Null until extensions() or setExtensions assigns it. The static getters read this field
     * directly.
     */
    ArrayList<Extension> extensions;
    boolean isDirty;
    public static ExtensionsManager sharedManager () {
        if (instance == null) {
            instance = new ExtensionsManager();
        }
        return instance;
    }

    public void init (Context context) {
        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE"));
    }

    /**
     * Returns fresh, unstarted instances each time it is called.
     */
    private ArrayList<Extension> defaultExtensions () {
        ArrayList<Extension> extensions = new ArrayList<>();
        Extension ext;

        ext = new NestExtension();
        extensions.add(ext);

        ext = new IFTTTExtension();
        extensions.add(ext);

        ext = new EchoExtension();
        extensions.add(ext);

        return extensions;
    }

    public ArrayList<Extension> extensions () {
        if (extensions == null) {
            extensions = defaultExtensions();
        }
        return extensions;
    }

    /**
     * A null argument is ignored. An empty list stops any started extensions and reverts to
     * unstarted defaults. Otherwise, matched local extensions take the incoming state and are
     * started if idle, unmatched incoming ones are appended and started, and started local ones
     * with no incoming match are stopped but stay in the list.
     */
    public void setExtensions(ArrayList<Extension> ExtensionArray) {
        if (ExtensionArray != null) {
            if (ExtensionArray.size() < 1) {
                if (extensions != null) {
                    for (Extension old : extensions) {
                        if (old.hasStarted) {
                            old.stopExtension();
                        }
                    }
                }
                extensions = defaultExtensions();
                return;
            }
            // Copying the current list requires extensions to be non-null already. Otherwise the
            // ArrayList constructor throws a NullPointerException.
            ArrayList<Extension> newExtensions = new ArrayList<>(extensions);
            ArrayList<Extension> remotesNotFound = new ArrayList<>(ExtensionArray);
            ArrayList<Extension> localsNotFound = new ArrayList<>();
            for (Extension local : extensions) {
                boolean found = false;
                for (Extension remote : ExtensionArray) {
                    // Matching is by class name, so a second incoming entry with the same class
                    // overwrites the state copied from the first.
                    if (local.getClassName().equals(remote.getClassName())) {
                        found = true;
                        local.fromDictionary(remote.toDictionary(false));
                        if(!local.hasStarted) {
                            local.startExtension();
                        }
                        remotesNotFound.remove(remote);
                    }
                }
                if (!found) {
                    localsNotFound.add(local);
                }
            }
            newExtensions.addAll(remotesNotFound);
            for (Extension local : localsNotFound) {
                if(local.hasStarted) {
                    local.stopExtension();
                }
            }
            for (Extension remote : remotesNotFound) {
                if(!remote.hasStarted) {
                    remote.startExtension();
                }
            }
            extensions = new ArrayList<>(newExtensions);
        }
    }

    /**
     * Returns the first extension whose class name is "NestExtension", or null if there is none.
     * The static getters below follow the same pattern for Echo and IFTTT. They need extensions to
     * have been initialised, or the loop over the null field throws.
     */
    public static NestExtension getNestExtension() {
        for(Extension ext: sharedManager().extensions) {
            if(ext.getClassName().equals("NestExtension")) {
                return (NestExtension) ext;
            }
        }
        return null;
    }

    public static EchoExtension getEchoExtension() {
        for(Extension ext: sharedManager().extensions) {
            if(ext.getClassName().equals("EchoExtension")) {
                return (EchoExtension) ext;
            }
        }
        return null;
    }

    public static IFTTTExtension getIftttExtension() {
        for(Extension ext: sharedManager().extensions) {
            if(ext.getClassName().equals("IFTTTExtension")) {
                return (IFTTTExtension) ext;
            }
        }
        return null;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the dirty flag is cleared here. The extension objects keep their own state.
            if (intent.getAction().equals("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE")) {
                isDirty = false;
            }
        }
    };
}
