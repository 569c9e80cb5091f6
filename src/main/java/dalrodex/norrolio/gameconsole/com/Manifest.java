/*
 * Holds the app's permission names as string constants for code that checks or requests them.
 */
package dalrodex.norrolio.gameconsole.com;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "dalrodex.norrolio.gameconsole.com.permission.C2D_MESSAGE";
        public static final String READ_WRITE = "com.norrolio.permission.preferences.provider.READ_WRITE";
    }
}
