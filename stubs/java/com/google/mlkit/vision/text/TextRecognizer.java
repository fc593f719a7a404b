/*
 * STAND-IN (stubs/, not ML Kit): ML Kit's TextRecognizer replaced by a call to Debian's tesseract-ocr
 * (packages tesseract-ocr, tesseract-ocr-chi-sim; `.ci/run` installs them). process() writes the image to a PNG in
 * the temp dir, runs `tesseract <png> stdout -l chi_sim+eng --psm 11 tsv` on a worker thread and turns the words of
 * the TSV into lines and blocks (Text). The Task API is the real play-services-tasks one.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements java.io.Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tesseract");
        t.setDaemon(true);
        return t;
    });
    private final String languages;

    public TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null || bitmap.isRecycled()) {
            source.setException(new IllegalArgumentException("no bitmap in InputImage"));
            return source.getTask();
        }
        File png;
        try {
            // Written on the caller's thread: the caller may recycle the bitmap once a listener has run.
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            source.setException(e);
            return source.getTask();
        }
        WORKER.execute(() -> {
            try {
                source.setResult(run(png));
            } catch (Exception e) {
                source.setException(e);
            } finally {
                png.delete();
            }
        });
        return source.getTask();
    }

    private Text run(File png) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", languages, "--psm", "11", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        // tesseract's OpenMP threads spin on a busy machine: one thread is faster there
        pb.environment().put("OMP_THREAD_LIMIT", "1");
        Process p = pb.start();
        // block -> line key -> words; TSV columns: level page block par line word left top width height conf text
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String row;
            while ((row = r.readLine()) != null) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
                lines.computeIfAbsent(c[2] + "/" + c[3] + "/" + c[4], k -> new ArrayList<>()).add(c);
            }
        }
        if (p.waitFor() != 0) throw new IllegalStateException("tesseract exit " + p.exitValue());
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        for (List<String[]> words : lines.values()) {
            StringBuilder sb = new StringBuilder();
            Rect box = null;
            for (String[] w : words) {
                String t = w[11].trim();
                // Latin words keep their spaces; CJK characters are joined directly
                if (sb.length() > 0 && isLatin(sb.charAt(sb.length() - 1)) && isLatin(t.charAt(0))) sb.append(' ');
                sb.append(t);
                int left = Integer.parseInt(w[6]);
                int top = Integer.parseInt(w[7]);
                Rect r = new Rect(left, top, left + Integer.parseInt(w[8]), top + Integer.parseInt(w[9]));
                if (box == null) box = r;
                else box.union(r);
            }
            blocks.computeIfAbsent(words.get(0)[2], k -> new Text.TextBlock()).addLine(new Text.Line(sb.toString(), box));
        }
        StringBuilder all = new StringBuilder();
        for (Text.TextBlock b : blocks.values()) {
            if (all.length() > 0) all.append('\n');
            all.append(b.getText());
        }
        return new Text(all.toString(), new ArrayList<>(blocks.values()));
    }

    private static boolean isLatin(char ch) {
        return ch < 0x2E80;
    }

    @Override
    public void close() {
    }
}
