package com.duowan.mobile.utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Masks the words that may not be shown, each with as many '*'. The SDK ships no word list, so init
 * leaves the set empty and texts pass unchanged.
 */
public class KeywordFilter {
    private static final Set<String> sWords = new CopyOnWriteArraySet<String>();

    public static void init() {
        sWords.clear();
    }

    /** writes the masked text into out[0]; true when a word was masked */
    public static boolean Filter(String in, String[] out) {
        out[0] = in;
        if (in == null) {
            return false;
        }
        for (String word : sWords) {
            if (out[0].contains(word)) {
                out[0] = out[0].replace(word, new String(new char[word.length()]).replace('\0', '*'));
            }
        }
        return !in.equals(out[0]);
    }
}
