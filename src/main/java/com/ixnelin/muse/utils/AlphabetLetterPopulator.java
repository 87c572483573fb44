/*
 * Builds the 26 strings "A" through "Z" in order by stepping a char counter one code point at a
 * time until it reaches 'Z'.
 */
package com.ixnelin.muse.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AlphabetLetterPopulator {
    private char letter;

    // Constructor
    public AlphabetLetterPopulator() {
        letter = 'A';
    }

    /**
     * Returns null without advancing once the counter is 'Z', and that null is what ends the loop
     * in getLetters.
     */
    private String getNextLetter() {
        String nextLetter;
        if (letter == 'Z') {
            nextLetter = null;
        } else {
            letter += 1;
            nextLetter = String.valueOf(letter);
        }

        return nextLetter;
    }

    public List<String> getLetters() {

        List<String> letters = new ArrayList<String>();
        letters.clear();

        String currentLetter = String.valueOf(letter);
        // A separate instance supplies "B" to "Z", so this object's counter stays at 'A' and
        // repeated calls return the same list.
        AlphabetLetterPopulator gen = new AlphabetLetterPopulator();
        do {
            try {
                letters.add(currentLetter);
            } catch (Exception ex) {
                Log.e("Exception in Artist Lettering", "" + ex.getMessage());
            }
            currentLetter = gen.getNextLetter();
        } while (currentLetter != null);

        return letters;
    }

}
