// Stand-in for the common library's unchecked exception (ccl4j.exceptions).
package com.norbevia.ccl4j.exceptions;

public class CCLRuntimeException extends RuntimeException implements ICCLExceptionHandling
{
    public CCLRuntimeException(Throwable cause, String message)
    {
        super(message, cause);
    }

    public Throwable getRootException()
    {
        return getCause();
    }
}
