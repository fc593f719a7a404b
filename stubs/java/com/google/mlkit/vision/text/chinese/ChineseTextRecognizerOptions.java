/*
 * STAND-IN (stubs/, not ML Kit): Chinese recognition options of the tesseract-backed replacement of ML Kit's text
 * recognizer. Like ML Kit's Chinese model, it reads Chinese and Latin text (tesseract's chi_sim+eng).
 */
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    @Override
    public String getLanguages() {
        return "chi_sim+eng";
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
