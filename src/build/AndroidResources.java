// The Android build step, run by exec-maven-plugin with the JDK's own java (single-file program).
// Unpacks the AARs that Maven lists, puts their classes on the class paths, merges their res/ with the app's
// (three rewrites for Debian's API-29 aapt2), links them with aapt2 into R classes and the resources apk that
// Robolectric reads, and writes Robolectric's test_config.properties. Skips itself when its inputs are unchanged.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Holds the whole build step as static methods sharing three fields: main fills arg first, then
 * sets out, while copyRes appends to notes, which main writes out at the end.
 */
public class AndroidResources {
    /**
     * Every program argument in key=value form. Its string form also ends the stamp, so a changed
     * option forces a rebuild.
     */
    static Map<String, String> arg = new HashMap<>();
    static Path out;
    /**
     * Folders left out and files changed by copyRes, written to notes.txt and counted in the
     * summary line.
     */
    static List<String> notes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Splits at the first '=', so a value may itself contain '='. An argument without '='
        // makes substring(0, -1) throw and stops the run.
        for (String a : args) { int i = a.indexOf('='); arg.put(a.substring(0, i), a.substring(i + 1)); }
        out = Paths.get(arg.get("out"));
        Files.createDirectories(out);
        // aars and testAars name files holding path-separator-joined lists, not the lists
        // themselves.
        List<Path> aars = list(arg.get("aars")), testAars = list(arg.get("testAars"));
        Path res = Paths.get(arg.get("res")), assets = Paths.get(arg.get("assets")), manifest = Paths.get(arg.get("manifest"));
        Path classes = Paths.get(arg.get("classes")), testClasses = Paths.get(arg.get("testClasses"));
        Path gen = Paths.get(arg.get("gen"));
        String aapt2 = arg.getOrDefault("aapt2", "aapt2"), framework = arg.get("framework");

