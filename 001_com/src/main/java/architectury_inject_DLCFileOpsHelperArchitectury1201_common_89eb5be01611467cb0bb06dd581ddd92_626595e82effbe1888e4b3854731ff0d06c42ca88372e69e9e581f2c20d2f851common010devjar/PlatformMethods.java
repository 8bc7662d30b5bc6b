/*
 * Reports the loader this build targets; getCurrentTarget always returns the fixed string
 * "fabric".
 */
package architectury_inject_DLCFileOpsHelperArchitectury1201_common_89eb5be01611467cb0bb06dd581ddd92_626595e82effbe1888e4b3854731ff0d06c42ca88372e69e9e581f2c20d2f851common010devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
