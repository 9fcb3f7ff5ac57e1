package media;

/**
 * Contains methods to convert to and from PETSCII.
 */
public class PETSCII {
    /**
     * Transform screen code to ASCII.
     *
     * @return always 0
     */
    public static int screenCodeToASCII() {
        return 0;
    }

    /**
     * Convert an ASCII code to Screen Code.
     *
     * @param in    the ASCII code to convert
     * @return the screen code
     */
    public static int ASCIIToScreenCode(final int in) {
        // Letters A to Z map to 65 to 90 with bit 7 set, lowercase to 1 to 26; other characters
        // below 32 become spaces.
        if(in < 32) {
            return 32;
        } else if(in < 64)
            return in;
        else if(in == 64)
            return 0;
        else if(in < 91)
            return in | 128;
        else if(in < 97)
            return 32;
        else if(in < 123)
            return in & 31;
        else
            return in;
    }

    /**
     * Lowercase letters are uppercased by clearing bit 5, e.g. 'a' 97 becomes 65.
     */
    public static int ASCIItoPETSCII(final int in) {
        if(in < 32) {
            return 32;
        } else if(in < 64)
            return in;
        else if(in == 64)
            return 0;
        else if(in < 91)
            return in | 128;
        else if(in < 97)
            return 32;
        else if(in < 123)
            return in & 0x5f;
        else
            return in;
    }

    /**
     * PETSCII 255 is handled on its own and maps to 94.
     */
    public static int PETSCIItoScreenCode(final int in) {
        if(in < 32)
            return 32;
        else if(in < 64)
            return in;
        else if(in < 96)
            return in & 31;
        else if(in < 128)
            return in - 32;
        else if(in < 160)
            return 32;
        else if(in < 192)
            return in - 64;
        else if(in < 255)
            return in & 127;
        else
            return 94;
    }
}
