/*
 * Static limits shared across the app, starting at 2048 by 2048 until something overwrites them.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/** Largest bitmap size the hardware canvas accepts, as recorded by MaxTextureSizeLinearLayout. */
public final class TextureSize {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureSize() {
    }
}
