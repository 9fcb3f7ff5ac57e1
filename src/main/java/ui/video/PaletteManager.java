/*
 * Keeps a static cache of parsed palette tables keyed by type and name joined with an underscore.
 * Each table is loaded on first use, either from a bundled .vpl asset or from supplied bytes.
 * getColorComponents only loads names listed for the given type and treats unknown types as vicii.
 * It falls back to the type's first listed name when the name is not listed or its file fails to
 * parse. createPalette(type, name) wraps the table in a Palette with source gamma 2.2.
 */
package ui.video;

import app.Application;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Palette library
 *
 */
public class PaletteManager {

    private static final String[] vdc = {
        "vdc_deft"
    };
    private static final String[] vic = {
        "colodore_vic",
        "mike-ntsc",
        "mike-pal"
    };
    private static final String[] vicii = {
        "colodore",
        "Pepto_PAL"
    };
    private static final Map<String, int[][]> paletteComponent = new HashMap<>();

    public static Palette createPalette(final String type, final String name) {
        return new Palette(getColorComponents(type, name), 2.2);
    }

    public static int[][] getColorComponents(final String type, final String name) {
        final String id = type + "_" + name;
        if (paletteComponent.containsKey(id)) {
            return paletteComponent.get(id);
        }
        String[] available;
        switch (type) {
            case "vdc":
                available = vdc;
                break;
            case "vic":
                available = vic;
                break;
            case "vicii":
                available = vicii;
                break;
            default:
                available = vicii;
                break;
        }
        for (String s : available) {
            if (s.equals(name)) {
                if (createPalette(id, Application.getResource("assets/palette/" + type + "/" + name + ".vpl"))) {
                    return paletteComponent.get(id);
                }
            }
        }
        return getColorComponents(type, available[0]);//default to the first option defined.
    }

    /**
     * Registers externally supplied palette data under the same key format. An existing entry for
     * that key is kept and the new data ignored, and a parse failure stores nothing.
     */
    public static void createPalette(final String type, final String name, final byte[] data) {
        final String id = type + "_" + name;
        if (paletteComponent.containsKey(id)) {
            return;
        }
        createPalette(id, data);
    }

    /**
     * Parses like Palette.readPalette but all-or-nothing. The table is cached only when every
     * non-comment line has four hex fields; otherwise nothing is stored and false is returned.
     */
    private static boolean createPalette(final String id, final byte[] data) {
        int[][] paletteComponents = new int[16][4];
        final String filecontents = new String(data, Charset.defaultCharset());
        final String[] lines = filecontents.split("\n");
        int color_number = 0;
        for (final String l : lines) {
            final String line = l.trim();
            if (line.length() <= 0 || line.charAt(0) == '#') {
                continue;
            }
            final String[] rgb = line.split("\\s+");
            if (rgb.length != 4) {
                System.out.println("invalid file structure");
                return false;
            }
            for (int c = 0; c < 4; c++) {
                final String colorcomponent = rgb[c];
                if (!colorcomponent.matches("[0-9a-fA-F]+")) {
                    System.out.println("invalid entry :" + colorcomponent);
                    return false;
                }
                paletteComponents[color_number][c] = Integer.parseInt(colorcomponent, 16);
            }
            color_number++;
        }
        paletteComponent.put(id, paletteComponents);
        return true;
    }
}
