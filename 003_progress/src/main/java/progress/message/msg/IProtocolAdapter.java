package progress.message.msg;

import progress.message.client.ESecurityGeneralException;

/**
 * Rewrites an mgram for a receiver that speaks an older protocol. makeProtocolCorrections
 * returns true if the mgram must not be sent as it is; the corrected mgrams are then taken
 * one after the other while hasCorrected() is true.
 */
public interface IProtocolAdapter
{
    /**
     * When this returns true, send the corrected mgrams instead of m.
     */
    boolean makeProtocolCorrections(IMgram m, MgramDeliveryContext ctx) throws ESecurityGeneralException;

    boolean hasCorrected();

    /**
     * Call this only while hasCorrected() is true.
     */
    IMgram getNextCorrected() throws ESecurityGeneralException;
}
