/*
 * Base class for enum-like constants whose identity, ordering and hash all come from the int
 * value, while the string value serves only for lookup. Subclasses declare constants as public
 * static final fields, which loadFromValue finds by reflection to turn a string back into its
 * constant.
 */
package com.norbevia.metadataService.util.misc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class TypeSafeEnumBase implements Comparable<TypeSafeEnumBase> {

	protected final String m_stringValue;
	protected final int m_intValue;

	protected TypeSafeEnumBase(String stringValue, int intValue) {
		m_stringValue = stringValue;
		m_intValue = intValue;
	}

	@Override
	public String toString() {
		// Yields the int value, so a constant with int 7 prints as "7", not its string value.
		return String.valueOf(m_intValue);
	}

	@Override
	public int hashCode() {
		return m_intValue;
	}

	public String getStringValue() {
		return m_stringValue;
	}

	@Override
	public int compareTo(TypeSafeEnumBase other) {
		// Compares explicitly rather than subtracting, so extreme int values cannot overflow into
		// the wrong sign.
		int result = 0;
		int otherIntValue = other.m_intValue;
		if (m_intValue < otherIntValue) {
			result = -1;
		} else if (m_intValue > otherIntValue) {
			result = 1;
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		boolean equals = false;
		if (other instanceof TypeSafeEnumBase) {
			// Instances of different subclasses with the same int value count as equal, consistent
			// with hashCode.
			equals = this.compareTo((TypeSafeEnumBase) other) == 0;
		}
		return equals;
	}

	// Finds the public static final constant declared by the named subclass
	// whose string value matches; null if none or the class can't be loaded.
	protected static TypeSafeEnumBase loadFromValue(String stringValue,
			String typeSafeEnumBaseSubclassName) {
		TypeSafeEnumBase enumObj = null;
		try {
			Class typeSafeEnumBaseSubclass = Class
					.forName(typeSafeEnumBaseSubclassName);
			Field[] fields = typeSafeEnumBaseSubclass.getFields();
			// Stops at the first match, so among duplicate string values the first field returned
			// by getFields wins.
			for (int fieldsIdx = 0; enumObj == null && fieldsIdx < fields.length; fieldsIdx++) {
				Field field = fields[fieldsIdx];
				// getFields also returns inherited public fields; only the subclass's own
				// constants are considered.
				if (field.getDeclaringClass().equals(typeSafeEnumBaseSubclass)) {
					int modifier = field.getModifiers();
					if (Modifier.isStatic(modifier) && Modifier.isPublic(modifier)
							&& Modifier.isFinal(modifier)) {
						TypeSafeEnumBase currentEnumObj = (TypeSafeEnumBase) field
								.get(null);
						if (currentEnumObj.getStringValue().equals(stringValue)) {
							enumObj = currentEnumObj;
						}
					}
				}
			}
		} catch (ClassNotFoundException classNotFoundException) {
			enumObj = null;
		} catch (IllegalAccessException ignore) {
			enumObj = null;
		}
		return enumObj;
	}
}
