// Stand-in for the common library's exception interface (ccl4j.exceptions).
package com.norbevia.ccl4j.exceptions;

public interface ICCLExceptionHandling
{
    Throwable getRootException();
}
