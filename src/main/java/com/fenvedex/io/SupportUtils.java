/*
 * Static helpers for JVM and system-property checks, case-insensitive wildcard matching, finding
 * files under the install folder the PMF class was loaded from, copying files, doubling arrays and
 * shifting string characters. resolveFile and firstExistingFile both go through resolveHomeFile,
 * and wildcardMatches and the File overload of copyFile hand off to the char-array and path forms.
 */
package com.fenvedex.io;

import com.fenvedex.jdo.PMF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.security.AccessControlException;
import java.util.Collection;

public final class SupportUtils {

    public static Class objectClass = Object.class;
    public static Class stringClass = String.class;
    public static Class collectionClass = Collection.class;

    /*--------------------------------------------------------------------------
    | Functions
    --------------------------------------------------------------------------*/

    public static boolean isLegacyJvm() {

        try {

            String vendor = System.getProperty("java.vendor");
            String version = System.getProperty("java.version");
            // Legacy means a vendor that doesn't start with Sun, or a version starting with 1.3,
            // 1.4, 1.5 or 5.0; Sun with 1.6.0 gives false.
            return !vendor.startsWith("Sun") ||
                version.startsWith("1.4") ||
                version.startsWith("1.3") ||
                version.startsWith("1.5") ||
                version.startsWith("5.0");
        }
        catch (AccessControlException e) {

            // can't verify - assume legacy
            return true;
        }
    }

