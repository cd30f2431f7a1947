/*
 * Stand-in for javax.microedition.util.ContextHolder, a class of another MIDP runtime that no
 * package registry serves. Only the member that the game calls is here.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {

    /**
     * The named resource of the program's class path, or null when there is none. The class is
     * not used to find it: callers hand in "".getClass(), whose loader cannot see the program.
     */
    public static InputStream getResourceAsStream(Class cls, String path) {
        return ContextHolder.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
    }
}
