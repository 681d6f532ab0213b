/*
 * Exposes a native bspatch function taking old, new and patch file paths.
 */
package com.galnovex.u8.ece.utu.update;

public class PatchUtils {
    public native static int bspatch(String oldPath, String newPath, String patchPath);

}
