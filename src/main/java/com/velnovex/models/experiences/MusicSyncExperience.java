/*
 * Music-synced experience that allows only groups to be selected, keeps a brightness and a theme,
 * and hands playback to MusicManager. turnOn loads this experience into the player only when no
 * experience or a different one is loaded, then plays or pauses, and reports success
 * synchronously. A theme change pushes the theme's colors through MusicManager and saves the
 * configuration when that finishes. A brightness change is stored and MusicManager is notified.
 * Brightness is always serialized; the music config is written only to local dictionaries.
 */
package com.velnovex.models.experiences;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.MusicManager;
import com.velnovex.manager.PatternManager;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.LocalProperty;
import com.velnovex.models.MusicConfig;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;

public class MusicSyncExperience extends velnoVexSelectionExperience {
  /**
   * Full brightness by default; fromDictionary overwrites it.
   */
  private float brightness = 1.0f;
  /**
   * Written to the dictionary only when toDictionary is called with local set to true.
   */
  @LocalProperty
  private MusicConfig music = new MusicConfig();

  public MusicSyncExperience() {
    super();

    this.setName(VelnovexApp.getAppContext().getResources().getString(R.string.music_sync_name));
    this.setTheme("Disco");
    this.setBrightness(1.0f);
  }

  /**
   * The default name, theme and brightness from the no-argument constructor are not set here;
   * values come from the dictionary and the superclass.
   */
  public MusicSyncExperience(Dictionary dict) {
    super();

    this.fromDictionary(dict);
  }

  public float getBrightness() {
    return brightness;
  }

  public void setBrightness(float brightness) {
    this.brightness = brightness;
  }

  public MusicConfig getMusicConfig() {
    return this.music;
  }

  public void setMusicConfig(MusicConfig musicConfig) {
    this.music = musicConfig;
  }

  @Override
  public ExperienceType getExperienceType() {
    return ExperienceType.ExperienceType_MusicSync;
  }

  @Override
  public String getClassName() {
    return "MusicSyncExperience";
  }

  @Override
  public String getDescription() {
    return getTheme();
  }

  @Override
  public String getTypeDescription() {
    return VelnovexApp.getAppContext().getResources().getString(R.string.music_sync_description);
  }

  @Override
  public boolean isGroupsOnly() {
    return true;
  }

  @Override
  public int getIconResourceID() {
    return R.drawable.icon_music;
  }

  @Override
  public boolean startsWhenAppStarts() {
    return true;
  }

  @Override
  public byte getColorArrayCount() {
    // Looks up the theme in the default pattern group. The count is narrowed to a byte, so more
    // than 127 schemes would wrap to a negative value.
    Pattern pattern = PatternManager.sharedManager().patternForPatternName(this.getTheme(), PatternGroup.PatternGroupDefault);

    if (pattern == null) {
      // Unknown theme: fall back to the first music sync theme
      this.setTheme(VelnovexApp.getAppContext().getResources().getStringArray(R.array.music_sync_themes_array)[0]);

      // Repeats the lookup with the replacement theme, which stays set on the experience.
      return this.getColorArrayCount();
    }

    return (byte) pattern.getColorSchemes().size();
  }

  @Override
  public int getExperienceComponents() {
    // Bit flags combined with OR; callers test each component against its value.
    return ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue() |
      ExperienceComponent.ExperienceComponent_ThemeTypeSource.getValue() |
      ExperienceComponent.ExperienceComponent_PlayPause.getValue() |
      ExperienceComponent.ExperienceComponent_MusicTypeSource.getValue() |
      ExperienceComponent.ExperienceComponent_Brightness.getValue();
  }

  @Override
  public boolean runsInBackground() {
    return true;
  }

  @Override
  public void experienceDidChangeComponent(ExperienceComponent component, Object newvalue) {
    super.experienceDidChangeComponent(component, newvalue);

    if (component == ExperienceComponent.ExperienceComponent_ThemeTypeSource) {
      // The configuration is saved when the push finishes, whether it succeeded or failed.
      MusicManager.sharedManager().pushThemeColorArrayToVelnovex(getTheme(), new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, ErrorInfo errorInfo) {
          setDirty(true);
          ConfigManager.sharedManager().saveConfiguration(null);
        }
      });
    } else if (component == ExperienceComponent.ExperienceComponent_Brightness) {
      // newvalue must be a Float; any other type throws ClassCastException.
      this.setBrightness((Float)newvalue);

      MusicManager.sharedManager().onExperienceBrightnessChanged();
    }
  }

  @Override
  public boolean turnOn(boolean on, CompletionCallback completion) {
    if (on) {
      // Reloads the player only when no experience is current or a different one is, so turning on
      // the current experience again just resumes playback.
      if (MusicManager.sharedManager().getCurrentExperience() == null ||
        MusicManager.sharedManager().getCurrentExperience().getExperienceID() != this.getExperienceID()) {
        MusicManager.sharedManager().loadPlayerWithExperience(this);
      }

      MusicManager.sharedManager().play();
    } else {
      MusicManager.sharedManager().pause();
    }

    // Always reports success (true, null) right after calling play or pause; it does not wait on
    // MusicManager.
    setOn(on);

    if (completion != null)
      completion.onCompletion(true, null);
    return true;
  }

  @Override
  public Dictionary toDictionary(boolean local) {
    Dictionary dict = super.toDictionary(local);

    dict.put("brightness", getBrightness());

    if (local == true) {
      dict.put("musicConfig", this.getMusicConfig());
    }

    return dict;
  }

  @Override
  public void fromDictionary(Dictionary dict) {
    super.fromDictionary(dict);

    // Only brightness is read back here; the music config written for local dictionaries is not
    // restored.
    this.brightness = dict.getFloat("brightness");
  }
}
