package com.landavex.license.license.foundation;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Facts about this computer that a license is bound to.
 */
public final class LicenseUtilities
{
    private LicenseUtilities()
    {
    }

    /**
     * The MAC addresses of this computer's network interfaces, loopback
     * excluded: each address (bytes in hex, separated by '-') mapped to the name
     * of its interface. Empty when the operating system names none.
     */
    public static Map<String, String> getMacAddresses()
    {
        final Map<String, String> addresses = new TreeMap<>();
        try
        {
            for (final NetworkInterface networkInterface : NetworkInterface.networkInterfaces().toList())
            {
                final byte[] address = networkInterface.isLoopback() ? null : networkInterface.getHardwareAddress();
                if (address != null && address.length > 0)
                {
                    addresses.put(HexFormat.ofDelimiter("-").withUpperCase().formatHex(address), networkInterface.getName());
                }
            }
        }
        catch (final SocketException exception)
        {
            // No interfaces can be listed: there is no address to name.
        }
        return addresses;
    }
}
