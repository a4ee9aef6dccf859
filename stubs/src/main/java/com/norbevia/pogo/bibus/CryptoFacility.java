// Stand-in for the host dispatcher's access to the crypto provider (pogo.bibus).
package com.norbevia.pogo.bibus;

import com.norbevia.accman.jcam.crypto.CAMFactory;

public class CryptoFacility
{
    public static CAMFactory getCAMFactory()
    {
        return new CAMFactory();
    }
}
