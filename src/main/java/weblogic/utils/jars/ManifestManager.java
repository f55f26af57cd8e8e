package weblogic.utils.jars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class provides access to <code>Manifest</code>s (represented by
 * embedded "<code>META-INF/MANIFEST.MF</code>" file) provided in jars
 *
 */
public final class ManifestManager {
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    private static final String SERVICES = "META-INF/services";

    // Used to identify weblogic main jar
    private static final String WLS_MAIN_JAR_MATCH_STRING = "/weblogic.jar";

    private static final boolean DEBUG = false;

    /**
     * The first call always scans without using the cache, so a first call with wlsMainOnly=true
     * does not fill the cache with a single result.
     */
    private static volatile boolean firstCallForManifests = true;
    private static volatile ArrayList<Manifest> cache = null;

    /**
     * Returns Iteration over <code>Manifest</code> instances
     *
     * @param wlsMainOnly if <code>true</code> then only WebLogic main jar will be
     *                    used to scan for <code>Manifest</code> Entries. If false
     *                    entire classpath is used
     * @return Iterator over <code>Manifest</code> instances
     */

    public static Iterator<Manifest> getManifests(boolean wlsMainOnly) {
        // Only full-classpath results are cached. The check-then-set is not synchronized, so two
        // threads may both scan, and the last one to finish wins.
        if (!firstCallForManifests && !wlsMainOnly) {
            if (cache == null) {
                cache = getManifestEntries(false);
            }
            return cache.iterator();
        }
        firstCallForManifests = false;
        return getManifestEntries(wlsMainOnly).iterator();
    }

    /**
     * Returns Iteration over <code>Manifest</code> instances
     *
     * @return Iterator over <code>Manifests</code> instances of all jars
     *         available in the classpath.
     */

    public static Iterator<Manifest> getManifests() {
        return getManifests(false);
    }

    /**
     * Returns list of service provider entries objects of a given
     * <code>service</code> class. The <code>service</code> class provides a description
     * of service that will be loaded from various jars available in the class
     * path. The fully qualified classnames of these service loaders are read
     * from
     * <code>"META-INF/services/<service-full-class-name</service-full-class-name></code> file.
     * <p/>
     * <p/>If a file
     * <code>"META-INF/services/<service-full-class-name</service-full-class-name></code> is
     * found in a jar then
     * an instance of each service implementation class is created and returned
     * in the form of an iteratable {@link java.util.ArrayList}.
     * <p/>
     * <p/>For instance, consider a service
     * <code>"SampleProvider1"</code> defined as follows:
     * <pre>
     * public interface SampleProvider1 {
     * public void performSomething();
     * }
     * </pre>
     * <p/>Classpath may contain different jars having file
     * <code>META-INF/services/com.example.samples.SampleProvider1</code> that contains
     * names of various implementers of the service
     * <code>SampleProvider1</code>:
     * <pre>
     * import ....
     * public class Impl1 implements SampleProvider1 {
     * public void performSomething () {
     * System.out.println("performSomething of Impl1");
     * <b>// do something</b>
     * }
     * }
     * </pre>
     * <p/>
     * <pre>
     * public class Impl2 implements SampleProvider1 {
     * public void performSomething () {
     * System.out.println("performSomething of Impl2");
     * <b>// do something</b>
     * }
     * }
     * </pre>
     * <p/>
     * <p/>contents of <code>META-INF</code>/services/com.example.samples.SampleProvider1 looks like
     * <pre>
     * com.example.samples.impl.Impl1
     * com.example.samples.impl.Impl2
     * </pre>
     * <p/>
     * <p/>Now the following lines of code makes all these provider classes
     * loadable by the invoker.
     * <pre>
     * ArrayList<SampleProvider1> providers =
     * ManifestManager.getServices(SampleProvider1.class);
     * for(SampleProvider1 provider: providers) {
     * // do something for each provider. (like perform service)
     * provider.performSomething();
     * }
     * </pre>
     *
     * @param c
     */
    public static <T> ArrayList<T> getServices(Class<T> c) {
        return getProviderEntries(c);
    }

