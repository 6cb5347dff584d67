// Stand-in for the interceptor SDK's InterHelpBase (outside code we do not have).
package com.actional.lg.interceptor.sdk.helpers;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.actional.lg.interceptor.sdk.SiteStub;

import java.io.IOException;
import java.util.Base64;

/**
 * Writes an outbound interaction's correlation into a header string and reads
 * it back into an inbound interaction.
 */
public class InterHelpBase
{
    /** The correlation header for a message sent under the client interaction. */
    public static String writeHeader(ClientInteraction ci) throws IOException
    {
        return Base64.getEncoder().encodeToString(ci.toSiteStub().serializeAsBytes());
    }

    /** Continues in the server interaction the flow named by the header. */
    public static void readHeader(String header, ServerInteraction si) throws IOException
    {
        try
        {
            si.continueFrom((SiteStub) SiteStub.deserialize(Base64.getDecoder().decode(header.trim())));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("invalid correlation header", e);
        }
    }
}
