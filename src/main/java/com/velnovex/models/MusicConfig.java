package com.velnovex.models;

/**
 * The music sync settings of a MusicSyncExperience; kept on this device only.
 */
public class MusicConfig {
}
