/*
 * Presents a directory tree as jar entries. entries() walks the folder recursively and names each
 * file relative to the root with '/' separators, building each entry through the inherited
 * getEntry(dir, name). getEntries narrows that list to the names that start with a given prefix.
 * Nothing is held open, so close has nothing to do.
 */
package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import weblogic.utils.collections.FilteringIterator;

/**
 * A virtual jar over an exploded directory.
 */
final class ExplodedJarFile extends BaseExplodedJarFile {
    private final File dir;

    ExplodedJarFile(File dir) {
        this.dir = dir;
    }

    public String getName() {
        return dir.getPath();
    }

    public void close() throws IOException {
        // nothing to release
    }

    public Iterator<ZipEntry> entries() {
        List<ZipEntry> list = new ArrayList<ZipEntry>();
        // The list is rebuilt on each call, so it reflects the disk at that moment.
        addEntries(dir, "", list);
        return list.iterator();
    }

    // A folder is listed before the files and folders below it.
    private void addEntries(File folder, String prefix, List<ZipEntry> list) {
        File[] files = folder.listFiles();
        // listFiles gives null for a non-directory or on an I/O error, and that folder then
        // contributes no entries.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = prefix + f.getName();
            list.add(getEntry(dir, name));
            if (f.isDirectory()) {
                // Subfolder names get a trailing '/', so a folder "a" holding "b.txt" yields "a"
                // and then "a/b.txt".
                addEntries(f, name + '/', list);
            }
        }
    }

    public ZipEntry getEntry(String name) {
        return getEntry(dir, name);
    }

    public Iterator<ZipEntry> getEntries(String uri) {
        if (uri == null) {
            return entries();
        }
        // A leading '/' is dropped so "/META-INF" matches the entries named "META-INF/…"; an empty
        // uri matches every entry.
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        final String startStr = uri;
        return new FilteringIterator<ZipEntry>(entries()) {
            public boolean accept(Object o) {
                return ((ZipEntry) o).getName().startsWith(startStr);
            }
        };
    }

    public File[] getRootFiles() {
        return new File[]{dir};
    }

    public File getDirectory() {
        return dir;
    }
}
