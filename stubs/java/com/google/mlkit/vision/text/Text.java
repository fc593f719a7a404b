/*
 * STAND-IN (stubs/, not ML Kit): the result shape of ML Kit's text recognizer (text, blocks, lines with bounding
 * boxes), filled from tesseract's TSV output by TextRecognizer.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class Line {
        private final String text;
        private final Rect box;

        public Line(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }

    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();
        private final Rect box = new Rect();

        public void addLine(Line line) {
            if (lines.isEmpty()) box.set(line.getBoundingBox());
            else box.union(line.getBoundingBox());
            lines.add(line);
        }

        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Line l : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(l.getText());
            }
            return sb.toString();
        }

        public List<Line> getLines() {
            return lines;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