    public static int getIntProperty(String name, int def) {

        try {

            String value = System.getProperty(name);
            // An unset property gives def, and so does any value parseInt rejects, such as abc or
            // a padded ' 42'.
            if (value == null) return def;
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {

            return def;
        }
    }

    public static boolean wildcardMatches(String wildcard, String str) {

        return matchWildcardAt(wildcard.toCharArray(), 0, str.toCharArray(), 0);
    }

    // case-insensitive match supporting '*' and '?' wildcards
    public static boolean matchWildcardAt(char[] wildcard, int offset1, char[] str, int offset2) {

        int length1 = wildcard.length;
        int length2 = str.length - offset2;

        // Finds the literal run from offset1 up to the first '*' or '?'; n is its length and c is
        // the wildcard that ended it.
        int i = offset1, c = 0;
        while (i < length1 && (c = wildcard[i]) != '*' && c != '?') i++;
        int n = i - offset1;
        // With no wildcard left, the rest of str must be exactly n chars; otherwise it must be at
        // least n. A '?' that recursed past the end arrives with length2 of -1 and fails here.
        if (length2 != n && (i == length1 || length2 < n)) return false;
        for (int j = 0; j < n; j++) {

            if (Character.toLowerCase(str[offset2 + j]) != Character.toLowerCase(wildcard[offset1 + j])) return false;
        }
        if (i == length1) return true;
        int p1 = i + 1, p2 = offset2 + n;
        if (c == '?') return matchWildcardAt(wildcard, p1, str, p2 + 1);
        while (++i < length1 && wildcard[i] != '*');
        // With no later '*', the pattern after this one (m chars, which may include '?') must
        // match the tail of str, so only one split is tried; for example, '*.TXT' against
        // notes.txt checks .txt at offset 5.
        if (i == length1) {

            int m = length1 - p1;
            if (str.length - p2 < m) return false;
            return matchWildcardAt(wildcard, p1, str, str.length - m);
        }
        // With another '*' later, each start from p2 to the last char is tried until one matches.
        while (p2 < str.length) {

            if (matchWildcardAt(wildcard, p1, str, p2++)) return true;
        }
        return false;
    }

    public static File resolveFile(String filename, boolean create) {

        if (filename == null) return null;
        if (filename.startsWith("$objectdb/") || filename.startsWith("$objectdb\\")) {

            // Both prefixes are ten chars long, so one substring length strips either separator.
            return resolveHomeFile(filename.substring("$objectdb/".length()), create);
        }
        // Plain paths are returned only if they already exist; create affects home-relative paths
        // only.
        File file = new File(filename);
        if (!file.exists()) return null;
        return file;
    }

    public static File resolveHomeFile(String relativePath, boolean create) {

        try {

            String pmf = "/com/fenvedex/jdo/PMF.class";
            // Home is derived from where PMF.class was loaded. Example:
            // "file:/opt/x/lib/app.jar!/com/fenvedex/jdo/PMF.class" gives "/opt/x/lib/app.jar!",
            // whose parent "lib" is skipped, leaving "/opt/x".
            String url = URLDecoder.decode(PMF.class.getResource(pmf).getFile());
            // A missing resource makes getResource return null, so getFile throws; that exception
            // and this one are both caught below, giving null.
            if (!url.endsWith(pmf)) throw new RuntimeException(); // not expected
            String s = url.substring(0, url.length() - pmf.length());
            if (s.startsWith("file:")) s = s.substring(5);
            File homeFolder = new File(s).getParentFile();
            if ("lib".equalsIgnoreCase(homeFolder.getName())) homeFolder = homeFolder.getParentFile(); // $objectdb/lib
            // With create set, a missing path is made as directories by mkdirs, and null comes
            // back if it still doesn't exist.
            File file = new File(homeFolder, relativePath);
            if (file.exists()) return file;
            if (!create) return null;
            file.mkdirs();
            if (!file.exists()) return null;
            return file;
        }
        catch (RuntimeException e) {

            // can't resolve this way
            return null;
        }
    }

    public static File firstExistingFile(String[] relativePaths) {

        for (int i = 0; i < relativePaths.length; i++) {

            // Paths are tried in array order without creating anything, so the first existing one
            // wins.
            File f = resolveHomeFile(relativePaths[i], false);
            if (f != null) return f;
        }
        return null;
    }

    public static void copyFile(String srcPath, String dstPath) throws IOException {

        FileInputStream in = null;
        FileOutputStream out = null;
        // A copy onto itself is skipped, since opening the output stream would truncate the source
        // before it is read; canonical paths catch different spellings of the same file.
        if (new File(srcPath).getCanonicalPath().equals(new File(dstPath).getCanonicalPath())) return;
        try {

            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dstPath);
            int len;
            byte[] buf = new byte[4096];
            while ((len = in.read(buf)) != -1) {

                out.write(buf, 0, len);
            }
        }
        finally {

            // The finally block closes both streams even if the copy throws; close errors are
            // dropped so they can't replace that exception.
            if (in != null) {

                try { in.close(); } catch (IOException e) { } // ignore
            }
            if (out != null) {

                try { out.close(); } catch (IOException e) { } // ignore
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {

        copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
    }

    public static Object growArray(Object array) {

        // Reflection keeps the component type, so a String[3] becomes a String[6] that can be cast
        // back; a length-0 array stays at length 0.
        int n = Array.getLength(array);
        Object grown = Array.newInstance(array.getClass().getComponentType(), n * 2);
        System.arraycopy(array, 0, grown, 0, n);
        return grown;
    }

    public static int[] growIntArray(int[] array) {

        int[] grown = new int[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public static long[] growLongArray(long[] array) {

        long[] grown = new long[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public static Location[] growEntryArray(Location[] array) {

        Location[] grown = new Location[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public static String[] growStringArray(String[] array) {

        String[] grown = new String[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public static String transformChars(String text, int key, int delta) {

        char[] chars = text.toCharArray();
        int i = chars.length;
        while (i-- > 0) {

            // Shifts chars from last to first by delta*key, wrapping as char. Since 101 mod 5 is
            // 1, key becomes key % 5 after the first step, barring int overflow, so the last char
            // uses key itself and every earlier char uses key % 5.
            chars[i] += delta * key;
            key = (101 * key) % 5;
        }
        return new String(chars);
    }
}
