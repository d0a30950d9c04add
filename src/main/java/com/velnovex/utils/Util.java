/*
 * Static helpers with no shared state: model type checks, colour and byte formatting as hex,
 * byte-array equality, string trimming, and showing or hiding the soft keyboard for a text field.
 */
package com.velnovex.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;

import java.util.Arrays;

public class Util {

    public static boolean IS_GROUP(Object obj) {
        return obj instanceof Group;
    }

    public static boolean IS_VELNOVEX(Object obj) {
        return obj instanceof Velnovex;
    }

    /**
     * The colour as "#RRGGBB" in upper case; the alpha channel is dropped.
     */
    public static String toHexString(int color) {
        // Masking keeps only the low 24 bits, so 0xFF3366CC gives "#3366CC" and any alpha value
        // gives the same text.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Two upper-case hex digits per byte, in array order, with no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xFF turns a negative byte into 0..255, so (byte) -1 prints "FF" rather than a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Same length and same bytes; two nulls are equal.
     */
    public static boolean compareByteArrays(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Leading and trailing whitespace removed; null stays null.
     */
    public static String trimWhiteSpaces(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * The digits at the end removed, so "Scene 3" gives "Scene "; null stays null.
     */
    public static String trimNumbersAtEnd(String s) {
        // A string of only digits becomes empty, and inner digits stay, so "3 lights" is
        // unchanged.
        return s == null ? null : s.replaceAll("[0-9]+$", "");
    }

    public static void showKeyboard(Context context, EditText editText, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input-method service there is nothing to show or hide.
        if (imm == null)
            return;

        if (show) {
            // Focus comes first because showSoftInput acts on the view that holds input focus.
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes by the field's window token, so the field need not be focused.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
