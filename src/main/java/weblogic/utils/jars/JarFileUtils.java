package weblogic.utils.jars;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import weblogic.utils.Debug;
import weblogic.utils.FileUtils;
import weblogic.utils.io.DataIO;
import weblogic.utils.io.StreamUtils;

/**
 * Helper class to create and extract jar files
 *
 */

public final class JarFileUtils {

    private static final boolean debug = true;

    /**
     * Excluded files: META-INF/MANIFEST.MF 
     */
    private static final String MANIFEST_FILE_NAME =
            "META-INF/MANIFEST.MF";

    /**
     * The local file header signature that starts every zip archive, which is also the format used
     * by jar files.
     */
    private static final byte[] MAGIC_NUMBER = {0x50, 0x4b, 0x03, 0x04};

    public static class PathLengthException extends FileNotFoundException {

        public PathLengthException(FileNotFoundException cause) {
            super(cause.getMessage() +
                            "::Probably the string length of the path of the file being extracted was too long or failed to overwrite the file");
            super.setStackTrace(cause.getStackTrace());
        }
    }

    private JarFileUtils() {
    }

    /**
     * Recursively walk the sub-directory under inputDir and copy all the
     * files into the output jar.
     */
    public static void createJarFileFromDirectory(File jar, File dir, String rootPath)
            throws IOException {
        Debug.assertion(jar != null);
        Debug.assertion(dir != null);
        Debug.assertion(dir.isDirectory());
        if (jar.exists())
            Debug.assertion(!jar.isDirectory());

        OutputStream fos = new BufferedOutputStream(new FileOutputStream(jar));
        try {
            JarOutputStream jos = new JarOutputStream(fos);
            try {
                addFilesToJar(jos, rootPath, dir);
            } finally {
                jos.close();
            }
        } finally {
            fos.close();
        }
    }

