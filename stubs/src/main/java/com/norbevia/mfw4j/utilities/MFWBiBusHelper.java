// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class MFWBiBusHelper
{
	public static BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope envelope)
	{
		throw new UnsupportedOperationException("MFWBiBusHelper.buildBiBusHeaderFrom");
	}
}
