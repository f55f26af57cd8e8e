package weblogic.utils.zip;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of zip: URLs, found by the JDK when the JVM runs with
 * -Djava.protocol.handler.pkgs=weblogic.utils.
 */
public class Handler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) {
        // Each connection gets a new ZipURLConnection; nothing is cached here.
        return new ZipURLConnection(url);
    }
}
