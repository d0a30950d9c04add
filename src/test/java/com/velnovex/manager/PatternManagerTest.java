/*
 * Checks that every theme name in three string-array resources resolves to a pattern in the
 * pattern group that uses it. Each name is passed as the assertion message, so a failure names the
 * missing theme.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import com.velnovex.R;
import com.velnovex.models.PatternGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatternManagerTest {

    @Test
    public void everyOfferedThemeHasAPatternInItsGroup() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        PatternManager pm = PatternManager.sharedManager();
        // Music-sync themes must all exist in the default group, and Simon themes in the Simon
        // group.
        for (String theme : res.getStringArray(R.array.music_sync_themes_array))
            assertNotNull(theme, pm.patternForPatternName(theme, PatternGroup.PatternGroupDefault));
        for (String theme : res.getStringArray(R.array.simon_themes_array))
            assertNotNull(theme, pm.patternForPatternName(theme, PatternGroup.PatternGroupSimon));
        // Rise-n-shine themes must exist twice, once in the RiseNShine group and once in the
        // Sunset group, because the same list of names serves both.
        for (String theme : res.getStringArray(R.array.rise_n_shine_themes_array)) {
            assertNotNull(theme, pm.patternForPatternName(theme, PatternGroup.PatternGroupRiseNShine));
            assertNotNull(theme, pm.patternForPatternName(theme, PatternGroup.PatternGroupSunset));
        }
    }
}
