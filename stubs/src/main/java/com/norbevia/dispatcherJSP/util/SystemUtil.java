// Stand-in for the host JSP driver (dispatcherJSP).
package com.norbevia.dispatcherJSP.util;

import java.io.File;

public class SystemUtil
{
	public static final String FILE_SEPARATOR = File.separator;
}
