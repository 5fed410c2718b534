/*
 * Resolves a host name to an InetAddress when run, so the lookup can run on another thread while
 * readers call getAddress under the same lock.
 */
package com.syvolin.fly360.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable
{
    private String host;
    private InetAddress address;

    public HostResolver(String host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        try {
            // A failed lookup leaves the address unchanged, which is null if it was never set.
            setAddress(InetAddress.getByName(host));
        } catch (UnknownHostException ex) {
        }
    }

    public synchronized void setAddress(InetAddress address)
    {
        this.address = address;
    }

    public synchronized InetAddress getAddress()
    {
        return this.address;
    }

}
