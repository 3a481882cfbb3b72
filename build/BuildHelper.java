/*
 * Builds the Android pieces a Maven build lacks. main first sets the shared base and target paths,
 * and every helper resolves its paths against them. It then reads the compile and test AAR lists,
 * unpacks each AAR and copies its jar classes into the matching classes directory. It also
 * collects the rewritten res directories and manifest packages of the compile AARs, runs aapt over
 * them, copies only changed R sources into the source tree, and writes the Robolectric config. The
 * helpers must only run after main has set target.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

/**
 * Build helper run by Maven in generate-sources (single-file Java program).
 * Maven puts no AAR on a class path: this unpacks each AAR of target/aars-compile.txt into
 * target/classes (test-only AARs into target/test-classes), jetifies the smart refresh AARs (their
 * classes still name the old android/support classes), rewrites library resources so that
 * aapt v1 reads them, runs aapt once to make every R class and target/resources.ap_, and writes
 * Robolectric's test_config.properties.
 */
public class BuildHelper {
    /**
     * Set once at the start of main: base is the project directory and target is the build
     * directory that every generated path hangs from.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory, args[1] is the framework resource package given to
        // aapt as -I, and the optional args[2] replaces base/target.
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = args.length > 2 ? Paths.get(args[2]).toAbsolutePath() : base.resolve("target");
        List<Path> compile = aars("aars-compile.txt");
        List<Path> test = aars("aars-test.txt");
        // Dropping test AARs that are also compile AARs means each such AAR is only copied into
        // classes, which tests see anyway.
        test.removeAll(compile);
        List<Path> resDirs = new ArrayList<>();
        // A TreeSet keeps the packages sorted and free of duplicates, so --extra-packages comes
        // out the same on every run. The seeded packages get R classes even if no AAR here
        // declares them.
        Set<String> packages = new TreeSet<>(List.of("com.aldatro.video", "com.base.basemodule", "com.elvalia.croppylib", "org.libpag"));
        for (Path aar : compile) {
            Path dir = unpack(aar, target.resolve("classes"));
            Path res = dir.resolve("res");
            // the old support libraries are there for ARouter's classes only: their res would clash with androidx's
            boolean support = aar.toString().contains("/com/android/support/");
            // hasRes becomes true only when res exists and holds at least one entry, so empty res
            // directories add no -S argument.
            boolean hasRes = false;
            if (!support && Files.isDirectory(res)) {
                try (var s = Files.list(res)) { hasRes = s.findAny().isPresent(); }
            }
            if (hasRes) {
                // Each rewritten copy goes to target/aar-res/<unpacked directory name>, which
                // keeps the libraries apart.
                resDirs.add(rewriteRes(res, target.resolve("aar-res").resolve(dir.getFileName())));
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // Only libraries that contribute resources add their manifest package, so aapt
                // also writes an R class under that package.
                if (pkg != null) packages.add(pkg);
            }
        }
        for (Path aar : test) unpack(aar, target.resolve("test-classes"));
        Path rDir = target.resolve("generated-sources/r");
        Path rNew = target.resolve("generated-sources/r-new");
        // aapt writes into r-new, never into r itself; the copy loop below moves the results
        // across.
        Files.createDirectories(rNew);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The removal runs after every library package has been added, so this package is left out
        // even if an AAR manifest names it.
        packages.remove("com.douchuangzuo.ttcreate");
        // The packages are joined with ':', so four seeded names become one argument such as
        // a:b:c:d.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rNew.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and a nonzero exit stops the build
        // before any R source is copied.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // an R class is replaced only when it changed, so that javac doesn't recompile an unchanged tree
        try (var made = Files.walk(rNew)) {
            // Casting the stream's iterator method to Iterable allows a plain for loop, where
            // readAllBytes and copy can throw IOException directly.
            for (Path f : (Iterable<Path>) made.filter(Files::isRegularFile)::iterator) {
                Path to = rDir.resolve(rNew.relativize(f));
                // Files that match byte for byte keep their old timestamp. Files found only in r
                // are left untouched.
                if (Files.exists(to) && Arrays.equals(Files.readAllBytes(f), Files.readAllBytes(to))) continue;
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Placed under test-classes, the file is found on the test class path as
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=com.douchuangzuo.ttcreate\n");
    }

    /**
     * The list file holds paths joined by the platform path separator. Entries not ending in .aar
     * are skipped, and a missing file gives an empty list. On Unix, "a.jar:b.aar" gives [b.aar].
     */
    static List<Path> aars(String listFile) throws IOException {
        List<Path> result = new ArrayList<>();
        Path f = target.resolve(listFile);
        if (!Files.exists(f)) return result;
        for (String s : Files.readString(f).trim().split(File.pathSeparator)) {
            if (s.endsWith(".aar")) result.add(Paths.get(s));
        }
        return result;
    }

