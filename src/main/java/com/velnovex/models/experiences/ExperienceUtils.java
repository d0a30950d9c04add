/*
 * Builds display strings for experiences (alarm times, weekday masks, group names) and turns an
 * experience's group and per-light include settings into lists of MAC addresses that receive
 * packed commands. The pattern helpers capture the current scene, send a set-pattern command
 * through a PackedCommandQueue, and, from the queue's completion callback, send one start command
 * per group. The theme helper sends a user-defined color array instead.
 * handleExperienceLeaveOutKeepOn handles a queue result on the main thread: it excludes or
 * re-includes lights whose MACs failed, saves the configuration and passes the result on to the
 * caller's callback.
 */
package com.velnovex.models.experiences;

import android.util.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.PatternManager;
import com.velnovex.models.ColorScheme;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.DaysOfWeek;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;
import com.velnovex.models.Scene;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.ColorConversion;
import com.velnovex.utils.PackedCommandQueue;
import com.velnovex.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public class ExperienceUtils {
  public static final String SHORT_DATE_FORMAT = "MMM dd, yyyy";
  public static final String SHORT_TIME_FORMAT = "h:mm a";
  public static final byte VELNOVEX_SCENE_REPEAT_FOREVER = (byte) 0xFF;
  /**
   * Both pattern helpers use this index for the set command and the later start command, so both
   * commands refer to the same pattern.
   */
  public static final byte PATTERN_IDX_PREVIEW = 10;

  /**
   * Time followed by the weekday mask. For example, 7:30 with every day bit set gives "7:30 AM
   * SMTWTFS". A null time gives an empty time part, so the string starts with a space.
   */
  public static String getAlarmString(DateTime time, int days) {
    return timeString(time) + " " + daysOfWeekString(days);
  }

  /**
   * Range form. For example, a Monday, Wednesday and Friday mask gives "7:30 AM - 9:00 PM
   * -M-W-F-".
   */
  public static String getAlarmString(DateTime time, DateTime endTime, int days) {
    return timeString(time) + " - " + timeString(endTime) + " " + daysOfWeekString(days);
  }

  /**
   * Null gives an empty string instead of throwing.
   */
  private static String timeString(DateTime time) {
    if (time == null)
      return "";

    return time.toString(ExperienceUtils.SHORT_TIME_FORMAT);
  }

  private static String dateString(DateTime time) {
    if (time == null)
      return "";

    return time.toString(ExperienceUtils.SHORT_TIME_FORMAT);
  }

  private static String dateTimeString(DateTime time) {
    if (time == null)
      return "";

    return time.toString(ExperienceUtils.SHORT_TIME_FORMAT);
  }

  /**
   * Always returns seven characters, ordered Sunday to Saturday, with a letter for each set bit
   * and '-' otherwise. Tuesday and Thursday both print T, and Sunday and Saturday both print S, so
   * only the position tells them apart. A zero mask gives "-------".
   */
  public static String daysOfWeekString(int days) {
    String dow = "";
    String d = "-";

    if (days == 0)
      dow = "-------";
    else {
      if ((DaysOfWeek.DaysOfWeek_Sunday.getValue() & days) > 0)
        dow = dow.concat("S");
      else
        dow = dow.concat(d);

      if ((DaysOfWeek.DaysOfWeek_Monday.getValue() & days) > 0)
        dow = dow.concat("M");
      else
        dow = dow.concat(d);

      if ((DaysOfWeek.DaysOfWeek_Tuesday.getValue() & days) > 0)
        dow = dow.concat("T");
      else
        dow = dow.concat(d);

      if ((DaysOfWeek.DaysOfWeek_Wednesday.getValue() & days) > 0)
        dow = dow.concat("W");
      else
        dow = dow.concat(d);

      if ((DaysOfWeek.DaysOfWeek_Thursday.getValue() & days) > 0)
        dow = dow.concat("T");
      else
        dow = dow.concat(d);

      if ((DaysOfWeek.DaysOfWeek_Friday.getValue() & days) > 0)
        dow = dow.concat("F");
      else
        dow = dow.concat(d);

      if ((DaysOfWeek.DaysOfWeek_Saturday.getValue() & days) > 0)
        dow = dow.concat("S");
      else
        dow = dow.concat(d);
    }

    return dow;
  }

  /**
   * Joins, in collection order, the names of included settings whose object type is "iGroup". An
   * ID that resolves to no group is skipped, and the separator is added only before a name that is
   * actually appended, so no stray comma appears. Returns an empty string when nothing matches.
   */
  public static String getGroupsAndIlumisDescription(ColorSettingCollection settings) {
    String names = "";

    for (ColorSetting cs : settings) {
      if (cs.getObjectType().equals("iGroup") && cs.isIncluded()) {
        Group g = GroupManager.sharedManager().getGroupByiLumiGroupID(cs.getObjectId());

        if (g != null) {
          if (names.length() > 0)
            names = names.concat(", ");

          names = names.concat(g.getName());
        }
      }
    }

    return names;
  }

  /**
   * Two-level filter: a light's MAC is added only when its group has an included setting and the
   * light itself has an included setting. A missing setting at either level excludes the light. A
   * light that sits in two selected groups is added twice.
   */
  public static ArrayList<byte[]> getSelectedMacAddrListFromGroups(ArrayList<Group> groups, ColorSettingCollection settings) {
    ArrayList<byte[]> macAddrArray = new ArrayList<>();

    for (Group group : groups) {
      // Exact class comparison, so subclasses of Group are skipped.
      if (group.getClass().equals(Group.class)) {
        ColorSetting cs = settings.colorSettingForLightSource(group);

        if (cs != null && cs.isIncluded()) {
          for (Velnovex i : group.getiLumiArray()) {
            ColorSetting csi = settings.colorSettingForLightSource(i);

            if (csi != null && csi.isIncluded())
              macAddrArray.add(i.getMacAddress());
          }
        }
      }
    }

    return macAddrArray;
  }

  /**
   * Unlike the group variant, a light with no setting at all is included; only an explicit
   * exclusion drops it. Elements that Util.IS_VELNOVEX rejects are ignored.
   */
  public static ArrayList<byte[]> getSelectedMacAddrListFromIlumis(ArrayList<Velnovex> iArray, ColorSettingCollection settings) {
    ArrayList<byte[]> macAddrArray = new ArrayList<>();

    for (Object obj : iArray) {
      if (Util.IS_VELNOVEX(obj)) {
        Velnovex i = (Velnovex) obj;
        ColorSetting csi = settings.colorSettingForLightSource(i);

        if (csi == null || csi.isIncluded())
          macAddrArray.add(i.getMacAddress());
      }
    }

    return macAddrArray;
  }

  /**
   * Byte arrays use identity for equals, so the comparison is by content with Arrays.equals.
   * Returns the first matching position, or -1 when there is none.
   */
  public static int indexOfMacInArray(ArrayList<byte[]> array, byte[] macAddr) {
    int i = 0;

    for (byte[] mac : array) {
      if (Arrays.equals(mac, macAddr))
        return i;

      ++i;
    }

    return -1;
  }

  public static boolean arrayContainsMac(ArrayList<byte[]> array, byte[] macAddr) {
    return indexOfMacInArray(array, macAddr) >= 0;
  }

  /**
   * @param patternName the name of the pattern
   * @param group the pattern group the pattern belongs to
   * @param experience the experience that is being use for this(This method will make a call back to start the pattern)
   * @param durationLimit Max duration of the pattern, applied when greater than 0
   * @param repeat set that this pattern will repeat
   * @param start set if this pattern start playing once it is added to the velnoVex
   * @return Scene of the pattern that was previously running, or null if the pattern was not found
   */
  public static Scene loadPatternForPreview(String patternName, PatternGroup group, final Experience experience, int durationLimit, boolean repeat, final boolean start) {

    // Captured before any command is sent so the caller gets the scene from before the preview. If
    // the pattern is missing, it is replaced with null.
    Scene savedState = VelnovexMasterManager.sharedManager().getCurrentState();

    Pattern pattern = PatternManager.sharedManager().patternForPatternName(patternName, group);

    if (pattern == null)
    {
      Log.e("Expereince"," pattern is null ");
      savedState = null;
    }
    else {
      // Only a positive limit is applied; zero or a negative value keeps the pattern as loaded.
      if (durationLimit > 0) {
        pattern = pattern.createCopyWithDurationLimit(durationLimit);
      }

      int patternCount = pattern.getColorSchemes().size();
      final VelnovexSDK.color_scheme colorPattern[] = new VelnovexSDK.color_scheme[patternCount];

      for (int i = 0;i < patternCount;i++) {
        colorPattern[i] = pattern.getColorSchemes().get(i).toColorScheme();
      }

      // The experience must be an velnoVexSelectionExperience, otherwise this cast throws.
      ArrayList<byte[]> macAddrArray = ExperienceUtils.getSelectedMacAddrListFromGroups(experience.getGroups(), ((velnoVexSelectionExperience)experience).getColorSettings());
      // -1 is the byte 0xFF, the same value as VELNOVEX_SCENE_REPEAT_FOREVER.
      byte repeatable = repeat ? (byte)-1 : (byte)0;
      PackedCommandQueue cmdQueue = new PackedCommandQueue("Setting Theme", experience.getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeContinue);

      cmdQueue.addCommand(macAddrArray, VelnovexPacking.setColorPattern(ExperienceUtils.PATTERN_IDX_PREVIEW, repeatable, 0, colorPattern,false));
      // The start command goes out only after the set-pattern queue finishes, so the pattern has
      // been written first. success is not checked, so the start is sent after a failed queue too.
      cmdQueue.start(new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, ErrorInfo errorInfo) {

          if (start)
          {
            ArrayList<Integer> groupIds = new ArrayList<>();
            ArrayList<byte[]> cmds = new ArrayList<>();

            // The set command went only to the selected MACs, but a start command is built for
            // every group of the experience, whatever its include setting. Each command has its
            // common API header removed before being packed into the multi-group command.
            for (Group group : experience.getGroups()) {
              groupIds.add(group.getiLumiGroupID());
              cmds.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.startColorPattern(ExperienceUtils.PATTERN_IDX_PREVIEW)));
            }
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, cmds);
          }

        }
      });
    }
    return savedState;
  }



  /**
   * Works like loadPatternForPreview with start always on, repeat set to 0xFF and no duration
   * limit. There is no null check, so pattern must be non-null.
   */
  public static Scene startColorPattern(Pattern pattern, final Experience experience) {
    Scene savedState = VelnovexMasterManager.sharedManager().getCurrentState();

    int patternCount = pattern.getColorSchemes().size();
    final VelnovexSDK.color_scheme colorPattern[] = new VelnovexSDK.color_scheme[patternCount];

    for (int i = 0;i < patternCount;i++) {
      colorPattern[i] = pattern.getColorSchemes().get(i).toColorScheme();
    }

    ArrayList<byte[]> macAddrArray = ExperienceUtils.getSelectedMacAddrListFromGroups(experience.getGroups(), ((velnoVexSelectionExperience)experience).getColorSettings());
    PackedCommandQueue cmdQueue = new PackedCommandQueue("Setting Theme", experience.getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeContinue);

    cmdQueue.addCommand(macAddrArray, VelnovexPacking.setColorPattern(ExperienceUtils.PATTERN_IDX_PREVIEW, (byte)0xFF, 0, colorPattern,false));
    cmdQueue.start(new CompletionCallback() {
      @Override
      public void onCompletion(boolean success, ErrorInfo errorInfo) {
        ArrayList<Integer> groupIds = new ArrayList<>();
        ArrayList<byte[]> cmds = new ArrayList<>();

        for (Group group : experience.getGroups()) {
          groupIds.add(group.getiLumiGroupID());
          cmds.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.startColorPattern(ExperienceUtils.PATTERN_IDX_PREVIEW)));
        }
        VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, cmds);
      }
    });
    return savedState;
  }




  /**
   * Sends the theme's colors as a user-defined color array to the selected lights. If the pattern
   * is missing, failure (false, null) is reported straight away.
   */
  public static void loadColorArrayForTheme(String theme, PatternGroup patternType, ArrayList<Group> groups, ColorSettingCollection settings, final Experience experience, final CompletionCallback completionCallback) {
    Pattern pattern = PatternManager.sharedManager().patternForPatternName(theme, patternType);

    if (pattern == null) {
      Log.e("Expereince"," pattern is null ");
      if (completionCallback != null)
        completionCallback.onCompletion(false, null);
      return;
    }
    int colorCount = pattern.getColorSchemes().size();

    if (colorCount > 0)
    {
      // Each color takes five bytes copied from the SDK color's byte array. For example, three
      // colors make a 15-byte buffer, with color i at offset 5 * i. arraycopy throws if
      // getByteArray returns fewer than five bytes.
      byte color_byte_size = 5;
      byte buffer[] = new byte[colorCount * color_byte_size];

      for (int i = 0;i < colorCount;i++) {
        ColorScheme next_scheme = pattern.getColorSchemes().get(i);

        VelnovexSDK.VelnovexColor colorbytes = ColorConversion.apiColorFromAndroidColorWithBrightness(next_scheme.getColor(), next_scheme.getBrightness());

        System.arraycopy(colorbytes.getByteArray(), 0, buffer, i * color_byte_size, color_byte_size);
      }

      String debug = "Buffer=[";
      for (int i = 0; i < buffer.length; i++) {
        byte b = buffer[i];
        debug = debug.concat(String.format(Locale.US, "%02X ", b));
      }
      debug = debug.concat("]");
      byte[] colorArray = buffer.clone();
      // Lights are chosen from the groups and settings parameters, not from the experience; the
      // experience only supplies the queue's name.
      ArrayList<byte[]> macAddrArray = ExperienceUtils.getSelectedMacAddrListFromGroups(groups, settings);
      byte[] clrarray = VelnovexPacking.setUserDefinedColorArray(colorCount, color_byte_size, colorArray);
      PackedCommandQueue cmdQueue = new PackedCommandQueue("Setting Theme", experience.getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeContinue);

      cmdQueue.addCommand(macAddrArray, clrarray);
      // Passes the queue's result through to the caller unchanged.
      cmdQueue.start(new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, ErrorInfo errorInfo) {
          if (completionCallback != null)
            completionCallback.onCompletion(success, errorInfo);
        }
      });
    }
  }

  public static void handleExperienceLeaveOutKeepOn(final boolean on, final boolean success, final ErrorInfo error, final Experience experience, final CompletionCallback completion) {
    // All changes to experience state happen on the main thread. A success only clears the error
    // flag. A failure whose code matches neither alarm constant changes nothing, but still reaches
    // the callback.
    VelnovexApp.runOnMainThread(new Runnable() {
      @Override
      public void run() {
          if (!success) {
            if (error != null && error.getErrorCode() == PackedCommandQueue.FAILED_ALARMS_ERROR_CODE) {
              Map<String, Object> d = error.getUserInfo();
              // Without user info there is no list of failed lights, so the experience is only
              // marked dirty and the configuration saved.
              if (d == null) {
                experience.setDirty(true);
                ConfigManager.sharedManager().saveConfiguration(null);
                return;
              }
              ArrayList<byte[]> failedMacAddrArray = (ArrayList<byte[]>) d.get("failed_mac_addresses");
              // Special case 1 velnoVex selected - and it did not connect...
              if (on) {
                // Counts lights across all groups. If turning on fails with exactly one light in
                // total, the experience is switched off, saved and reported with an alert.
                int cnt = 0;

                for (Group g : experience.getGroups())
                  if (Util.IS_GROUP(g))
                    cnt += g.getiLumiArray().size();

                if (cnt == 1) {
                  experience.setOn(false);
                  ConfigManager.sharedManager().saveConfiguration(null);

                  VelnovexDialog.showAlertDialog(R.id.Dialog_Experiences_Edit_Message, R.string.error, R.string.velnovex_unconnected_error);
                  if (completion != null)
                    completion.onCompletion(success, error);
                  return;
                }
              }
              // Groups with no setting, or with an excluded one, are left alone. For example,
              // turning on a group with lights A and B where only B failed excludes B and keeps
              // the group included through A. If both fail, the group is excluded.
              for (Group g : experience.getGroups()) {
                if (Util.IS_GROUP(g)) {
                  ColorSetting gcs = ((velnoVexSelectionExperience)experience).getColorSettings().colorSettingForLightSource(g);
                  // Process individual velnovex settings
                  if (gcs != null && !gcs.isIncluded())
                    continue;

                  if (gcs != null) {
                    boolean gcsinc = false;
                    for (Velnovex ig : g.getiLumiArray()) {
                      ColorSetting cs = ((velnoVexSelectionExperience)experience).getColorSettings().colorSettingForLightSource(ig);

                      boolean velnovexFailed = false;

                      // Content match against the failed MACs, the same test that arrayContainsMac
                      // performs.
                      for (byte[] macbytes : failedMacAddrArray) {
                        if (Arrays.equals(macbytes, ig.getMacAddress()))
                        {
                          velnovexFailed = true;
                          break;
                        }
                      }
                      if (on) {
                        // Only change included iLumis
                        if (cs != null && !cs.isIncluded())
                          continue;

                        if (velnovexFailed) {
                          if (cs != null)
                            cs.setIncluded(false);

                          experience.setDirty(true);
                        } else
                          gcsinc = true;
                      } else {
                        // When turning off, the roles flip: lights that failed become included and
                        // lights that succeeded become excluded. The group stays included only if
                        // some light failed.
                        experience.setDirty(true);

                        if (velnovexFailed) {
                          if (cs != null)
                            cs.setIncluded(true);

                          gcsinc = true;
                        } else {
                          if(cs != null)
                            cs.setIncluded(false);
                        }
                      }
                    }
                    gcs.setIncluded(gcsinc);
                  } else
                    continue;
                }
              }
              // A failed turn-off leaves the experience marked on.
              if (!on)
                experience.setOn(true);

              ConfigManager.sharedManager().saveConfiguration(null);
            } else if (error != null && error.getErrorCode() == PackedCommandQueue.FAILED_UPDATING_ALARMS_ERROR_CODE) {
              if (!on)
                experience.setOn(true);
              experience.setHasErrors(true);
              ConfigManager.sharedManager().saveConfiguration(null);
            }
          }
          else
            experience.setHasErrors(false);

          if (completion != null)
            completion.onCompletion(success, error);
        }

    });
  }
}
