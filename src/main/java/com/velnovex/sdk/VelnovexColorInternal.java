/*
 * Maps a six-byte color record onto a javolution Struct: red, green, blue, white, brightness and
 * reserved, one unsigned byte each in that order. Neither constructor sets Reserved.
 */
package com.velnovex.sdk;

import javolution.io.Struct;

class VelnovexColorInternal extends Struct {
    public Unsigned8 Red = new Unsigned8();
    public Unsigned8 Green = new Unsigned8();
    public Unsigned8 Blue = new Unsigned8();
    public Unsigned8 White = new Unsigned8();
    public Unsigned8 Brightness = new Unsigned8();
    public Unsigned8 Reserved = new Unsigned8();

    /**
     * Unpacks bytes from most to least significant: 0x11223344 gives red 0x11, green 0x22, blue
     * 0x33 and white 0x44, with brightness fixed at 0xFF.
     */
    public VelnovexColorInternal(int RGBValue)
    {
        this.Red.set((short)((RGBValue >> 24) & 0xff));
        this.Green.set((short)((RGBValue >> 16) & 0xff));
        this.Blue.set((short)((RGBValue >> 8) & 0xff));
        this.White.set((short)(RGBValue & 0xff));
        this.Brightness.set((short)0xff);
    }

    public VelnovexColorInternal(int r, int g, int b, int w, int brightness)
    {
        this.Red.set((short)(r));
        this.Green.set((short)(g));
        this.Blue.set((short)(b));
        this.White.set((short)(w));
        this.Brightness.set((short)(brightness));
    }
}
