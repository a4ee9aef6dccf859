// Stand-in for the service bus schema's enumeration UserCapabilityEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Only four capabilities exist in this stub, so fromValue rejects the schema's other capability
 * names.
 */
public class UserCapabilityEnum {
	private static final java.util.HashMap<String, UserCapabilityEnum> table = new java.util.HashMap<String, UserCapabilityEnum>();

	public static final UserCapabilityEnum canUseLineage = new UserCapabilityEnum("canUseLineage");
	public static final UserCapabilityEnum canUseReportStudio = new UserCapabilityEnum("canUseReportStudio");
	public static final UserCapabilityEnum canUseQueryStudio = new UserCapabilityEnum("canUseQueryStudio");
	public static final UserCapabilityEnum canUseAnalysisStudio = new UserCapabilityEnum("canUseAnalysisStudio");

	private final String value;

	private UserCapabilityEnum(String value) {
		this.value = value;
		table.put(value, this);
	}

	public String getValue() {
		return value;
	}

	// Unknown values (null included) give IllegalArgumentException.
	public static UserCapabilityEnum fromValue(String value) {
		UserCapabilityEnum result = table.get(value);
		if (result == null) {
			throw new IllegalArgumentException(value);
		}
		return result;
	}
}
