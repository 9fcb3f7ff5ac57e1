/*
 * Mutable shared defaults for sound and palette, overwritten when GlobalConfig restores its state.
 */
package config;

public class DefaultValues {
    public static float soundRate = 44100;
    public static int soundBufferSize = 50;
    public static String viciiPalette = "colodore";
}
