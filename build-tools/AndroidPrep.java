// Build step run by Maven (exec-maven-plugin) as a single-file Java program.
// 1. Extracts the classes of every AAR in --aars into --classes (listing them in --list), so that
//    they sit first on every class path; with --strip LIST it deletes them again before packaging.
// 2. Copies each AAR's res (rewritten for aapt v1) and runs Debian's aapt over src/main/res, the example's res and the
//    AARs' res, writing one R for every package and the resource apk that Robolectric reads.
// 3. Writes --merged-manifest, the manifest with ${applicationId} set to the host's package (here the
//    manifest's own), as a host app's manifest merge does; aapt and Robolectric read that one.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * All options are read from the shared opts map, so one program serves two runs: a prep run before
 * compilation and a strip run, selected by --strip, before packaging.
 */
public class AndroidPrep {
    /**
     * Keys are option names without their leading two characters and values are the following
     * argument, so "--classes target/x" is stored as classes=target/x.
     */
    static final Map<String, String> opts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Arguments are taken in pairs; an odd trailing argument is ignored and a repeated option
        // keeps its last value.
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i].substring(2), args[i + 1]);
        Path classes = Paths.get(opts.get("classes"));
        // Strip mode needs only classes and strip, and returns before any AAR, manifest or aapt
        // work.
        if (opts.containsKey("strip")) {
            strip(classes, Paths.get(opts.get("strip")));
            return;
        }
        Path aars = Paths.get(opts.get("aars"));
        Path aarRes = Paths.get(opts.get("aar-res"));
        Files.createDirectories(classes);
        List<String> written = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<String> aarPackages = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        // A missing aars directory is not an error: the list is still written and aapt still runs
        // with only the project resources.
        if (Files.isDirectory(aars)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path p : ds) files.add(p);
        }
        // Sorting fixes the extraction order, so when two AARs hold the same class path the later
        // name's copy wins through REPLACE_EXISTING.
        Collections.sort(files);
        for (Path aar : files) {
            // For "core-1.0.aar" the resources go to aar-res/core-1.0/res.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path resOut = aarRes.resolve(name).resolve("res");
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String n = entry.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        extractJar(zip.getInputStream(entry), classes, written);
                    } else if (n.startsWith("res/") && !entry.isDirectory()) {
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = rewrite(data);
                        // Dropping the four characters of "res/" maps "res/values/values.xml" to
                        // resOut/values/values.xml.
                        Path out = resOut.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.write(out, data);
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        pkg = packageOf(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
            if (hasRes) resDirs.add(resOut);
            // Packages are deduplicated but keep first-seen order; an AAR manifest without a
            // package attribute adds nothing.
            if (pkg != null && !aarPackages.contains(pkg)) aarPackages.add(pkg);
        }
        // Relative class paths are written one per line; strip later resolves them against the
        // same classes directory.
        Files.write(Paths.get(opts.get("list")), written, StandardCharsets.UTF_8);
        String manifest = new String(Files.readAllBytes(Paths.get(opts.get("manifest"))), StandardCharsets.UTF_8);
        // Every ${applicationId} is replaced; the manifest must declare a package, because a null
        // replacement makes String.replace throw.
        Files.write(Paths.get(opts.get("merged-manifest")),
                manifest.replace("${applicationId}", packageOf(manifest)).getBytes(StandardCharsets.UTF_8));
        runAapt(resDirs, aarPackages);
    }

    /** The package a manifest declares, or null. */
    static String packageOf(String manifest) {
        // Takes the first package="..." anywhere in the text, not only on the manifest element.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    static void extractJar(InputStream in, Path classes, List<String> written) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Files.copy reads the ZipInputStream only to the end of the current entry, so each entry
        // becomes its own file.
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (!n.endsWith(".class") && !n.endsWith(".kotlin_module")) continue;
            // Multi-release variants are skipped so only one copy of each class path lands in
            // classes.
            if (n.startsWith("META-INF/versions/")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            // Paths may repeat across AARs; strip tolerates that with deleteIfExists.
            written.add(n);
        }
    }

    // aapt v1 knows neither <id name=.../> nor attributes newer than the framework it links against.
    static byte[] rewrite(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // Only the self-closing form with name as its sole attribute is rewritten, e.g. <id
        // name="a"/> becomes <item name="a" type="id"/>.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void runAapt(List<Path> aarResDirs, List<String> aarPackages) throws Exception {
        Path gen = Paths.get(opts.get("gen"));
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", opts.get("merged-manifest"), "-I", opts.get("framework"), "-J", gen.toString(), "-F", opts.get("apk")));
        List<Path> resDirs = new ArrayList<>();
        Path scan = Paths.get(opts.get("res-scan"));
        // Resources are collected from the scan root and from each direct child that has
        // src/main/res.
        if (Files.isDirectory(scan.resolve("src/main/res"))) resDirs.add(scan.resolve("src/main/res"));
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(scan)) {
            for (Path part : ds) {
                Path res = part.resolve("src/main/res");
                if (Files.isDirectory(res)) resDirs.add(res);
            }
        }
        Collections.sort(resDirs);
        for (Path p : resDirs) { cmd.add("-S"); cmd.add(p.toString()); }
        for (Path p : aarResDirs) { cmd.add("-S"); cmd.add(p.toString()); }
        // The packages option is required; aapt writes an R class for each listed package and each
        // AAR package.
        List<String> extra = new ArrayList<>(Arrays.asList(opts.get("packages").split(":")));
        extra.addAll(aarPackages);
        cmd.add("--extra-packages");
        cmd.add(String.join(":", extra));
        // Assets are added only beside project resource directories, never from AARs.
        for (Path res : resDirs) {
            Path a = res.getParent().resolve("assets");
            if (Files.isDirectory(a)) { cmd.add("-A"); cmd.add(a.toString()); }
        }
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero aapt exit stops the build and the message carries the whole command line.
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        Path libR = Paths.get(opts.get("lib-r-out"));
        // Only the AAR packages' R files move to lib-r-out; the others stay under gen, and a
        // package aapt wrote nothing for is skipped.
        for (String pkg : aarPackages) {
            Path src = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            if (!Files.exists(src)) continue;
            Path dst = libR.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(dst.getParent());
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void strip(Path classes, Path list) throws IOException {
        // With no list there is nothing to delete; directories created during extraction are left
        // in place.
        if (!Files.exists(list)) return;
        for (String n : Files.readAllLines(list, StandardCharsets.UTF_8)) {
            if (!n.isEmpty()) Files.deleteIfExists(classes.resolve(n));
        }
    }
}
