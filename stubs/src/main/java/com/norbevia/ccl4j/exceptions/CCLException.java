// Stand-in for the common library's checked exception (ccl4j.exceptions).
package com.norbevia.ccl4j.exceptions;

public class CCLException extends Exception implements ICCLExceptionHandling
{
    public CCLException(Throwable cause, String message)
    {
        super(message, cause);
    }

    public Throwable getRootException()
    {
        return getCause();
    }
}
