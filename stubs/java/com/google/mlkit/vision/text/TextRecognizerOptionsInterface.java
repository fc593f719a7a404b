/*
 * STAND-IN (stubs/, not ML Kit): ML Kit's text recognizer is not on Maven Central, so this small replacement keeps
 * the members OcrEngine calls and hands the picture to Debian's tesseract-ocr (see TextRecognizer).
 */
package com.google.mlkit.vision.text;

/** The options a recognizer is built from: the tesseract language list. */
public interface TextRecognizerOptionsInterface {
    String getLanguages();
}