    /**
     * See <code>getServices(Class c)</code>. The service provider classes will
     * be loaded with the class loader provided
     *
     * @param c  <code>Class</code> object of Service Provider
     * @param cl <code>ClassLoader</code> used to load the service provided
     */
    public static <T> ArrayList<T> getServices(Class<T> c,
                                               ClassLoader cl) {
        return getProviderEntries(c, cl);
    }

    private ManifestManager() {
    }

    /*
    * Manifest Related code
    */

    private static ArrayList<Manifest> getManifestEntries(boolean wlsMainOnly) {

        ClassLoader cl = ManifestManager.class.getClassLoader();
        if (cl == null)
            cl = ClassLoader.getSystemClassLoader();

        ArrayList<Manifest> manifestsReturn = new ArrayList<Manifest>();

        Enumeration<URL> e;
        try {
            e = cl.getResources(MANIFEST);
        } catch (IOException ioe) {
            // getResources failing is treated as fatal: it is wrapped in an AssertionError that
            // keeps the IOException as its cause.
            throw (Error) new AssertionError(ioe.getMessage()).initCause(ioe);
        }

        for (int ctr = 0; e.hasMoreElements(); ctr++) {
            try {
                URL url = e.nextElement();
                String file = url.toString();

                // if we are looking for a WebLogic Main jar, then we do not pick up
                // any weblogic optional jars (like wls modules etc).
                if (wlsMainOnly && file.indexOf(WLS_MAIN_JAR_MATCH_STRING) < 0)
                    continue;

                if (file.startsWith("jar:file:")) {
                    // This strips the "jar:" prefix and everything from "!", leaving a file: URI
                    // for the archive itself.
                    URI uri = new URI(file.substring(4, file.indexOf('!')));
                    File f = null;
                    if (uri.getAuthority() != null) {
                        // File(URI) rejects URIs that have an authority, such as UNC paths, so the
                        // raw text after "jar:file:" is used instead.
                        f = new File(file.substring(9, file.indexOf('!')));
                    } else {
                        f = new File(uri);
                    }
                    if (!f.exists() || !f.canRead() || !f.isFile()) {
                        if (DEBUG)
                            p("Invalid File: " + f);
                        continue;
                    }
                    JarFile jar = new JarFile(f, /* verify */ false,
                            /* OPEN_READ */
                            JarFile.OPEN_READ);
                    manifestsReturn.add(jar.getManifest());
                    // The jar is not closed if getManifest throws; the IOException is then
                    // swallowed by the catch below.
                    jar.close();
                } else if (!wlsMainOnly && file.startsWith("zip:")) {
                    file = file.substring(4, file.indexOf('!'));
                    String file1 = file;
                    // A leading '/' is added so the text can be parsed as an absolute file: URI.
                    if (!file1.startsWith("/"))
                        file1 = "/" + file1;
                    file1 = "file:" + file1;
                    URI uri = new URI(file1);
                    File f;
                    if (uri.getAuthority() != null) {
                        f = new File(file);
                    } else {
                        f = new File(uri);
                    }
                    if (!f.exists() || !f.canRead() || !f.isFile()) {
                        if (DEBUG)
                            p("Invalid File: " + f);
                        continue;
                    }
                    JarFile jar = new JarFile(f, /* verify */ false,
                            /* OPEN_READ */
                            JarFile.OPEN_READ);
                    manifestsReturn.add(jar.getManifest());
                    jar.close();
                } else if (!wlsMainOnly && file.startsWith("file:")) {
                    URI uri = new URI(file);
                    File f;
                    if (uri.getAuthority() != null) {
                        // As above, a URI with an authority cannot go to File(URI), so the text
                        // after "file:" is used as the path.
                        f = new File(file.substring(5));
                    } else {
                        f = new File(uri);
                    }
                    if (!f.exists() || !f.canRead() || !f.isFile()) {
                        if (DEBUG)
                            p("Invalid File: " + f);
                        continue;
                    }
                    FileInputStream fin = new FileInputStream(f);
                    manifestsReturn.add(new Manifest(fin));
                    fin.close();
                } else {
                    if (DEBUG)
                        p("Ignoring Manifest Entry, " + file);
                    continue;
                }

                // Only the first match is returned for a wlsMainOnly search; entries skipped by
                // the continue statements never reach this check.
                if (wlsMainOnly) {
                    // if this is wlsMainOnly search then return single match
                    if (!manifestsReturn.isEmpty())
                        return manifestsReturn;
                }
            } catch (IOException ioe) {
                if (DEBUG) {
                    p("IOException while loading " + MANIFEST);
                    ioe.printStackTrace();
                }
            } catch (URISyntaxException use) {
                if (DEBUG) {
                    p("URISyntaxException while loading " + MANIFEST);
                    use.printStackTrace();
                }
            }
        }
        return manifestsReturn;
    }