    private static void addFilesToJar(JarOutputStream jos, String rootPath, File dir)
            throws IOException {
        // listFiles() returns null when dir is not a readable directory, and this loop then throws
        // NullPointerException.
        for (File f : dir.listFiles()) {
            String zeName;
            // Directory entries need a trailing '/' so that readers see them as directories.
            if (f.isDirectory())
                zeName = rootPath + f.getName() + '/';
            else
                zeName = rootPath + f.getName();
            // The manifest is skipped because JarOutputStream has already written it from the
            // Manifest it was given; copying it again would create a duplicate entry.
            if (!MANIFEST_FILE_NAME.equals(zeName)) {
                ZipEntry ze = new ZipEntry(zeName);
                ze.setTime(f.lastModified());
                jos.putNextEntry(ze);
                if (f.isDirectory()) {
                    jos.closeEntry();
                    // The directory entry is written before its children, so extractors create the
                    // directory first.
                    addFilesToJar(jos, zeName, f);
                } else {
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        StreamUtils.writeTo(fis, jos);
                        jos.closeEntry();
                    } finally {
                        fis.close();
                    }
                }
            }
        }
    }

    /**
     * Recursively walk the sub-directory under inputDir and copy all the
     * files into the output jar.
     */
    public static void createJarFileFromDirectory(String jar, File dir)
            throws IOException {

        createJarFileFromDirectory(new File(jar), dir);
    }

    /**
     * Recursively walk the sub-directory under inputDir and copy all the
     * files into the output jar.
     */
    public static void createJarFileFromDirectory(File jarFile, File dir)
            throws IOException {
        createJarFileFromDirectory(jarFile, dir, true);
    }

    /**
     * Recursively walk the sub-directory under inputDir and copy all the
     * files into the output jar.
     */
    public static void createJarFileFromDirectory(File jarFile, File dir, boolean forceManifestCreation)
            throws IOException {
        // An existing manifest in the directory is read and reused, so it keeps its attributes in
        // the new jar.
        File manFile = new File(dir, MANIFEST_FILE_NAME);
        Manifest man;
        if (manFile.exists()) {
            FileInputStream fis = new FileInputStream(manFile);
            try {
                man = new Manifest(fis);
            } finally {
                fis.close();
            }
        } else if (forceManifestCreation) {
            man = new Manifest();
        } else {
            man = null;
        }
        createJarFileFromDirectory(jarFile, dir, man);
    }

    /**
     * Recursively walk the sub-directory under inputDir and copy all the
     * files into the output jar.
     */
    public static void createJarFileFromDirectory(File jar, File dir, Manifest man)
            throws IOException {
        Debug.assertion(jar != null);
        Debug.assertion(dir != null);
        Debug.assertion(dir.isDirectory());
        if (jar.exists())
            Debug.assertion(!jar.isDirectory());

        OutputStream fos = new BufferedOutputStream(new FileOutputStream(jar));
        try {
            JarOutputStream jos = (man != null) ?
                    new JarOutputStream(fos, man) :
                    new JarOutputStream(fos);
            try {
                addFilesToJar(jos, "", dir);
            } finally {
                jos.close();
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Extract a jar file contained within an existing input stream
     * into the specified directory.
     *
     * @param jar The jar format data.
     * @param dir The location to extract the contents of the jar file
     * @throws IOException Thrown if there is an irrecoverable error during
     *                     the read of the stream or write to the directory
     */
    public static void extract(InputStream jar, File dir)
            throws IOException {

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The temporary file is created inside dir, so dir must be writable; the file is deleted
        // in finally even when extraction fails.
        File tempFile = File.createTempFile("__tmp", ".jar", dir);

        try {
            FileUtils.writeToFile(jar, tempFile);
            extract(tempFile, dir);
        } finally {
            tempFile.delete();
        }
    }

    public static void extract(File jar, File dir) throws IOException {
        VirtualJarFile vj = VirtualJarFactory.createVirtualJar(jar);
        try {
            extract(vj, dir);
        } finally {
            vj.close();
        }
    }

    /**
     * Extract all of the contents of the given JarFile into the
     * given directory.
     *
     * @param jar
     * @param dir
     * @throws IOException
     */
    public static void extract(JarFile jar, File dir)
            throws IOException {
        extract(VirtualJarFactory.createVirtualJar(jar), dir);
    }

    /**
     * Extract all of the contents of the given VirtualJarFile into the
     * given directory.
     *
     * @param jar     The jar to extract (must not be null)
     * @param dir     The directory to place the resulting files
     *                under (must not be null)
     * @throws IOException
     */
    public static void extract(VirtualJarFile jar, File dir)
            throws IOException {
        Debug.assertion(jar != null);
        Debug.assertion(dir != null);
        if (dir.exists())
            Debug.assertion(dir.isDirectory());
        ZipEntry ze;
        File f;
        if (!dir.exists())
            dir.mkdirs();

        // Every entry is checked against this canonical path so that names containing ".." cannot
        // write outside dir.
        final String dirCanonPath = dir.getCanonicalPath();
        // entries must resolve to the directory itself or below this prefix
        final String dirPrefix = dirCanonPath.endsWith(File.separator) ?
                dirCanonPath : dirCanonPath + File.separator;
        // Using the canonical dir keeps each entry's canonical path comparable to dirCanonPath.
        dir = dir.getCanonicalFile();

        final List<DirLastModSetter> dirList = new ArrayList<DirLastModSetter>();

        Iterator<ZipEntry> i = jar.entries();
        while (i.hasNext()) {
            ze = i.next();
            final long entryTime = ze.getTime();
            try {
                final String fileName = ze.getName().replace('/', File.separatorChar);
                f = new File(dir, fileName);
                final String canonPath = f.getCanonicalPath();
                // Such an entry aborts the whole extraction with an IOException; files already
                // written stay on disk.
                if (!canonPath.equals(dirCanonPath) && !canonPath.startsWith(dirPrefix))
                    throw new IOException("File path " + fileName + " is not contained within " + dirCanonPath);
                
                if (ze.isDirectory()) {
                    // Since we're not writing to the directory, we need to set the
                    // access time explicitly.
                    f.mkdirs();
                    // set the time stamp later
                    dirList.add(new DirLastModSetter(f, entryTime));
                } else {
                    InputStream in = jar.getInputStream(ze);
                    try {
                        FileUtils.writeToFile(in, f);
                    }
                    finally {
                        in.close();
                    }
                    // set the time stamp
                    f.setLastModified(entryTime);
                }
            } catch (FileNotFoundException e){
                // Every FileNotFoundException inside the loop is reported as a
                // PathLengthException, whatever caused it.
                throw new PathLengthException(e);
            }
        }
        // Now update the last modified for all the directories in the list.
        // This is done this way, so that the timestamp does not get updated by
        // the OS when files are added to this directory.

        updateLastModified(dirList);
    }

    // holder for the directory which needs the last modified time set
    private static final class DirLastModSetter {
        private final File dir;
        private final long lastModified;

        DirLastModSetter(File f, long lastMod) {
            this.dir           = f;
            this.lastModified  = lastMod;
        }

        void updateLastModified() {
            dir.setLastModified(this.lastModified);
        }
    }

    // updates the last modified time stamp for all the directories that were
    // extracted out. At this point the directories have all the contents, so
    // the last-modified can safely be updated (without the contents be modified
    // by the JVM)
    private static final void updateLastModified(final List<DirLastModSetter> dirList) {
        // The list is cleared after use, so calling this again does nothing.
        if (null != dirList && dirList.size() != 0) {
            for (DirLastModSetter setter : dirList) {
                setter.updateLastModified();
            }
            dirList.clear();
        }
    }

    public static boolean isJar(final File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] magicNumber = new byte[MAGIC_NUMBER.length];
                // A file shorter than the magic number makes readFully throw, and that IOException is
                // reported as "not a jar".
                DataIO.readFully(in, magicNumber);

                for (int i = 0; i < MAGIC_NUMBER.length; i++) {
                    if (magicNumber[i] != MAGIC_NUMBER[i])
                        return false;
                }
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

}
