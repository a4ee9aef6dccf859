// Stand-in for the host JSP driver (dispatcherJSP).
package com.norbevia.dispatcherJSP.api;

// The driver's page manager, handed to IApplication.initialize.
public interface IPageManager
{
}
