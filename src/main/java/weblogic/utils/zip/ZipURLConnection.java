package weblogic.utils.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipURLConnection extends URLConnection {

    static final ZipEntry NULL_ZIP_ENTRY = new NullZipEntry();
    static final String UNC_PREFIX;

    static {
        // If reading os.name throws SecurityException, "unknown" is kept and the "//" prefix is
        // used.
        String os = "unknown";
        try {
            os = System.getProperty("os.name", "unknown").toLowerCase(Locale.ENGLISH);
        } catch(SecurityException se) { /** ignore **/ }
        UNC_PREFIX = os.startsWith("windows")? "\\\\": "//";
    }

    private ZipFile zip;
    private ZipEntry ze;

    public ZipURLConnection(URL url) {
        super(url);
    }

    @Override
    public String getContentType() {
        return getFileNameMap().getContentTypeFor(url.getPath());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (!connected)
            connect();
        return new SafeZipFileInputStream(zip, ze);
    }

    @Override
    public long getLastModified() {
        try {
            if (!connected) connect();
            return ze.getTime();
        }
        catch (java.io.IOException ioe) {}
        return 0L;
    }

    @Override
    public long getContentLengthLong() {
        try {
            if (!connected) connect();
            if (ze == null) return -1;
            return ze.getSize();
        }
        catch (java.io.IOException ioe) {}
        return -1;
    }

    @Override
    public void connect() throws IOException {

        // keep literal '+' characters from being decoded as spaces
        String file = URLDecoder.decode(url.getFile().replaceAll("[+]", "%2B"), "UTF-8");
        // For example, "/a/b.jar!/x/y.class" splits into archive "/a/b.jar" and entry "x/y.class".
        int excl = file.indexOf("!/");
        String zipFile = ((excl != -1) ? file.substring(0, excl) : file)
                .replace('/', File.separatorChar);
        String host = url.getHost();
        // a non-local host is addressed as a UNC path
        if (host != null && !host.equals("") && !host.equalsIgnoreCase("localhost")) {
            zipFile = UNC_PREFIX + host + zipFile;
        }

        zip = new ZipFile(zipFile);
        // The entry name is everything after "!/". Without "!/", only a name ending in ".jar"
        // connects, and it gets NULL_ZIP_ENTRY rather than null so the null check below passes.
        // Any other name closes the archive and throws FileNotFoundException.
        ze = (excl != -1) ? zip.getEntry(file.substring(excl+2, file.length())) :
                (file.endsWith(".jar") ? NULL_ZIP_ENTRY : null);

        if (ze == null) {
            zip.close();
            throw new FileNotFoundException(url.toString());
        }
        // This is set only after an entry is found, so a failed connect is attempted again on the
        // next call.
        connected = true;
    }
}