    /*
    * Provider Related code
    */

    /**
     * Returns a ArrayList of Objects represented by provider file entry
     * in jar. Each provider file in the <code>"META-INF/services"</code>
     * folder is named after the service class and contains entries of
     * classnames of implementations of that service.
     *
     * @param service <code>Class</code> type of the service provider object
     * @return Returns a ArrayList of Objects that are of
     *         <code>Class</code> service. Returns empty list if no
     *         files found for the service
     */
    private static <T> ArrayList<T> getProviderEntries(Class<T> service) {

        // The context class loader is preferred, so providers visible to the calling thread's
        // application are found.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null)
            cl = ClassLoader.getSystemClassLoader();

        return getProviderEntries(service, cl);

    }

    /**
     * <code>ClassLoader</code> based service provider returning method.
     * Look for <code>getProviderEntries(Class)</code> API for documentation.
     *
     * @param service
     * @param cl
     * @return list of service provider objects
     * @see #getProviderEntries(Class)
     */
    private static <T> ArrayList<T> getProviderEntries(final Class<T> service,
                                                       ClassLoader cl) {

        ArrayList<T> ret = new ArrayList<T>();

        // locate jars containing service provider class
        Enumeration<URL> e;
        try {
            // Example: for the service com.example.Foo, this looks up
            // "META-INF/services/com.example.Foo" in every location visible to cl.
            e = cl.getResources(SERVICES + '/' + service.getName());
        } catch (IOException ioe) {
            throw (Error) new AssertionError(ioe.getMessage()).initCause(ioe);
        }

        // we found a few jars having that have given provider,
        // parse them and construct the provider objects.
        while (e.hasMoreElements()) {
            try {
                URL url = e.nextElement();
                if (DEBUG)
                    p("Get Provider Entries from " + url);

                try (InputStream in = url.openStream()) {
                    // The platform default charset is used when reading the provider file.
                    Reader r = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(r);

                    // for each class named in the provider file construct provider implementer
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Everything after '#' is a comment, and blank lines are skipped.
                        int idx = line.indexOf('#');
                        if (idx >= 0)
                            line = line.substring(0, idx);
                        line = line.trim();
                        if (line.length() > 0) {
                            try {

                                Class<?> cls = cl.loadClass(line);
                                // A provider must have an accessible no-argument constructor; a class
                                // that cannot be loaded or created is skipped without any error.
                                Object obj = cls.newInstance();
                                // The cast is unchecked, so a listed class that does not implement the
                                // service only fails later, when the caller uses the element.
                                ret.add((T) obj);
                                if (DEBUG)
                                    p("Loaded Provider Of Type: " + line +
                                            ", ClassLoader: " + cls.getClassLoader());

                            } catch (ClassNotFoundException |
                                    IllegalAccessException |
                                    InstantiationException e1) {
                                continue;
                            }
                        }
                    }
                }
            } catch (IOException e1) {
                // If reading fails, the stream for that URL is closed, and the next URL is
                // processed.
                continue;
            }
        }

        return ret;
    }

    private static void p(String msg) {
        System.out.println("<ManifestManager>: " + msg);
    }
}
