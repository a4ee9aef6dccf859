/*
 * Defines two typed enum constants, objectReference and transformation, each with a string value
 * and an ordinal, and looks them up by string through the shared enum base.
 */
package com.norbevia.metadataService.command.lineage.api.mdsrv;

import com.norbevia.metadataService.util.misc.TypeSafeEnumBase;

public class TransformationTypeEnum extends TypeSafeEnumBase
{

	public TransformationTypeEnum(String str, int ord) {
		super(str, ord);}
    public static TransformationTypeEnum loadFromValue(String string)
    {
    	// Passes this type's class name so that the base lookup searches only this enum's
    	// constants.
    	return (TransformationTypeEnum)TypeSafeEnumBase.loadFromValue(string, ObjectReference.getClass().getName());
    }
    public static final TransformationTypeEnum ObjectReference = new TransformationTypeEnum("objectReference", 0);
    public static final TransformationTypeEnum Transformation = new TransformationTypeEnum("transformation", 1);

}
