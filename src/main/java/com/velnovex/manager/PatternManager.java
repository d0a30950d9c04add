package com.velnovex.manager;

import android.graphics.Color;

import com.velnovex.models.ColorScheme;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;
import com.velnovex.models.PatternSpeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This is a very simple Singleton implementation.  You can use this in your
 * application by calling PatternManager.sharedManager().
 */
public class PatternManager {

	/**
	 * The shared instance of the PatternManager class.
	 */
	private static PatternManager instance = null;

	/**
	 * The dictionary of patterns.
	 */
	private HashMap<String, Pattern> patternDictionary;

	/**
	 * The dictionary of patterns for the rise and shine pattern.
	 */
	private HashMap<String, Pattern> riseAndShinePatternDictionary;

	/**
	 * The dictionary of patterns for the alternate rise and shine pattern.
	 */
	private HashMap<String, Pattern> riseAndShineAltPatternDictionary;

	/**
	 * The dictionary of pattern for the simon game
	 */
	private HashMap<String, Pattern> simonPatternDictionary;


	/**
	 * Builds an empty manager whose dictionaries stay null until init() runs. On such an instance,
	 * patternDictionaryForGroup returns null and patternForPatternName throws
	 * NullPointerException.
	 */
	public PatternManager() {
	}

	/**
	 * Returns instance of shared PatternManager.
	 * @return the shared PatternManager
	 */
	public static PatternManager sharedManager() {
		// The instance is created lazily on the first call. init() runs right after construction,
		// so callers always receive filled dictionaries.
		if (instance == null) {
			instance = new PatternManager();
			instance.init();
		}
		return instance;
	}


