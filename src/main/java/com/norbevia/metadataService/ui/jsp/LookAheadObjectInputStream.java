package com.norbevia.metadataService.ui.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that looks at each class descriptor before the class is loaded and refuses
 * every class that JavaClassFilter does not know, so a posted conversation value cannot make the
 * server instantiate arbitrary classes.
 */
public class LookAheadObjectInputStream extends ObjectInputStream
{
    public LookAheadObjectInputStream( InputStream inputStream ) throws IOException
    {
        super( inputStream );
    }

    @Override
    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
    {
        if ( !JavaClassFilter.isKnownClass( desc.getName() ) )
        {
            throw new InvalidClassException( desc.getName(), "Unauthorized deserialization attempt" );
        }
        return super.resolveClass( desc );
    }
}
