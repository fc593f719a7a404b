/*
 * Colors JavaScript-like script text for the code editor by scanning it character by character.
 * highlightSource colors a whole string into a new SpannableStringBuilder. highlightRange recolors
 * one region of an Editable in place, after first checking existing comment spans to learn whether
 * the region starts inside an unclosed block comment. Both use the same token rules: quoted
 * strings, block and line comments, numbers, and words looked up in KEYWORDS and API_NAMES, each
 * kind with its own color. The editor and one UiTaskRunnable built around this object are kept, so
 * highlightNow can run highlighting on demand.
 */
package com.bratedex.app;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class SyntaxHighlighter {
   /**
    * Words in this set get the keyword color; the lookup is exact and case-sensitive.
    */
   public static final HashSet<String> KEYWORDS = new HashSet<>(Arrays.asList(new String[]{"function", "var", "let", "const", "if",
         "else", "for", "while", "do", "return", "true", "false", "null", "undefined", "new", "this", "typeof",
         "instanceof", "break", "continue", "switch", "case", "default", "try", "catch", "finally", "throw", "class",
         "extends", "import", "export", "in", "of", "delete", "void"}));
   /**
    * Script API names, split on '|'. KEYWORDS is checked first, so a word in both sets would get
    * the keyword color.
    */
   public static final HashSet<String> API_NAMES = new HashSet<>(Arrays.asList("click|longClick|swipe|sleep|launchApp|openScheme|toast|log|alert|confirm|prompt|text|id|desc|className|inputText|scrollDown|scrollUp|back|home|captureScreen|saveScreenshot|saveToGallery|findImage|findImages|findColor|findColors|multiColor|pointColor|colorsEqual|colorToHex|imagesDir|listImages|getClip|setClip|safeClick|safeLongClick|smartSwipe|safeSleep|randomBetween|httpGet|httpPost|httpPut|httpDelete|httpReq|httpUpload|httpDownload|runScript|runScriptArgs|getScriptArg|require|ocr|ocrRegion|ocrFind|ocrFindRegion|ocrResults|ocrResultsRegion|scanQR|scanQRFile|readFile|writeFile|appendFile|fileExists|deleteFile|listFiles|filesDir|openWebView|startRecord|stopRecord|pauseRecord|resumeRecord|getRecordInfo|isRecording|dumpNodes|getNodeInfo|getNodeInfos|getDeviceModel|getAndroidVersion|getScreenSize|getBatteryLevel|isCharging|getCurrentPackage|getCurrentActivity|getOrientation|getLocalIP|shell"
         .split("\\|")));
   private static final Pattern COMMENT_BLOCK;
   private static final Pattern COMMENT_LINE;
   private static final Pattern NUMBERS;
   private static final Pattern STRING_DOUBLE;
   private static final Pattern STRING_SINGLE;
   public boolean updating = false;
   public int changeStart = 0;
   public int changeEnd = 0;
   public final EditText editor;
   public final UiTaskRunnable highlightTask;

   static {
      NUMBERS = Pattern.compile("\\b0[xX][0-9a-fA-F]+\\b|\\b\\d+\\.?\\d*([eE][+-]?\\d+)?\\b");
      STRING_SINGLE = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'");
      STRING_DOUBLE = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"");
      COMMENT_LINE = Pattern.compile("//[^\\n]*");
      COMMENT_BLOCK = Pattern.compile("/\\*[\\s\\S]*?\\*/");
   }

   public SyntaxHighlighter(CodeEditorView editor) {
      this.editor = editor;
      // One runnable instance is kept, so highlightNow can remove that same object from the view's
      // queue.
      this.highlightTask = new UiTaskRunnable(this, 16, editor);
   }

   public static void applyColor(Editable editable, int start, int end, int color) {
      // Empty or reversed ranges are skipped. With SPAN_EXCLUSIVE_EXCLUSIVE, text typed at either
      // edge stays uncolored.
      if(end > start) {
         editable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
   }

   /**
    * Same rule as applyColor, for a builder that is not yet shown in the editor.
    */
   public static void applyBuilderColor(SpannableStringBuilder builder, int start, int end, int color) {
      if(end > start) {
         builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
   }

   // Returns the index just past the closing quote; a double-quoted string also stops at a line break.
   public static int findStringEnd(String text, int start, char quote) {
      int pos = start + 1;
      int length = text.length();
      while(pos < length) {
         char ch = text.charAt(pos);
         if(ch == '\\') {
            // A backslash skips itself and the next character, so an escaped quote does not end
            // the string. This step can pass the end, and the loop then returns length.
            pos += 2;
            continue;
         }
         if(ch == quote) {
            return pos + 1;
         }
         // The newline is returned as the end, so it stays uncolored. A single-quoted string does
         // not stop here and can run over several lines.
         if(quote == '\"' && ch == '\n') {
            return pos;
         }
         pos++;
      }
      return length;
   }

   /**
    * Each branch moves pos forward by at least one character, so the scan always ends; characters
    * that start no token are skipped one at a time.
    */
   public static SpannableStringBuilder highlightSource(String text) {
      SpannableStringBuilder builder = new SpannableStringBuilder(text);
      int length = text.length();
      int pos = 0;
      while(pos < length) {
         char ch = text.charAt(pos);
         int end;
         if(ch != '\'' && ch != '\"') {
            if(ch == '/' && pos + 1 < length && text.charAt(pos + 1) == '*') {
               // block comment runs to "*/" or to the end of the text
               end = text.indexOf("*/", pos + 2);
               if(end >= 0 && end > pos) {
                  end += 2;
               } else {
                  end = length;
               }
               applyBuilderColor(builder, pos, end, -9791147);
            } else if(ch == '/' && pos + 1 < length && text.charAt(pos + 1) == '/') {
               // The search starts at the '/', so it finds the comment's own line end; the newline
               // is left out of the span.
               end = text.indexOf('\n', pos);
               if(end < 0) {
                  end = length;
               }
               applyBuilderColor(builder, pos, end, -9791147);
            } else if(!Character.isLetter(ch) && ch != '_') {
               if(!Character.isDigit(ch)) {
                  if(ch != '.' || pos + 1 >= length || !Character.isDigit(text.charAt(pos + 1))) {
                     pos++;
                     continue;
                  }
               }
               // "0x" plus the hex digits after it; "0x" with none still gets a two-character
               // span.
               if(ch == '0' && pos + 1 < length && (text.charAt(pos + 1) == 'x' || text.charAt(pos + 1) == 'X')) {
                  end = pos + 2;
                  while(end < length && isHexDigit(text.charAt(end))) {
                     end++;
                  }
               } else {
                  end = pos;
                  // Digits and dots are taken together, so "1.2.3" becomes one span. Example:
                  // "1e+5" stops after the 1, sees e, skips the sign and the 5, and spans all four
                  // characters; "1e" on its own still includes the e.
                  while(end < length && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                     end++;
                  }
                  if(end < length && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
                     int exponent = end + 1;
                     if(exponent < length && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-')) {
                        exponent = end + 2;
                     }
                     while(exponent < length && Character.isDigit(text.charAt(exponent))) {
                        exponent++;
                     }
                     end = exponent;
                  }
               }
               applyBuilderColor(builder, pos, end, -4862296);
            } else {
               end = pos;
               while(end < length && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                  end++;
               }
               // A word found in neither set stays uncolored.
               String word = text.substring(pos, end);
               if(KEYWORDS.contains(word)) {
                  applyBuilderColor(builder, pos, end, -3832128);
               } else if(API_NAMES.contains(word)) {
                  applyBuilderColor(builder, pos, end, -11550209);
               }
            }
         } else {
            end = findStringEnd(text, pos, ch);
            applyBuilderColor(builder, pos, end, -3239560);
         }
         pos = end;
      }
      return builder;
   }

   public static boolean isHexDigit(char ch) {
      return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F';
   }

   /**
    * Rescans only the text between start and end. Spans that cross either edge of the range are
    * kept; only spans lying wholly inside it are removed before the rescan.
    */
   public static void highlightRange(Editable editable, int start, int end) {
      // Find out whether the range begins inside an unterminated block comment.
      boolean inBlockComment = false;
      ForegroundColorSpan[] spans = editable.getSpans(start, end, ForegroundColorSpan.class);
      if(spans != null) {
         for(ForegroundColorSpan span : spans) {
            if(span.getForegroundColor() == -9791147) {
               int spanStart = editable.getSpanStart(span);
               int spanEnd = editable.getSpanEnd(span);
               if(spanStart < start && spanEnd > start && spanStart + 1 < editable.length()
                     && editable.charAt(spanStart) == '/' && editable.charAt(spanStart + 1) == '*') {
                  inBlockComment = true;
                  break;
               }
            }
         }
      }

      if(!inBlockComment && start >= 2) {
         ForegroundColorSpan[] before = editable.getSpans(start - 2, start - 1, ForegroundColorSpan.class);
         if(before != null) {
            for(ForegroundColorSpan span : before) {
               if(span.getForegroundColor() == -9791147) {
                  int spanStart = editable.getSpanStart(span);
                  int spanEnd = editable.getSpanEnd(span);
                  if(spanStart < start && spanStart + 1 < editable.length()
                        && editable.charAt(spanStart) == '/' && editable.charAt(spanStart + 1) == '*') {
                     if(spanEnd < 2 || editable.charAt(spanEnd - 2) != '*' || editable.charAt(spanEnd - 1) != '/') {
                        inBlockComment = true;
                        break;
                     }
                  }
               }
            }
         }
      }

      ForegroundColorSpan[] oldSpans = editable.getSpans(start, end, ForegroundColorSpan.class);
      if(oldSpans != null) {
         for(ForegroundColorSpan span : oldSpans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if(spanStart >= start && spanEnd <= end) {
               editable.removeSpan(span);
            }
         }
      }

      // text is local to the range, so every span below adds start to turn local positions back
      // into editable positions.
      String text = editable.subSequence(start, end).toString();
      int length = text.length();
      int pos = 0;
      if(inBlockComment) {
         int close = text.indexOf("*/");
         if(close < 0) {
            applyColor(editable, start, end, -9791147);
            return;
         }
         applyColor(editable, start, start + close + 2, -9791147);
         pos = close + 2;
      }

      while(pos < length) {
         char ch = text.charAt(pos);
         int tokenEnd;
         if(ch != '\'' && ch != '\"') {
            if(ch == '/' && pos + 1 < length && text.charAt(pos + 1) == '*') {
               tokenEnd = text.indexOf("*/", pos + 2);
               if(tokenEnd >= 0 && tokenEnd > pos) {
                  tokenEnd += 2;
               } else {
                  tokenEnd = length;
               }
               applyColor(editable, start + pos, start + tokenEnd, -9791147);
            } else if(ch == '/' && pos + 1 < length && text.charAt(pos + 1) == '/') {
               // As in highlightSource, the line comment stops before the newline.
               tokenEnd = text.indexOf('\n', pos);
               if(tokenEnd < 0) {
                  tokenEnd = length;
               }
               applyColor(editable, start + pos, start + tokenEnd, -9791147);
            } else if(!Character.isLetter(ch) && ch != '_') {
               if(!Character.isDigit(ch)) {
                  if(ch != '.' || pos + 1 >= length || !Character.isDigit(text.charAt(pos + 1))) {
                     pos++;
                     continue;
                  }
               }
               if(ch == '0' && pos + 1 < length && (text.charAt(pos + 1) == 'x' || text.charAt(pos + 1) == 'X')) {
                  tokenEnd = pos + 2;
                  while(tokenEnd < length && isHexDigit(text.charAt(tokenEnd))) {
                     tokenEnd++;
                  }
               } else {
                  tokenEnd = pos;
                  while(tokenEnd < length && (Character.isDigit(text.charAt(tokenEnd)) || text.charAt(tokenEnd) == '.')) {
                     tokenEnd++;
                  }
                  if(tokenEnd < length && (text.charAt(tokenEnd) == 'e' || text.charAt(tokenEnd) == 'E')) {
                     int exponent = tokenEnd + 1;
                     if(exponent < length && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-')) {
                        // Skips the 'e' and the sign, the same step highlightSource takes with
                        // exponent = end + 2.
                        tokenEnd += 2;
                     } else {
                        tokenEnd = exponent;
                     }
                     while(tokenEnd < length && Character.isDigit(text.charAt(tokenEnd))) {
                        tokenEnd++;
                     }
                  }
               }
               applyColor(editable, start + pos, start + tokenEnd, -4862296);
            } else {
               tokenEnd = pos;
               while(tokenEnd < length && (Character.isLetterOrDigit(text.charAt(tokenEnd)) || text.charAt(tokenEnd) == '_')) {
                  tokenEnd++;
               }
               String word = text.substring(pos, tokenEnd);
               if(KEYWORDS.contains(word)) {
                  applyColor(editable, start + pos, start + tokenEnd, -3832128);
               } else if(API_NAMES.contains(word)) {
                  applyColor(editable, start + pos, start + tokenEnd, -11550209);
               }
            }
         } else {
            // Tokens are bounded by the range: a string that closes after end is colored only up
            // to end.
            tokenEnd = findStringEnd(text, pos, ch);
            applyColor(editable, start + pos, start + tokenEnd, -3239560);
         }
         pos = tokenEnd;
      }
   }

   // Drops the pending delayed run and highlights right away.
   public final void highlightNow() {
      View view = this.editor;
      UiTaskRunnable task = this.highlightTask;
      view.removeCallbacks(task);
      task.run();
   }
}
