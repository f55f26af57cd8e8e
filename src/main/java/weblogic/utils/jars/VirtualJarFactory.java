/*
 * Picks the VirtualJarFile implementation by what the path is: a directory gets ExplodedJarFile,
 * and anything else, a missing path included, is handed to JarFileDelegate.
 */
package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Creates the {@link VirtualJarFile} for a jar or an exploded directory.
 */
public final class VirtualJarFactory {

    private VirtualJarFactory() {
    }

    public static VirtualJarFile createVirtualJar(File file) throws IOException {
        if (file.isDirectory()) {
            return new ExplodedJarFile(file);
        }
        return new JarFileDelegate(file);
    }

    public static VirtualJarFile createVirtualJar(JarFile jarFile) {
        return new JarFileDelegate(jarFile);
    }
}
