// Stand-in for the common library's file helpers (ccl4j.util).
package com.norbevia.ccl4j.util;

import java.io.File;

public class CCLFileUtils
{
    public static boolean isDirectory(String path)
    {
        return new File(path).isDirectory();
    }
}