    /** Unzips the AAR under target/aars and copies its class jars' contents into classesDir. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        // Only a trailing .aar is removed, so "lib-1.0.aar" becomes "lib-1.0".
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        // The stamp is named after the classes directory, for example .done-classes or
        // .done-test-classes, so one unpacked AAR can feed both.
        Path stamp = dir.resolve(".done-" + classesDir.getFileName());
        // Work is skipped only if both the stamp and the classes directory exist; deleting
        // target/classes forces the copy to run again.
        if (Files.exists(stamp) && Files.exists(classesDir)) return dir;
        // For these AARs the jetified copy is unzipped in place of the original.
        if (aar.toString().contains("/io/github/scwang90/")) aar = jetify(aar, target.resolve("aars").resolve(name + "-jetified.aar"));
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (var s = Files.list(dir.resolve("libs"))) { s.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add); }
        }
        // classes.jar is copied first and then the libs jars in listing order; because unzip
        // replaces files, a later jar wins when two contain the same entry.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir);
        // Every copied jar can leave its own MANIFEST.MF at this one path, so it is removed from
        // the classes directory.
        Files.deleteIfExists(classesDir.resolve("META-INF/MANIFEST.MF"));
        // The stamp is written last, so a failure part way leaves no stamp and the next run does
        // the whole AAR again.
        Files.writeString(stamp, "");
        return dir;
    }

    /** Rewrites the AAR's references to the old support classes to androidx, as a Gradle build's jetifier does. */
    static Path jetify(Path aar, Path out) {
        // The processor is built from the default jetifier config and transforms the single
        // mapping from aar to out.
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null,
                        TimestampsPolicy.Companion.getKEEP_PREVIOUS())
                .transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), false, false);
        return out;
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalised path lands outside dest, such as "../x", is skipped.
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // A regex takes the first package="..." found in the file text, with no XML parsing; the
        // result is null when there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Copies library res, rewritten for aapt v1. */
    static Path rewriteRes(Path res, Path out) throws IOException {
        List<Path> files;
        // All paths are collected before any writing so that the walk is closed first.
        try (var s = Files.walk(res)) { files = s.filter(Files::isRegularFile).toList(); }
        for (Path f : files) {
            // Converting the relative path to a string lets the tree under res be mirrored under
            // out.
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            // Files that are not XML, such as images, are copied unchanged.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
            String text = Files.readString(f);
            // A values file is chosen by its folder name, so values-v21 counts as values too.
            if (dest.getParent().getFileName().toString().startsWith("values")) {
                // Both the self-closing form <id name="x"/> and the empty pair <id name="x"></id>
                // become <item type="id" name="x"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // format is stripped from attr declarations of android: attributes in either
                // attribute order, so <attr name="android:textSize" format="dimension"/> becomes
                // <attr name="android:textSize"/>.
                text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                text = text.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            } else {
                // In all other XML, every @id/ reference becomes @+id/, which makes aapt create
                // the id when no values file declares it.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(dest, text);
        }
        return out;
    }
}
