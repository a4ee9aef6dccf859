// Stand-in for the host dispatcher's factory of connections to a bus toolkit server (pogo.async.service.connection.bibustkserver).
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.Configuration;

public class BIBusTKServerConnectionFactory
{
    public BIBusTKServerConnectionFactory()
    {
    }

    public void configure(Configuration configuration)
    {
        throw new UnsupportedOperationException("BIBusTKServerConnectionFactory.configure");
    }

    public void init()
    {
        throw new UnsupportedOperationException("BIBusTKServerConnectionFactory.init");
    }

    public IConnection getConnection()
    {
        throw new UnsupportedOperationException("BIBusTKServerConnectionFactory.getConnection");
    }
}
