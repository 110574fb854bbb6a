/*
 * Connects the protocol cycle to the surrounding simulator: it supplies the TCs to send, the
 * availability checks and inhibit flags that steer the request cascade, and the events raised
 * after each send or frame, and it takes back received TMs and invalid frames. The cycle registers
 * itself through setDhpuProtocolSimulation and names its logger under getLogger.
 */
package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;

import common.Event;

import java.util.logging.Logger;

public interface DHPUServicesInterface {

    void setDhpuProtocolSimulation(DHPUProtocolCycle dhpuProtocolCycle);

    boolean isStartCycleRequestTcInhibited();

    boolean isNonscienceRequestTcInhibited();

    boolean isScienceRequestTcInhibited();

    Tc getStartCycleRequestTc();

    Event getStartCycleRequestTcEvent();

    boolean normalTcAvailable();

    Event getSentTcEvent();

    Tc getNextNormalTc();

    boolean nonScienceBufferAvailable();

    Tc getNonscienceRequestTc();

    Event getNonscienceRequestTcEvent();

    boolean scienceBufferAvailable();

    Tc getScienceRequestTc();

    Event getScienceRequestTcEvent();

    void receivedMonitoredHkTm(Tm tm);

    void discardTm(Tm tm);

    void receivedNonscienceTm(Tm tm) throws Exception;

    void receivedScienceTm(Tm tm) throws Exception ;

    void receivedInvalidEDLF(DataPacket packet);
    
    Logger getLogger();
    
    Event getEmptyEDLFEvent();
    
    Event getInvalidEDLFEvent();
    
    Event getValidEDLFEvent();
    
    /**
     * When true, the cycle overwrites bytes 4 and 5 of every TC with half its byte length before
     * sending.
     */
    boolean isAutomaticTcLength();
}
