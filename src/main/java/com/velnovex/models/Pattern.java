/*
 * Holds an ordered list of color schemes for one pattern, plus speed, ID, name and music timing
 * values. When a scheme list is assigned, schemes with the same color-brightness hash get the same
 * shared color index, and the distinct hashes and their count are recorded. The total duration is
 * the sum of each scheme's duration and transition duration. That total also drives the
 * proportional resizing in the duration-limited copy.
 */
package com.velnovex.models;

import java.util.ArrayList;

/**
 * Pattern class to hold pattern information
 */
public class Pattern {

    private String name; //Pattern name label

    private PatternSpeed speed;

    private byte patternId; //Pattern ID
    private int musicEffectIndex = 0;
    /**
     * Count of distinct hashes from the last index assignment; the setter can overwrite it without
     * touching colorHashes.
     */
    private int maxColorIndexes;
    private int musicRepeatTimes = 0;
    private int musicSustainTime = 0;
    private int musicTransitTime = 0;

    private ArrayList<ColorScheme> colorSchemes = new ArrayList<>();
    /**
     * Stays null until a scheme list is assigned or the setter is called; position i holds the
     * hash that color index i stands for.
     */
    private ArrayList<Integer> colorHashes;

    public int getMusicEffectIndex() {
        return musicEffectIndex;
    }

    public void setMusicEffectIndex(int musicEffectIndex) {
        this.musicEffectIndex = musicEffectIndex;
    }

    public int getMusicRepeatTimes() {
        return musicRepeatTimes;
    }

    public void setMusicRepeatTimes(int musicRepeatTimes) {
        this.musicRepeatTimes = musicRepeatTimes;
    }

    public int getMusicSustainTime() {
        return musicSustainTime;
    }

    public void setMusicSustainTime(int musicSustainTime) {
        this.musicSustainTime = musicSustainTime;
    }

    public int getMusicTransitTime() {
        return musicTransitTime;
    }

    public void setMusicTransitTime(int musicTransitTime) {
        this.musicTransitTime = musicTransitTime;
    }

    public ArrayList<ColorScheme> getColorSchemes() {
        return colorSchemes;
    }

    /**
     * A null list is ignored and the previous schemes stay; a non-null list is kept by reference,
     * and the color index of each of its schemes is rewritten.
     */
    public void setColorSchemes(ArrayList<ColorScheme> colorSchemes) {
        if (colorSchemes != null) {
            this.colorSchemes = colorSchemes;
            assignColorIndexes();
        }
    }

    /**
     * Behaves the same as setColorSchemes.
     */
    public void initWithSchemes(ArrayList<ColorScheme> schemes) {
        if (schemes != null) {
            this.colorSchemes = schemes;
            assignColorIndexes();
        }
    }

    /**
     * Numbers distinct hashes in order of first appearance, using a linear contains/indexOf search
     * with Integer equals; for example, hashes A, B, A, C give indexes 0, 1, 0, 2, three color
     * indexes and colorHashes [A, B, C].
     */
    private void assignColorIndexes() {
        ArrayList<Integer> uniqueColorSchemes = new ArrayList<>();
        for (ColorScheme scheme : colorSchemes) {
            Integer hash = scheme.getColorBrightnessHash();
            if (!uniqueColorSchemes.contains(hash)) {
                uniqueColorSchemes.add(hash);
            }
            int index = uniqueColorSchemes.indexOf(hash);
            scheme.setColorIndex(index);
        }
        this.maxColorIndexes = uniqueColorSchemes.size();
        this.colorHashes = uniqueColorSchemes;
    }

    public byte getPatternId() {
        return patternId;
    }

    public void setPatternId(byte patternId) {
        this.patternId = patternId;
    }

    public PatternSpeed getSpeed() {
        return speed;
    }

    public void setSpeed(PatternSpeed patternSpeed) {
        this.speed = patternSpeed;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxColorIndexes() {
        return maxColorIndexes;
    }

    public void setMaxColorIndexes(int maxColorIndexes) {
        this.maxColorIndexes = maxColorIndexes;
    }

    public ArrayList<Integer> getColorHashes() {
        return colorHashes;
    }

    public void setColorHashes(ArrayList<Integer> colorHashes) {
        this.colorHashes = colorHashes;
    }

    /**
     * An empty list gives 0.
     */
    public double getTotalDuration() {
        double total = 0;
        for (ColorScheme scheme : colorSchemes) {
            double duration = scheme.getDuration();
            total += duration;
            double transDuration = scheme.getTransitionDuration();
            total += transDuration;
        }
        return total;
    }

    /**
     * Scales every duration and transition by limit divided by the current total; for example,
     * schemes of 2+1 and 3+0 seconds total 6, so a limit of 3 gives a factor of 0.5 and timings of
     * 1+0.5 and 1.5+0; only the schemes carry over, so the name, speed, ID and music fields keep
     * their defaults.
     */
    public Pattern createCopyWithDurationLimit(double durationLimit) {
        //Proportionally resize after duration limit applied
        double scaleFactor = durationLimit / getTotalDuration();
        ArrayList<ColorScheme> newSchemes = new ArrayList<>();
        for (ColorScheme scheme : colorSchemes) {
            double newDuration = scheme.getDuration() * scaleFactor;
            double newTransitionDuration = scheme.getTransitionDuration() * scaleFactor;
            ColorScheme newScheme = new ColorScheme(scheme.getColor(), scheme.getBrightness(), newTransitionDuration, newDuration);
            newSchemes.add(newScheme);
        }
        Pattern newPattern = new Pattern();
        newPattern.setColorSchemes(newSchemes);
        return newPattern;
    }
}