	/**
	 * Builds every pattern and replaces all four dictionaries with new maps. Calling it again
	 * throws away the earlier maps along with any Pattern changes made through them.
	 */
	public void init() {
		// These are the colors that make up the disco pattern. 
		ArrayList<ColorScheme> DiscoSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 60),
						new ColorScheme(  Color.BLUE, 0, 30),
						new ColorScheme( Color.GREEN, 0, 30),
						new ColorScheme( Color.YELLOW, 0, 60),
						new ColorScheme( Color.parseColor("#ffa500"), 0, 60),
						new ColorScheme( Color.MAGENTA, 0, 30),
						new ColorScheme( Color.CYAN, 0, 30),
						new ColorScheme( Color.parseColor("#FFAA66CC"), 0, 120)

						));

		// Each pattern gets its own list even where the colors match another pattern; Disco,
		// TwoStep, Rave and Calm use the same eight entries. Color.parseColor reads "#ffa500" as
		// opaque 0xFFFFA500, and reads "#FFAA66CC" as alpha FF with RGB AA66CC. A malformed string
		// throws IllegalArgumentException, which aborts init() and the first sharedManager() call.
		Pattern Disco = new Pattern();
		Disco.initWithSchemes(DiscoSchemes);
		Disco.setName("Disco");
		Disco.setMusicEffectIndex(1);
		Disco.setMusicRepeatTimes(2);
		Disco.setMusicSustainTime(0);
		Disco.setMusicTransitTime(5);

		// These are the colors that make up the samba pattern. 
		ArrayList<ColorScheme> SambaSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 30),
						new ColorScheme(  Color.parseColor("#ffa500"), 0, 30),
						new ColorScheme( Color.YELLOW, 0, 15),
						new ColorScheme( Color.WHITE, 0, 30)
						));                                                 

		Pattern Samba = new Pattern();
		Samba.initWithSchemes(SambaSchemes);
		Samba.setName("Samba");
		Samba.setMusicEffectIndex(1);
		Samba.setMusicRepeatTimes(0);
		Samba.setMusicSustainTime(0);
		Samba.setMusicTransitTime(10);

		// These are the colors that make up the metal pattern. 
		ArrayList<ColorScheme> metalSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 30),
						new ColorScheme(  Color.WHITE, 0, 30)
						));

		Pattern Metal = new Pattern();
		Metal.initWithSchemes(metalSchemes);
		Metal.setName("Metal");
		Metal.setMusicEffectIndex(2);
		Metal.setMusicRepeatTimes(2);
		Metal.setMusicSustainTime(3);
		Metal.setMusicTransitTime(0);

		// These are the colors that make up the blues pattern. 
		int altBlue2 = 1146578;
		int altBlue3 = 470738;

		// Blues and SlowDance both use altBlue2 and altBlue3 as raw ints, where the other entries
		// use Color constants or parsed strings.
		ArrayList<ColorScheme> bluesSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.BLUE, 0, 60),
						new ColorScheme(   altBlue3, 0, 60),
						new ColorScheme( Color.GREEN, 0, 30),
						new ColorScheme( altBlue2, 0, 60),
						new ColorScheme(  Color.CYAN, 0, 80)
						));

		Pattern Blues = new Pattern();
		Blues.initWithSchemes(bluesSchemes);
		Blues.setName("Blues");
		Blues.setMusicEffectIndex(1);
		Blues.setMusicRepeatTimes(0);
		Blues.setMusicSustainTime(0);
		Blues.setMusicTransitTime(15);

		// These are the colors that make up the two step pattern. 
		ArrayList<ColorScheme> twoStepSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 60),
						new ColorScheme(   Color.BLUE, 0, 30),
						new ColorScheme( Color.GREEN, 0, 30),
						new ColorScheme( Color.YELLOW, 0, 60),
						new ColorScheme( Color.parseColor("#ffa500"), 0, 60),
						new ColorScheme( Color.MAGENTA, 0, 30),
						new ColorScheme(  Color.CYAN, 0, 30),
						new ColorScheme( Color.parseColor("#FFAA66CC"), 0, 120)

						));

		Pattern TwoStep = new Pattern();
		TwoStep.initWithSchemes(twoStepSchemes);
		TwoStep.setName("TwoStep");
		TwoStep.setMusicEffectIndex(1);
		TwoStep.setMusicRepeatTimes(0);
		TwoStep.setMusicSustainTime(0);
		TwoStep.setMusicTransitTime(10);


		// These are the colors that make up the rave pattern. 
		ArrayList<ColorScheme> raveSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 60),
						new ColorScheme(   Color.BLUE, 0, 30),
						new ColorScheme( Color.GREEN, 0, 30),
						new ColorScheme( Color.YELLOW, 0, 60),
						new ColorScheme( Color.parseColor("#ffa500"), 0, 60),
						new ColorScheme( Color.MAGENTA, 0, 30),
						new ColorScheme(  Color.CYAN, 0, 30),
						new ColorScheme( Color.parseColor("#FFAA66CC"), 0, 120)

						));


		Pattern Rave = new Pattern();
		Rave.initWithSchemes(raveSchemes);
		Rave.setName("Rave");
		Rave.setMusicEffectIndex(2);
		Rave.setMusicRepeatTimes(2);
		Rave.setMusicSustainTime(3);
		Rave.setMusicTransitTime(0);



		// These are the colors that make up the slow dance pattern. 
		ArrayList<ColorScheme> SlowDanceSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.BLUE, 0, 60),
						new ColorScheme(  altBlue3, 0, 60),
						new ColorScheme(  Color.YELLOW, 0, 60),
						new ColorScheme( Color.GREEN, 0, 30),
						new ColorScheme( altBlue2, 0, 60),
						new ColorScheme( Color.RED, 0, 80),
						new ColorScheme( Color.CYAN, 0, 60),
						new ColorScheme( Color.parseColor("#FFAA66CC"), 0, 80)

						));

		Pattern SlowDance = new Pattern();
		SlowDance.initWithSchemes(SlowDanceSchemes);
		SlowDance.setName("SlowDance");
		SlowDance.setMusicEffectIndex(1);
		SlowDance.setMusicRepeatTimes(0);
		SlowDance.setMusicSustainTime(0);
		SlowDance.setMusicTransitTime(30);

		// These are the colors that make up the calm pattern. 
		ArrayList<ColorScheme> CalmSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 60),
						new ColorScheme(   Color.BLUE, 0, 30),
						new ColorScheme( Color.GREEN, 0, 30),
						new ColorScheme( Color.YELLOW, 0, 60),
						new ColorScheme( Color.parseColor("#ffa500"), 0, 60),
						new ColorScheme( Color.MAGENTA, 0, 30),
						new ColorScheme(  Color.CYAN, 0, 30),
						new ColorScheme( Color.parseColor("#FFAA66CC"), 0, 120)

						));

		Pattern Calm = new Pattern();
		Calm.initWithSchemes(CalmSchemes);
		Calm.setName("Calm");
		Calm.setMusicEffectIndex(1);
		Calm.setMusicRepeatTimes(1);
		Calm.setMusicSustainTime(0);
		Calm.setMusicTransitTime(5);


		// Each key is taken from getName(), so the key always matches the pattern's name. A second
		// put with the same name would replace the first.
		patternDictionary = new HashMap<String, Pattern>();
		patternDictionary.put(Disco.getName(), Disco);
		patternDictionary.put(Samba.getName(), Samba);
		patternDictionary.put(Metal.getName(), Metal);
		patternDictionary.put(Blues.getName(), Blues);
		patternDictionary.put(TwoStep.getName(), TwoStep);
		patternDictionary.put(Rave.getName(), Rave);
		patternDictionary.put(SlowDance.getName(), SlowDance);
		patternDictionary.put(Calm.getName(), Calm);    


		// Patterns for The Game
		// These are the colors that make up the easy simon pattern. 
		ArrayList<ColorScheme> SimonEasySchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 120),
						new ColorScheme(  Color.GREEN, 0, 120),
						new ColorScheme( Color.BLUE, 0, 120)
						));

		// The Simon levels differ only in how many colors they cycle: 3 for Easy, 4 for Medium and
		// 6 for Hard. All entries use 120 and all levels use the fast speed. "Easy", "Medium" and
		// "Hard" are the lookup keys.
		Pattern SimonEasy = new Pattern();
		SimonEasy.initWithSchemes(SimonEasySchemes);
		SimonEasy.setName("Easy");
		SimonEasy.setSpeed(PatternSpeed.kSpeedFast);

		ArrayList<ColorScheme> SimonMedSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 120),
						new ColorScheme(  Color.GREEN, 0, 120),
						new ColorScheme( Color.BLUE, 0, 120),
						new ColorScheme( Color.YELLOW, 0, 120)
						));

		Pattern SimonMed = new Pattern();
		SimonMed.initWithSchemes(SimonMedSchemes);
		SimonMed.setName("Medium");
		SimonMed.setSpeed(PatternSpeed.kSpeedFast);

		ArrayList<ColorScheme> SimonHardSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.RED, 0, 120),
						new ColorScheme(  Color.GREEN, 0, 120),
						new ColorScheme( Color.BLUE, 0, 120),
						new ColorScheme( Color.YELLOW, 0, 120),
						new ColorScheme( Color.rgb(127, 0, 127), 0, 120),
						new ColorScheme( Color.rgb(0, 255, 255), 0, 120)
						));

		Pattern SimonHard = new Pattern();
		SimonHard.initWithSchemes(SimonHardSchemes);
		SimonHard.setName("Hard");
		SimonHard.setSpeed(PatternSpeed.kSpeedFast);



		simonPatternDictionary =  new HashMap<String, Pattern>();
		simonPatternDictionary.put(SimonEasy.getName(), SimonEasy);
		simonPatternDictionary.put(SimonMed.getName(), SimonMed);
		simonPatternDictionary.put(SimonHard.getName(), SimonHard);



		// These are the colors that make up the barcelona pattern. 
		// Rise and shine Barcelona #FF4900, #FF4900, #FFDB00, #FF4B61, #456EFF,  #FFFFFF 
		ArrayList<ColorScheme> barcelonaRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#FF4900"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#FF4900"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#FFDB00"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#FF4B61"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#456EFF"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)


						));

		// Every rise-and-shine pattern uses the same seven-entry layout, and only the colors
		// differ between cities. The second argument climbs 0, .1, .2, .4, .6, .8, 1 and the third
		// runs 0, 180, 120, 120, 120, 30, 0. The first two entries share a color and the last two
		// are white.
		Pattern barcelonaRiseShine = new Pattern();
		barcelonaRiseShine.initWithSchemes(barcelonaRiseShineSchemes);
		barcelonaRiseShine.setName("Barcelona");
		barcelonaRiseShine.setSpeed(PatternSpeed.kSpeedSlow);




		// These are the colors that make up the denver pattern. 
		//   	#0029FF, #0029FF, #47B3FF, #9DFF38, #B5FFA0,  #FFFFFF

		ArrayList<ColorScheme> denverRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#0029FF"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#0029FF"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#47B3FF"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#9DFF38"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#B5FFA0"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)
						));

		Pattern denverRiseShine = new Pattern();
		denverRiseShine.initWithSchemes(denverRiseShineSchemes);
		denverRiseShine.setName("Denver");
		denverRiseShine.setSpeed(PatternSpeed.kSpeedSlow);




		// These are the colors that make up the maui pattern. 
		// #FF0000, #FF0000, #FF009E, #FF7F00, #FFDEB9, #FFFFFF

		ArrayList<ColorScheme> mauiRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#FF0000"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#FF0000"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#FF009E"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#FF7F00"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#FFDEB9"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)
						));

		Pattern mauiRiseShine = new Pattern();
		mauiRiseShine.initWithSchemes(mauiRiseShineSchemes);
		mauiRiseShine.setName("Maui");
		mauiRiseShine.setSpeed(PatternSpeed.kSpeedSlow);


		// These are the colors that make up the venice pattern. 
		// 	#FF7E00, #FF7E00, #FFCE41, #AD75FF, #FFBAF1, #FFFFFF

		ArrayList<ColorScheme> veniceRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#FF7E00"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#FF7E00"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#FFCE41"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#AD75FF"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#FFBAF1"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)
						));

		Pattern veniceRiseShine = new Pattern();
		veniceRiseShine.initWithSchemes(veniceRiseShineSchemes);
		veniceRiseShine.setName("Venice");
		veniceRiseShine.setSpeed(PatternSpeed.kSpeedSlow);

		// These are the colors that make up the fiji pattern. 
		// 	#FFFF00, #FFFF00, #2EFF8E, #FF5DC1, #8FFF09, #FFFFFF
		ArrayList<ColorScheme> fijiRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#FFFF00"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#FFFF00"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#2EFF8E"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#FF5DC1"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#8FFF09"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)
						));

		Pattern fijiRiseShine = new Pattern();
		fijiRiseShine.initWithSchemes(fijiRiseShineSchemes);
		fijiRiseShine.setName("Fiji");
		fijiRiseShine.setSpeed(PatternSpeed.kSpeedSlow);

		// These are the colors that make up the atlantis pattern. 
		// 	#0000FF, #0000FF, #33FF33, #32FFF8, #A3FFFD, #FFFFFF
		ArrayList<ColorScheme> atlantisRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#0000FF"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#0000FF"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#33FF33"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#32FFF8"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#A3FFFD"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)
						));

		Pattern atlantisRiseShine = new Pattern();
		atlantisRiseShine.initWithSchemes(atlantisRiseShineSchemes);
		atlantisRiseShine.setName("Atlantis");
		atlantisRiseShine.setSpeed(PatternSpeed.kSpeedSlow);

		// These are the colors that make up the rio pattern. 
		// 	#00FF00, #00FF00, #00FFFB, #FF8E00, #FF7777, #FFFFFF
		ArrayList<ColorScheme> rioRiseShineSchemes = new ArrayList<ColorScheme>(
				Arrays.asList(
						new ColorScheme(   Color.parseColor("#00FF00"), 0, 0, 1),
						new ColorScheme(   Color.parseColor("#00FF00"), .1f, 180, 1),
						new ColorScheme(  Color.parseColor("#00FFFB"), .2f, 120, 1),
						new ColorScheme(   Color.parseColor("#FF8E00"), .4f, 120, 1),
						new ColorScheme( Color.parseColor("#FF7777"), .6f, 120, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), .8f, 30, 1),
						new ColorScheme( Color.parseColor("#FFFFFF"), 1f, 0, 1)
						));

		Pattern rioRiseShine = new Pattern();
		rioRiseShine.initWithSchemes(rioRiseShineSchemes);
		rioRiseShine.setName("Rio");
		rioRiseShine.setSpeed(PatternSpeed.kSpeedSlow);


		// Create the dictionary for the rise and shine pattern.
		riseAndShinePatternDictionary = new HashMap<String, Pattern>();
		// The same Pattern objects go into both rise-and-shine maps. A change to a pattern taken
		// from one map is therefore seen through the other.
		riseAndShinePatternDictionary.put(barcelonaRiseShine.getName(), barcelonaRiseShine);
		riseAndShinePatternDictionary.put(denverRiseShine.getName(), denverRiseShine);
		riseAndShinePatternDictionary.put(mauiRiseShine.getName(), mauiRiseShine);
		riseAndShinePatternDictionary.put(veniceRiseShine.getName(), veniceRiseShine);
		riseAndShinePatternDictionary.put(fijiRiseShine.getName(), fijiRiseShine);
		riseAndShinePatternDictionary.put(atlantisRiseShine.getName(), atlantisRiseShine);
		riseAndShinePatternDictionary.put(rioRiseShine.getName(), rioRiseShine);

		// Create the dictionary for the alt-lighting rise and shine pattern.
		riseAndShineAltPatternDictionary = new HashMap<String, Pattern>();
		riseAndShineAltPatternDictionary.put(barcelonaRiseShine.getName(), barcelonaRiseShine);
		riseAndShineAltPatternDictionary.put(denverRiseShine.getName(), denverRiseShine);
		riseAndShineAltPatternDictionary.put(mauiRiseShine.getName(), mauiRiseShine);
		riseAndShineAltPatternDictionary.put(veniceRiseShine.getName(), veniceRiseShine);
		riseAndShineAltPatternDictionary.put(fijiRiseShine.getName(), fijiRiseShine);
		riseAndShineAltPatternDictionary.put(atlantisRiseShine.getName(), atlantisRiseShine);
		riseAndShineAltPatternDictionary.put(rioRiseShine.getName(), rioRiseShine);

	}

	/**
	 * Returns null when the name is not a key in the chosen map. Keys are exact and
	 * case-sensitive, so "Disco" matches but "disco" does not.
	 */
	public Pattern patternForPatternName(String patternName, PatternGroup group) {
		HashMap<String, Pattern> patDictionary = this.patternDictionaryForGroup(group);
		return patDictionary.get(patternName);

	}

	/**
	 * RiseNShine and Simon each pick their own map, Sunset and AutoOnOff the alternate rise and
	 * shine map; any other group, including null, gets the main pattern map. The live field is
	 * returned, not a copy, so a put or remove by the caller changes what later lookups see.
	 */
	public HashMap<String, Pattern> patternDictionaryForGroup(PatternGroup group) {
		HashMap<String, Pattern> patDictionary = this.patternDictionary;

		// A group equals at most one of these constants, so the order of the checks does not
		// matter.
		if (group == PatternGroup.PatternGroupRiseNShine)
			patDictionary = this.riseAndShinePatternDictionary;   

		if (group == PatternGroup.PatternGroupSimon)
			patDictionary = this.simonPatternDictionary;   

		if (group == PatternGroup.PatternGroupSunset || group == PatternGroup.PatternGroupAutoOnOff)
			patDictionary = this.riseAndShineAltPatternDictionary;

		return patDictionary;
	}

}
