// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class MFWBiBusHelper
{
	// A header for the caller's own bus requests that carries the request's passport.
	public static BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope envelope)
	{
		CAMPassport passport = new CAMPassport();
		passport.setId(envelope.getPassportID());
		CAM cam = new CAM();
		cam.setCAMPassport(passport);
		BiBusHeader header = new BiBusHeader();
		header.setCAM(cam);
		return header;
	}
}
