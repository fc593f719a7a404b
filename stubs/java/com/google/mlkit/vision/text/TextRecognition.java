/*
 * STAND-IN (stubs/, not ML Kit): entry point of the tesseract-backed replacement of ML Kit's text recognizer.
 */
package com.google.mlkit.vision.text;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.getLanguages());
    }
}
