/*
 * Each AAR is unpacked into target/aars under its file name, and its classes.jar and libs jars are
 * then unpacked into the class folder for its list. Only AARs from the main list feed aapt: their
 * XML id tags are rewritten in place, their res folder is added as another -S source, and their
 * manifest package is collected. The one aapt command grows through the loop and runs once at the
 * end.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compiling: unpacks the AndroidX AARs that build-classpath listed (their classes into
 * target/classes or target/test-classes), then runs aapt once over the app's and the AARs' resources, which writes
 * the R sources and the resource package that Robolectric loads.
 * Arguments: project folder, framework-res.apk, folder for the generated R sources.
 */
public class AndroidPackage {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = base.resolve("target");
        // The app's own res folder is the first -S source, and aapt gives the first match from the
        // left precedence. --auto-add-overlay lets the later AAR folders add resources the app
        // lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (String list : new String[]{"aars-main.txt", "aars-test.txt"}) {
            Path classes = target.resolve(list.equals("aars-main.txt") ? "classes" : "test-classes");
            // The list is one line joined by the path separator. For an empty file, split gives a
            // single empty string, which the blank check skips.
            for (String aar : Files.readString(target.resolve(list)).trim().split(File.pathSeparator)) {
                if (aar.isBlank()) continue;
                Path dir = target.resolve("aars").resolve(Path.of(aar).getFileName().toString());
                unzip(Files.newInputStream(Path.of(aar)), dir);
                for (Path jar : jars(dir)) unzip(Files.newInputStream(jar), classes);
                // Test AARs add classes only, with no resources or R package.
                if (classes.endsWith("test-classes") || !Files.isDirectory(dir.resolve("res"))) continue;
                try (var files = Files.walk(dir.resolve("res"))) {
                    for (Path xml : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                        String text = Files.readString(xml);
                        // This is plain text replacement, so only the exact spacing "<id name="
                        // matches. A file is rewritten only when something changed.
                        String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
                        if (!fixed.equals(text)) Files.writeString(xml, fixed);
                    }
                }
                command.addAll(List.of("-S", dir.resolve("res").toString()));
                // If no package attribute matches, the resources are still compiled, but aapt
                // writes no R class for that package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Files.createDirectories(Path.of(args[2]));
        // aapt writes an extra R class, with the same IDs, for each package in this colon-joined
        // list.
        if (!packages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", packages)));
        command.addAll(List.of("-J", args[2], "-F", target.resolve("smartdukaan.ap_").toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", command));
    }

    /**
     * Jars are taken from the root classes.jar and from the top level of libs only; an AAR with
     * neither gives an empty list.
     */
    private static List<Path> jars(Path dir) throws Exception {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) try (var libs = Files.list(dir.resolve("libs"))) { libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        return jars;
    }

    private static void unzip(InputStream input, Path dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(entry.getName());
                // Signature and manifest entries are skipped. Other files overwrite existing ones,
                // so a class found in two jars keeps the copy unpacked last.
                if (entry.getName().startsWith("META-INF/")) continue;
                if (entry.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
