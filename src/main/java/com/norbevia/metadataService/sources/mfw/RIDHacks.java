/*
 * Maps property resource ids to names and back, using the extra name dimensionType for the type id
 * in both directions.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.mfw4j.framework.MFWModelRes;

public class RIDHacks
{
    public static final short NULL_RID = -1;

    private static final String DIMENSION_TYPE = "dimensionType";

    /**
     * The type id is reported as dimensionType instead of its resource name.
     */
    public static String getNameForRID(short rid)
    {
        return ((rid == MFWModelRes.getInstance().RID_type) ? DIMENSION_TYPE : MFWModelRes.getInstance().getResource(rid));

    }

    public static short getRIDForName(String name)
    {
        short foundRID = MFWModelRes.getInstance().getResourceID(name);

        // dimensionType is checked only when the resource table has no entry for the name; other
        // unknown names return -1.
        if (foundRID == NULL_RID)
        {
            if (name.equals(DIMENSION_TYPE))
            {
                foundRID = MFWModelRes.getInstance().RID_type;
            }
        }

        return foundRID;
    }

}
