/*
 * Lazily reads the build number from the metadataService jar's manifest and caches it in static
 * fields; the synchronized getBuildNumber calls getAttributes and returns -1 when any step fails.
 */
package com.norbevia.metadataService.util.misc;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class MDSRVVersionInfo {

	private static int m_buildNumber = -1;
	private static String[] m_versionInfo = null;
	private static Attributes m_attributes = null;

	private MDSRVVersionInfo(Manifest manifest) {
		super();
	}

	public static synchronized int getBuildNumber() {
		// Once a version string over four characters is split, the result stays final even if
		// parsing failed; until then each call retries.
		if (m_versionInfo == null) {
			Attributes manifestAttributes = getAttributes();
			if (manifestAttributes != null) {
				String fullBuildNumStr = manifestAttributes
						.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				if (fullBuildNumStr != null && fullBuildNumStr.length() > 4) {
					// For "3.2.1045" the third part, 1045, becomes the build number.
					m_versionInfo = fullBuildNumStr.split("\\.");
					if (m_versionInfo.length > 2) {
						try {
							m_buildNumber = new Integer(m_versionInfo[2])
									.intValue();
						} catch (NumberFormatException ignore) {
						}
					}
				}
			}
		}
		return m_buildNumber;
	}

	private static Attributes getAttributes() {
		if (m_attributes == null) {
			// Any failure leaves m_attributes null, so a later call opens the jar again.
			try (JarFile mdsrvJarFile = new JarFile(
						CCLConfigurationFactory.getInstance()
								.resolveEffectivePath(
										"../../webapps/p2pd/WEB-INF/lib/metadataService.jar"))) {
				m_attributes = mdsrvJarFile.getManifest().getAttributes(
						"com/norbevia/mdsrv");
			} catch (Exception exceptionMsg) {

			}
		}
		return m_attributes;
	}
}
