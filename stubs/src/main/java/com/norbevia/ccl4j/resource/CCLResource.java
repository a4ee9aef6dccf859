// Stand-in for the common library's message resource (ccl4j.resource); callers pass null.
package com.norbevia.ccl4j.resource;

public class CCLResource
{
}
