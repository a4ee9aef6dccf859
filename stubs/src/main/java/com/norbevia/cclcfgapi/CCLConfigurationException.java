// Stand-in for the configuration library's checked exception (cclcfgapi).
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception
{
    public CCLConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
