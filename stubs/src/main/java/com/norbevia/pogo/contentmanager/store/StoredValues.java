// Stand-in for the content store server: how a stored object's texts answer the properties a query asks for.
package com.norbevia.pogo.contentmanager.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared by the query command and the bus port. storeID, searchPath, objectClass and defaultName (the
 * name) come from the object itself, parent from its place; a reference property holds a search path
 * and refers to the objects it selects; a list property holds tokens separated by white space; any
 * other property is its text. A missing defaultX falls back to the property x (defaultDescription to
 * description). Every answer is null when the object lacks the property.
 */
public final class StoredValues
{
    private static final List<String> REFERENCES = Arrays.asList("owner", "contact", "base", "metadataModel", "metadataModelPackage", "packageBase");
    private static final List<String> LISTS = Arrays.asList("effectiveUserCapabilities", "userCapabilities", "routingHints");

    private StoredValues()
    {
    }

    public static boolean isReference(String property)
    {
        return property.equals("parent") || REFERENCES.contains(property);
    }

    public static boolean isList(String property)
    {
        return LISTS.contains(property);
    }

    public static String text(StoredObject object, String property)
    {
        if (property.equals("storeID"))
        {
            return object.getStoreID();
        }
        if (property.equals("searchPath"))
        {
            return object.getSearchPath();
        }
        if (property.equals("objectClass"))
        {
            return object.getObjectClass();
        }
        if (property.equals("defaultName") && object.getName() != null)
        {
            return object.getName();
        }
        String value = object.getProperty(property);
        if (value == null && property.startsWith("default") && property.length() > "default".length())
        {
            String base = property.substring("default".length());
            value = object.getProperty(Character.toLowerCase(base.charAt(0)) + base.substring(1));
        }
        return value;
    }

    /** @return the referenced objects in store order (the parent: none for a top-level object) */
    public static List<StoredObject> references(StoredObject object, String property)
    {
        List<StoredObject> objects = new ArrayList<StoredObject>();
        if (property.equals("parent"))
        {
            if (object.getParent() != null)
            {
                objects.add(object.getParent());
            }
            return objects;
        }
        String path = object.getProperty(property);
        return path == null ? null : object.store().find(path);
    }

    public static List<String> tokens(StoredObject object, String property)
    {
        String value = object.getProperty(property);
        if (value == null)
        {
            return null;
        }
        List<String> tokens = new ArrayList<String>();
        for (String token : value.trim().split("\\s+"))
        {
            if (token.length() > 0)
            {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
