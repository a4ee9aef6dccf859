package com.norbevia.metadataService.ui.jsp;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to be used by java.io.ObjectInputStream.resolveClass() to know
 * if a class is an "acceptable" class during deserialization...
 * <p>
 * The format of class name to be passed to this class is with the dots:
 * "com.norbevia.xyz.ClassName" or "java.lang.SomeClass", etc. Or array class
 * name: "[Ljava.lang.String;" or "[[I", etc.
 * </p>
 * <p>
 * At the moment our implementation is a simple set of white-listed classes.
 * </p>
 */
public class JavaClassFilter
{
    /**
     * Holds binary class names, matched exactly and case-sensitively. A class is accepted only if
     * its name appears here verbatim.
     */
    static Set<String> classNames;
    static
    {
        classNames = new HashSet<String>();
        classNames.add( "com.norbevia.developer.schemas.bibus._3.CAM" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.UserPreferenceVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.BiBusHeader" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.FormatEnum" );
        classNames.add( "[Lcom.norbevia.developer.schemas.bibus._3.EnvironmentVar" );
        classNames.add( "[Lcom.norbevia.developer.schemas.bibus._3.FormFieldVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.HdrSession" );
        classNames.add( "java.math.BigInteger" );
        classNames.add( "[Lcom.norbevia.developer.schemas.bibus._3.UserPreferenceVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.CAF" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum" );
        classNames.add( "[B" );
        classNames.add( "[Lcom.norbevia.developer.schemas.bibus._3.CookieVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.EnvironmentVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.Tracking" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.ConversationContext" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.UserCapabilityCache" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.FormFieldVar" );
        classNames.add( "java.lang.Number" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.CookieVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.CAMPassport" );
        classNames.add( "[Lcom.norbevia.developer.schemas.bibus._3.UserCapabilityEnum" );
        classNames.add( "[Lcom.norbevia.developer.schemas.bibus._3.DispatcherTransportVar" );
        classNames.add( "com.norbevia.developer.schemas.bibus._3.CAMSettings" );
    }

    /**
     * @param className the class name in the format com.norbevia.xyz.ClassName
     * @return true if the class is acceptable for use in deserialisation for
     *         example
     */
    public static boolean isKnownClass( String className )
    {
        // className must not be null. Names starting with "[" are array descriptors such as "[B"
        // for byte[] or "[[I".
        if ( className.startsWith( "[" ) )
        {
            // at the moment, we accept all arrays  
            return true;
        }
        // Related classes are not matched. For example, "java.lang.Integer" is refused even though
        // "java.lang.Number" is listed.
        return classNames.contains( className );
    }
}