        // Lists path, size and modification time of every regular file under the AARs, res,
        // assets, the manifest and the program itself (self), then appends the argument map.
        String stamp = stamp(Stream.of(aars, testAars, List.of(res, assets, manifest, Paths.get(arg.get("self"))))
                .flatMap(List::stream).collect(Collectors.toList())) + arg;
        Path stampFile = out.resolve("stamp.txt");
        // Skipping also needs the apk and one library R class to exist, so a cleaned class
        // directory rebuilds even when stamp.txt survives.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(out.resolve("resources.ap_")) && Files.exists(classes.resolve("androidx/core/R.class"))) {
            System.out.println("AndroidResources: up to date");
            return;
        }
        // Folders whose -vN qualifier exceeds this API are dropped by copyRes; defaults to 29.
        int maxApi = Integer.parseInt(arg.getOrDefault("maxResApi", "29"));
        // Read once and passed to every copyRes call.
        Set<String> frameworkAttrs = frameworkAttrs(framework);

        Path work = out.resolve("work");
        // Wiped so unpacked AARs and flat archives of an earlier run cannot mix with this one.
        deleteTree(work);
        Files.createDirectories(work);
        List<Path> resDirs = new ArrayList<>();
        List<String> libPackages = new ArrayList<>();
        List<Path> libSymbols = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        int n = 0;
        // Main AARs first, then test AARs; both feed resources and symbols, but their classes go
        // to classes or testClasses respectively.
        for (boolean test : new boolean[] {false, true}) {
            for (Path aar : test ? testAars : aars) {
                // The running counter n keeps directory names unique when two AARs share a file
                // name, e.g. aar0-core and aar3-core.
                Path dir = work.resolve("aar" + (n++) + "-" + aar.getFileName().toString().replace(".aar", ""));
                unzip(aar, dir);
                Path target = test ? testClasses : classes;
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), target);
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(jar, target);
                    }
                String pkg = packageOf(dir.resolve("AndroidManifest.xml"));
                // A library gets its own R only with a non-empty R.txt and a manifest package;
                // libPackages and libSymbols stay index-aligned for the generation loop.
                if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0 && pkg != null) {
                    libPackages.add(pkg);
                    libSymbols.add(dir.resolve("R.txt"));
                }
                if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
                if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
            }
        }
        // App assets come last, so copyTree with REPLACE_EXISTING lets them overwrite library
        // assets of the same path.
        if (Files.isDirectory(assets)) assetDirs.add(assets);

        // compile: farthest library first (Maven lists nearest first), app last, so that the app overrides
        List<Path> ordered = new ArrayList<>(resDirs);
        Collections.reverse(ordered);
        if (Files.isDirectory(res)) ordered.add(res);
        List<String> flats = new ArrayList<>();
        int k = 0;
        for (Path r : ordered) {
            // Each directory gets its own copy resN and archive flatN.zip, kept in the same order
            // for link's -R list.
            Path copy = work.resolve("res" + k), flat = work.resolve("flat" + k + ".zip");
            k++;
            copyRes(r, copy, maxApi, frameworkAttrs);
            run(List.of(aapt2, "compile", "--dir", copy.toString(), "-o", flat.toString()));
            flats.add(flat.toString());
        }

        Path mergedAssets = work.resolve("assets");
        Files.createDirectories(mergedAssets);
        for (Path a : assetDirs) copyTree(a, mergedAssets);
        // The package argument wins over the manifest's package attribute. If neither exists,
        // appPkg is null and the replace below throws NullPointerException.
        String appPkg = arg.getOrDefault("package", packageOf(manifest));
        Path outManifest = out.resolve("AndroidManifest.xml");
        Files.writeString(outManifest, Files.readString(manifest).replace("${applicationId}", appPkg));

        // Cleared so R sources of packages no longer present do not linger among generated
        // sources.
        deleteTree(gen);
        Path appJava = work.resolve("java");
        Path symbols = work.resolve("R.txt");
        // <queries> (API 30) is unknown to Debian's Android-10 aapt2: warn instead of failing
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "-I", framework, "--auto-add-overlay", "--warn-manifest-validation",

                "--manifest", outManifest.toString(), "--min-sdk-version", arg.get("minSdk"),
                "--target-sdk-version", arg.get("targetSdk"), "--java", appJava.toString(),
                "--output-text-symbols", symbols.toString(), "-A", mergedAssets.toString(),
                "-o", out.resolve("resources.ap_").toString()));
        // Each flat archive gets its own -R flag, in the order of ordered, so later archives
        // override earlier ones.
        for (String f : flats) { link.add("-R"); link.add(f); }
        run(link);
        // Patches the linked apk in place before tests read it.
        markUtf8Names(out.resolve("resources.ap_"));

        // the app's R goes to the generated sources; each library gets an R with its own symbols, compiled here
        try (Stream<Path> s = Files.walk(appJava)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path dest = gen.resolve(appJava.relativize(p));
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Maps type/name to the app's full R.txt line, so each library field takes the id aapt2
        // assigned in this link.
        Map<String, String> table = new HashMap<>();
        for (String line : Files.readAllLines(symbols)) {
            String[] f = line.split(" ", 4);
            // Splits into at most four fields: Java type, resource type, name and value. For
            // example, "int string app_name 0x7f010000" is stored under string/app_name.
            if (f.length == 4) table.put(f[1] + "/" + f[2], line);
        }
        Path libJava = work.resolve("libjava");
        List<File> sources = new ArrayList<>();
        // Seeded with appPkg so a library sharing the app's package gets no second R. A repeated
        // library package is generated only once, from its first symbol file.
        Set<String> done = new HashSet<>(Set.of(appPkg));
        for (int i = 0; i < libPackages.size(); i++) {
            String pkg = libPackages.get(i);
            if (!done.add(pkg)) continue;
            // TreeMap orders the nested classes by resource type, so the generated source is the
            // same each run.
            Map<String, List<String>> byType = new TreeMap<>();
            for (String line : Files.readAllLines(libSymbols.get(i))) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // Library symbols missing from the linked table are skipped, so a library R holds
                // only names present in the app's link.
                String resolved = table.get(f[1] + "/" + f[2]);
                if (resolved == null) continue;
                String[] r = resolved.split(" ", 4);
                // For int[] the braces are stripped and put back around the trimmed list, e.g. "{
                // 0x1, 0x2 }" stays a valid array initializer; other values are copied unchanged.
                String value = r[0].equals("int[]") ? "{ " + r[3].replace("{", "").replace("}", "").trim() + " }" : r[3];
                byType.computeIfAbsent(f[1], t -> new ArrayList<>()).add("    public static " + r[0] + " " + f[2] + " = " + value + ";");
            }
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> e : byType.entrySet())
                sb.append("  public static final class ").append(e.getKey()).append(" {\n")
                        .append(String.join("\n", e.getValue())).append("\n  }\n");
            sb.append("}\n");
            // Written under work/libjava, not gen, because these classes are compiled right here
            // into classes.
            Path file = libJava.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
            sources.add(file.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17", "-nowarn"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes did not compile");
        }

        // Placed under testClasses so it lands on the test class path at com/android/tools, where
        // Robolectric reads test_config.properties.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + outManifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=" + appPkg + "\n");
        Files.write(out.resolve("notes.txt"), notes);
        // Written last, so a run that throws earlier leaves the stamp stale and the next build
        // redoes everything.
        Files.writeString(stampFile, stamp);
        System.out.println("AndroidResources: " + aars.size() + " AARs, " + sources.size() + " library R classes, "
                + notes.size() + " rewrites (target/android/notes.txt)");
    }

    /**
     * An empty or blank file gives an empty mutable list.
     */
    static List<Path> list(String file) throws IOException {
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return new ArrayList<>();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /**
     * Missing paths are skipped, and walked files are sorted so an unchanged tree yields an
     * identical string.
     */
    static String stamp(List<Path> paths) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Runs aapt, not aapt2, with stderr merged, and collects every name after android:attr/.
     * Success is judged only by the set being non-empty.
     */
    static Set<String> frameworkAttrs(String framework) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        if (attrs.isEmpty()) throw new IllegalStateException("no attributes read from " + framework);
        return attrs;
    }

    /**
     * Returns the first package="..." value, or null when the file is missing or has none.
     */
    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * The digits must be followed by '-' or the end, so values-v31 gives 31.
     */
    static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)(?=-|$)");
    /**
     * DOTALL lets a macro body span lines; the lazy group stops at the first </macro>.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Matches only the tag start up to the name, so attributes after it survive the replacement.
     */
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"");

    // The three rewrites: folders above the framework's API are left out, <macro>s are inlined, and android:X
    // attributes that framework-res lacks become local attributes android_X (the R field keeps its name).
    static void copyRes(Path from, Path to, int maxApi, Set<String> frameworkAttrs) throws IOException {
        Files.createDirectories(to);
        // Macros come from every values folder of this root, even ones later left out. Folders are
        // sorted, so a later folder's definition of the same name wins.
        Map<String, String> macros = new HashMap<>();
        List<Path> dirs;
        try (Stream<Path> s = Files.list(from)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path d : dirs) {
            if (!d.getFileName().toString().startsWith("values")) continue;
            try (Stream<Path> s = Files.list(d)) {
                for (Path f : s.collect(Collectors.toList())) {
                    Matcher m = MACRO.matcher(Files.readString(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
        }
        for (Path d : dirs) {
            String name = d.getFileName().toString();
            Matcher q = QUALIFIER_API.matcher(name);
            // With maxApi 29, values-v31 is noted and skipped, while values-v29 is copied.
            if (q.find() && Integer.parseInt(q.group(1)) > maxApi) { notes.add("left out " + d); continue; }
            Path dest = to.resolve(name);
            Files.createDirectories(dest);
            try (Stream<Path> s = Files.list(d)) {
                for (Path f : s.collect(Collectors.toList())) {
                    // Non-XML files, such as images, are copied byte for byte.
                    if (!f.toString().endsWith(".xml")) { Files.copy(f, dest.resolve(f.getFileName())); continue; }
                    String text = Files.readString(f), before = text;
                    // Definitions are stripped from the output; only their inlined values remain.
                    text = MACRO.matcher(text).replaceAll("");
                    // Five rounds let a macro whose value names another macro resolve. References
                    // are replaced only as whole element text (followed by '<') or a whole quoted
                    // attribute.
                    for (int round = 0; round < 5 && text.contains("@macro/"); round++)
                        for (Map.Entry<String, String> e : macros.entrySet())
                            text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                                    .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
                    if (name.startsWith("values")) {
                        Matcher m = STYLEABLE_ATTR.matcher(text);
                        StringBuilder sb = new StringBuilder();
                        while (m.find()) {
                            String attr = m.group(1);
                            // Known attributes are kept verbatim, with quoteReplacement guarding
                            // '$' and '\'. An unknown one, e.g. android:lStar, becomes a local
                            // attribute android_lStar with a broad format.
                            m.appendReplacement(sb, frameworkAttrs.contains(attr) ? Matcher.quoteReplacement(m.group())
                                    : "<attr format=\"reference|color|dimension|float|integer|string|boolean\" name=\"android_" + attr + "\"");
                        }
                        m.appendTail(sb);
                        text = sb.toString();
                    }
                    // Only files whose text actually changed are noted.
                    if (!text.equals(before)) notes.add("rewrote " + f);
                    Files.writeString(dest.resolve(f.getFileName()), text);
                }
            }
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Skips module-info.class and META-INF signature files, since many jars unpack
                // into one shared directory.
                if (name.endsWith("module-info.class") || name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) continue;
                Path p = dest.resolve(name).normalize();
                // Entries whose normalized path leaves dest, such as "../x", are dropped.
                if (!p.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                // A later jar overwrites same-named files from earlier ones.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                // The relative part is resolved as a string, so from and to need not share a file
                // system provider.
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before parents, so each directory is empty when
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /**
     * aapt2 writes non-ASCII entry names (assets such as scripts/找图.js) as UTF-8 without the zip's
     * UTF-8 flag (bit 11); Robolectric's FileMap then decodes them as ISO-8859-1 and cannot open them.
     * Sets the flag in place, in local and central headers, for every name that is not plain ASCII.
     */
    static void markUtf8Names(Path apk) throws IOException {
        byte[] b = Files.readAllBytes(apk);
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is at least 22 bytes long, so the backward search
        // starts at the last offset where it fits. Without one, the file is left untouched.
        int end = b.length - 22;
        while (end >= 0 && bb.getInt(end) != 0x06054b50) end--;
        if (end < 0) return;
        // The end record holds the total entry count at offset 10 and the central directory start
        // at offset 16.
        int entries = bb.getShort(end + 10) & 0xffff, at = bb.getInt(end + 16);
        // Stops at the entry count or at the first record lacking the central header signature.
        for (int n = 0; n < entries && bb.getInt(at) == 0x02014b50; n++) {
            // In a central header the name length is at offset 28, the local header offset at 42,
            // and the name itself starts at 46.
            int nameLen = bb.getShort(at + 28) & 0xffff, local = bb.getInt(at + 42);
            boolean ascii = true;
            // A byte is non-ASCII when negative as a signed Java byte, i.e. 0x80 or above.
            for (int k = at + 46; k < at + 46 + nameLen; k++) ascii &= b[k] >= 0;
            if (!ascii) {
                // The general-purpose flags sit at offset 8 in the central header and offset 6 in
                // the local header.
                bb.putShort(at + 8, (short) (bb.getShort(at + 8) | 0x800));
                bb.putShort(local + 6, (short) (bb.getShort(local + 6) | 0x800));
            }
            // The next central header follows the name, the extra field (length at 30) and the
            // comment (length at 32).
            at += 46 + nameLen + (bb.getShort(at + 30) & 0xffff) + (bb.getShort(at + 32) & 0xffff);
        }
        Files.write(apk, b);
    }

    /**
     * Output is read fully before waitFor, so the tool cannot stall on a full pipe. On failure it
     * is printed, and the message names only the first two words, e.g. "failed: aapt2 link".
     */
    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(output);
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
    }
}
