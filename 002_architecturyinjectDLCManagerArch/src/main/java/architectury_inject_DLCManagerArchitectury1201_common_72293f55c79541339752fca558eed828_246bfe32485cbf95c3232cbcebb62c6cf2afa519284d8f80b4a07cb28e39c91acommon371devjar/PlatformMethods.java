/*
 * Reports the loader this build targets, which is always the fixed name fabric.
 */
package architectury_inject_DLCManagerArchitectury1201_common_72293f55c79541339752fca558eed828_246bfe32485cbf95c3232cbcebb62c6cf2afa519284d8f80b4a07cb28e39c91acommon371devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
