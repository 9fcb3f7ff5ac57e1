package debug;

import java.util.ArrayList;
import java.util.List;

public class Convert {

    /**
     * @return the value, or -1 when the text is not a number in that radix
     */
    public static int convertToInt(String s, int radix) {
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            // Integer.parseInt throws NumberFormatException for null too, so null also gives -1.
            return -1;
        }
    }

    public static int convertToInt(String s) {
        return convertToInt(s, 10);
    }

    /**
     * Splits a command line into words at blanks; a run in double quotes is one word, without its
     * quotes. Empty input gives one empty word.
     */
    public static String[] parse(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, inWord = false;
        for (char c : line.toCharArray()) {
            // A quote starts a word by itself, so `""` is one empty word; `a "b c" ""` gives a, b
            // c and an empty word.
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord)
                    words.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        // Keeps the last word; an empty or blank line gives one empty word. An unclosed quote
        // takes the rest of the line.
        if (inWord || words.isEmpty())
            words.add(word.toString());
        return words.toArray(new String[0]);
    }
}
