/*
 * Builds and caches the list of music sources the app can use: installed media-button receivers
 * whose package is a known player, plus a microphone entry. Each source wraps a ResolveInfo and
 * resolves its package, class, name and icon from it on first access, caching each result. Players
 * are matched by package name against SupportedPlayers, which also supplies their Feature bit
 * mask. getSources fills a static list once and registers a package add/remove receiver that
 * clears it, so the next call rebuilds it from scratch.
 */
package com.velnovex.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DeviceMusicSource {

    /**
     * Bit flags combined with | into an int mask; the values 1, 2 and 4 each occupy a separate
     * bit.
     */
    public enum Feature {
        AUTO_PLAY( 1),
        BROADCASTS_META(2),
        BROADCASTS_PLAY_STATE(4);

        private int value;

        private Feature(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        /**
         * True only when every bit of the feature is set in the mask; for example a mask of 3 has
         * AUTO_PLAY and BROADCASTS_META but not BROADCASTS_PLAY_STATE, since 4 & 3 is 0.
         */
        public static boolean hasFeature(int value, Feature feature) {
            return ((feature.getValue() & value) == feature.getValue());
        }
    }

    /**
     * Known players, keyed by package name; both entries carry all three feature bits, a mask of
     * 7.
     */
    public static enum SupportedPlayers {

        GOOGLE_PLAY("Google Play","com.google.android.music", Feature.AUTO_PLAY.getValue() | Feature.BROADCASTS_META.getValue() | Feature.BROADCASTS_PLAY_STATE.getValue()),
        SPOTIFY("Spotify", "com.spotify.music", Feature.AUTO_PLAY.getValue() | Feature.BROADCASTS_META.getValue() | Feature.BROADCASTS_PLAY_STATE.getValue());

        private String name;
        private String packageName;
        private int features;

        private SupportedPlayers(String name, String packageName, int features){
            this.name = name;
            this.packageName = packageName;
            this.features = features;
        }

        public String getName( ){ return name; }

        public String getPackageName() { return packageName; }

        public int getFeatures(){ return features; }

        /**
         * Returns a new array listing the players in a fixed order, Google Play first.
         */
        public static SupportedPlayers[] getSupportedPlayers(){
           ArrayList<SupportedPlayers> players = new ArrayList<SupportedPlayers>();
            players.add(GOOGLE_PLAY);
            players.add(SPOTIFY);
            return players.toArray(new SupportedPlayers[players.size()]);
        }

        /**
         * Package names are compared ignoring case; a name that matches no player, including an
         * empty or null one, gives false.
         */
        public static boolean isPackageSupported(String packageName){
            boolean isSupported = false;
            for( SupportedPlayers player : SupportedPlayers.values()){
                if(player.getPackageName().equalsIgnoreCase(packageName)){
                    isSupported = true;
                    break;
                }
            }
            return isSupported;
        }

        /**
         * Returns the mask of the first player whose package matches ignoring case, or 0 when none
         * does, which has no Feature bit set.
         */
        public static int featuresForPackageName(String packageName){
            int result = 0;
            for( SupportedPlayers player : SupportedPlayers.values()){
                if(player.getPackageName().equalsIgnoreCase(packageName)){
                    result = player.getFeatures();
                    break;
                }
            }
            return result;
        }


    }

    /**
     * Stands for audio from the microphone rather than an installed app; it has no ResolveInfo, so
     * its name, icon, empty package name and full feature mask are fixed overrides.
     */
    public static class MicMusicSource extends DeviceMusicSource {
        @Override
        public Drawable getAppIcon() {
            return VelnovexApp.getAppContext().getResources().getDrawable(R.drawable.mic_icon);
        }

        @Override
        public String getAppName() {
            return "Microphone";
        }

        @Override
        public String getPackageName() {
            return "";
        }

        @Override
        public int getFeatures() {
            return Feature.AUTO_PLAY.getValue() | Feature.BROADCASTS_META.getValue() | Feature.BROADCASTS_PLAY_STATE.getValue();
        }
    }

    /**
     * Source of the cached fields below; null for the no-argument constructor, in which case the
     * getters fall back to empty strings or a default icon.
     */
    private ResolveInfo info;

    private String packageName;

    private String className;

    private String appName;

    private Drawable appIcon;

    /**
     * Feature mask for this source; stays 0 until setFeatures is called, as getSources does for
     * matched players.
     */
    private int features;

    public DeviceMusicSource() {
    }


    public DeviceMusicSource(ResolveInfo info) {
        this.info = info;
    }

    /**
     * Resolves once and caches; the cached field is also what the comparator in getSources reads
     * directly.
     */
    public String getPackageName() {
        if (packageName == null) {
            if (info == null) {
                packageName = "";
            } else {
                packageName = info.activityInfo.applicationInfo.packageName;
            }
        }

        return packageName;
    }

    public String getClassName() {
        if (className == null) {
            if (info == null) {
                className = "";
            } else {
                className = info.activityInfo.name;
            }
        }
        return className;
    }

    //retrieve app name appropriately
    public String getAppName() {
        // Cached after the first call; the name comes through MediaUtils using the app context's
        // PackageManager.
        if (appName == null) {
            if (info == null) {
                appName = "";
            } else {
                appName = MediaUtils.getAppName(info, VelnovexApp.getAppContext().getPackageManager());
            }
        }

        return appName;
    }

    /**
     * Sets saturation to 0 on the drawable passed in and returns that same object, so the grey
     * filter applies wherever that drawable instance is shown.
     */
    private Drawable convertToGrayscale(Drawable drawable) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(filter);

        return drawable;
    }


    //retrieve app icon appropriately
    public Drawable getAppIcon() {
        // Without a ResolveInfo the generic music-file drawable is used; otherwise the app's own
        // icon, greyed out, is cached for later calls.
        if (appIcon == null) {
            if (info == null) {
                appIcon = VelnovexApp.getAppContext().getResources().getDrawable(R.drawable.music_file);
            } else {
                appIcon = convertToGrayscale(MediaUtils.getAppIcon(info, VelnovexApp.getAppContext().getPackageManager()));
            }
        }

        return appIcon;
    }

    public int getFeatures(){
        return features;
    }

    public void setFeatures( int features ) {
        this.features = features;
    }


    /**
     * Shared list of sources for the whole process; empty means it must be rebuilt on the next
     * getSources call.
     */
    private static ArrayList<DeviceMusicSource> sources = new ArrayList<DeviceMusicSource>();

    public static ArrayList<DeviceMusicSource> getSources(){
        // Builds only when the list is empty; since the microphone entry is always appended, a
        // built list is never empty, so later calls reuse it until the receiver clears it.
        if( sources.size() < 1 ){
            //build dms list
            List<ResolveInfo> infos = MediaUtils.getMediaReceivers(VelnovexApp.getAppContext().getPackageManager(), false, VelnovexApp.getAppContext());

            ArrayList<DeviceMusicSource> rawSources = new ArrayList<DeviceMusicSource>();


            for (ResolveInfo i : infos) {
                DeviceMusicSource sc = new DeviceMusicSource( i );

                Log.d("MUSIC", "Resolve Info:");
                Log.d("MUSIC", "Application: " + sc.getAppName());
                // Calling getPackageName here fills the packageName field, which the comparator
                // below reads directly rather than through the getter.
                Log.d("MUSIC", "Package: " + sc.getPackageName());

                // Only receivers from known player packages are kept, each tagged with that
                // player's feature mask.
                if( SupportedPlayers.isPackageSupported( i.activityInfo.applicationInfo.packageName ) ) {
                    sc.setFeatures( SupportedPlayers.featuresForPackageName(i.activityInfo.applicationInfo.packageName ) );
                    rawSources.add(sc);
                }

            }

            class DeviceMusicSourceComparator implements Comparator<DeviceMusicSource> {
                @Override
                public int compare(DeviceMusicSource d1, DeviceMusicSource d2) {

                    return d1.packageName.compareTo(d2.packageName);
                }
            }
            // The TreeSet treats sources with equal package names as duplicates and keeps the
            // first one added, so an app with several media receivers appears once; iterating it
            // yields sources sorted by package name.
            Set<DeviceMusicSource> uniqueSources = new TreeSet<DeviceMusicSource>( new DeviceMusicSourceComparator());

            for( DeviceMusicSource d : rawSources){
                uniqueSources.add(d);
            }


            for( DeviceMusicSource d : uniqueSources){
                sources.add(d);
            }
            // The microphone is always offered, after the players.
            sources.add(new MicMusicSource());

            // Any package install or removal invalidates the list, since the set of installed
            // players may have changed.
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addDataScheme("package");
            VelnovexApp.getAppContext().registerReceiver( broadcastReceiver, packageFilter);
        }

        return sources;
    }

    /**
     * Acts once per registration: it empties the shared list and unregisters itself, and the next
     * getSources call rebuilds the list and registers it again. Callers holding the returned list
     * see it emptied, since getSources hands out the shared list itself.
     */
    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sources.clear();
            VelnovexApp.getAppContext().unregisterReceiver(this);
        }
    };
}
