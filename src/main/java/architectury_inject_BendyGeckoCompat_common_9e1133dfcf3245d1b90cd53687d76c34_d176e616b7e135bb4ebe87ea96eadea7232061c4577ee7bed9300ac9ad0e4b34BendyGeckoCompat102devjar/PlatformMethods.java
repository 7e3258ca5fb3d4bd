/*
 * Reports the loader target for this build as the fixed lowercase string "forge".
 */
package architectury_inject_BendyGeckoCompat_common_9e1133dfcf3245d1b90cd53687d76c34_d176e616b7e135bb4ebe87ea96eadea7232061c4577ee7bed9300ac9ad0e4b34BendyGeckoCompat102devjar;

public final class PlatformMethods {

    public static String getCurrentTarget() {
        return "forge";
    }

}
