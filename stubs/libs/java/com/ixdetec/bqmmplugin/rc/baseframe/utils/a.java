// Stand-in for the emoji SDK's file helper: frees a path that a non-directory occupies.
package com.ixdetec.bqmmplugin.rc.baseframe.utils;

import java.io.File;

public class a {

    /** Deletes the non-directory at the path; true when it is gone. */
    public static boolean a(File file) {
        return !file.isDirectory() && file.delete();
    }
}
