/*
 * Runs one pass over the library from the command line, against the directory named by its single
 * argument. It jars that directory into a temp file and walks the jar's entries through a
 * VirtualJarFile. It then reads one file back by URL and extracts the jar into a temp directory.
 * Finally it registers a memory-pressure listener, notifies the listeners returned for level 3,
 * and prints the object-input filter's answers and the elapsed time.
 */
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import weblogic.utils.LocatorUtilities;
import weblogic.utils.TimeUtils;
import weblogic.utils.cmm.MemoryPressureListener;
import weblogic.utils.cmm.MemoryPressureService;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.jars.JarFileUtils;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.utils.jars.VirtualJarFile;

/** Jars a directory, reads it back, extracts it, and shows the memory-pressure and filter services. */
public class Example {
    public static void main(String[] args) throws Exception {
        // A missing, extra or non-directory argument ends the run with status 2 before any temp
        // file is created.
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java ... example/Example.java <directory>");
            System.exit(2);
        }
        // The clock starts here, so the time printed at the end covers jarring, reading,
        // extracting and the service calls.
        long start = System.currentTimeMillis();
        File jar = File.createTempFile("example", ".jar");
        JarFileUtils.createJarFileFromDirectory(jar, new File(args[0]));
        System.out.println("jar: " + jar + " (isJar " + JarFileUtils.isJar(jar) + ")");

        VirtualJarFile vj = VirtualJarFactory.createVirtualJar(jar);
        URL fileUrl = null;
        for (Iterator<ZipEntry> i = vj.entries(); i.hasNext(); ) {
            ZipEntry ze = i.next();
            URL url = vj.getResource(ze.getName());
            System.out.println("  " + ze.getName() + "  " + url);
            // Keeps the URL of the last plain file outside META-INF/ in iteration order, skipping
            // folders and the manifest area; it stays null when the jar holds only those, and the
            // read below is then skipped.
            if (!ze.isDirectory() && !ze.getName().startsWith("META-INF/")) fileUrl = url;
        }
        vj.close();
        if (fileUrl != null) {
            try (InputStream in = fileUrl.openStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Math.min keeps substring in range, so a file shorter than 60 characters is
                // printed whole.
                System.out.println("read " + fileUrl + ": " + text.substring(0, Math.min(60, text.length())).trim());
            }
        }

        File out = Files.createTempDirectory("example").toFile();
        JarFileUtils.extract(jar, out);
        System.out.println("extracted to " + out + ": " + String.join(", ", out.list()));

        MemoryPressureService service = LocatorUtilities.getService(MemoryPressureService.class);
        service.registerListener("example", level -> System.out.println("memory-pressure level " + level));
        // The service returns the listeners instead of calling them, so this loop does the
        // notifying itself.
        List<MemoryPressureListener> listeners = service.getCurrentListeners(3);
        for (MemoryPressureListener l : listeners) l.handleCMMLevel(3);

        // initialize() runs before the mode, scope and per-class queries that follow.
        WebLogicObjectInputFilter.initialize();
        System.out.println("filter mode " + WebLogicObjectInputFilter.getFilterMode()
                + ", scope " + WebLogicObjectInputFilter.getFilterScope()
                + ", java.lang.Runtime allowed " + WebLogicObjectInputFilter.isClassAllowed(Runtime.class)
                + ", java.lang.String allowed " + WebLogicObjectInputFilter.isClassAllowed(String.class));
        // formatDuration prints, for example, 5004 ms as "5.004".
        System.out.println("took " + TimeUtils.formatDuration(System.currentTimeMillis() - start));
    }
}
