// Stand-in for the common library's exception helper (ccl4j.util).
package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.resource.CCLResource;

import java.io.PrintWriter;

public class CCLExceptionHelper
{
    // The resource is not used; the trace is the JDK's.
    public static void printLocalizedStackTrace(Throwable th, CCLResource res, PrintWriter out)
    {
        th.printStackTrace(out);
    }
}
