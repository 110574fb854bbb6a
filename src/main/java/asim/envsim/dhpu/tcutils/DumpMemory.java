package asim.envsim.dhpu.tcutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tc;
import asim.envsim.dhpu.Tm;
import asim.envsim.dhpu.tmutils.ParameterValueEvent;
import asim.envsim.dhpu.tmutils.ParameterValueFilter;
import asim.envsim.dhpu.tmutils.TcVerificationEvent;

import common.Event;
import common.EventHandlerInterface;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a memory dump as a series of DumpMemoryTC packets, one at a time. It raises itself once
 * the queue is empty, and raises failedEvent when a TC is rejected.
 */
public class DumpMemory extends Event {
    
    private final DHPUUserInterface dhpu;
    final PacketToolIf pt;

    private final Queue<Tc> tcs = new ArrayDeque<>();
    private final SendNext sendNext;

    private TcVerificationEvent nextEvent;

    private final ParameterValueFilter dumpTm;

    public final Event failedEvent;

    public boolean complete;
    public boolean failed;
    
    public DumpMemory(DHPUUserInterface dhpu, PacketToolIf pt, String memoryId, long startAddress, int nofOctets, Logger parentLogger) throws Exception {
        super("Dump Memory", parentLogger);
        // With no octets this event would be raised in the constructor, before any caller can add
        // a handler, so nothing would ever report the end of the dump.
        if (nofOctets <= 0) {
            throw new IllegalArgumentException("Nothing to dump");
        }
        this.dhpu = dhpu;
        int remainingOctets = nofOctets;
        long nextAddress = startAddress;
        this.pt = pt;
        complete = false;
        failed = false;

        // set the acknowledgement flags so only one is set
        pt.setTcParameter("DumpMemoryTC", "Private Header.Packet Identification.Class.Acknowledge Successful Acceptance", "0");
        pt.setTcParameter("DumpMemoryTC", "Private Header.Packet Identification.Class.Acknowledge Successful Completion", "1");

        // These parameters are set once before the loop, so every TC built below carries them. The
        // loop changes only address, length and frequency.
        pt.setTcParameter("DumpMemoryTC", "Packet Data.Memory ID", memoryId);

        while (remainingOctets > 0) {
            //set the start address 
            pt.setTcParameter("DumpMemoryTC", "Packet Data.Start Address", Long.toString(nextAddress));
            // Each TC asks for at most 65532 octets. Example: 3913684 octets give 59 TCs of 65532
            // and a last one of 47296, with the address advancing by the same amounts.
            int octets = remainingOctets > 65532 ? 65532 : remainingOctets;
            
            //set the length of the dump
            pt.setTcParameter("DumpMemoryTC", "Packet Data.Nof Octets", Long.toString(octets));
            
            //set the dump frequency
            pt.setTcParameter("DumpMemoryTC", "Packet Data.Dump Frequency", "7");

            tcs.add(pt.getTc("DumpMemoryTC"));
            remainingOctets -= octets;
            nextAddress += octets;
        }
        
        dumpTm = new ParameterValueFilter(new ParameterValueEvent(dhpu.getNonscienceTm(), pt, "Private Header.Packet Identification.TM Type", "80", logger), logger);
        dumpTm.getEvent().logger.setLevel(Level.WARNING);
        
        failedEvent = new Event("Dump Failed",logger);
        failedEvent.logger.setLevel(Level.WARNING);

        sendNext = new SendNext();
        // The first TC is sent from inside the constructor.
        sendNext.callback(null);
                
    }
    
    /**
     * This is called once at start and then by each TC's verification event, so the next TC goes
     * out only after the previous one has been verified.
     */
    private class SendNext implements EventHandlerInterface {

        @Override
        public void callback(Event source) throws Exception {
            //check if there is a previous TC to verify
            if(nextEvent != null) {
                // Only a Result of "1" in the verification TM counts as success.
                //get the result of the TC
                String result = pt.getTmParameter(TcVerificationEvent.latestTm, "Packet Data.Result");
                
                //check the result is ok
                if (!result.equals("1")) {
                    logger.log(Level.WARNING,"Memory Dump TC was rejected with code {0}",result);
                    
                    //clear the list of TCs to send 
                    tcs.clear();
                    
                    //fail the dump 
                    complete=true;
                    failed=true;
                    // The queue has been emptied, so the branch below also raises completion.
                    // Completion handlers therefore run after a rejection too.
                    failedEvent.raise();
                }
            }
            if (!tcs.isEmpty()) {
                Tc tc = tcs.remove();
                logger.log(Level.INFO, "Send next Memory Dump TC: {0} ({1} remaining)", new Object[]{tc.getName(), String.valueOf(tcs.size())});
                if(source!=null) {
                    // Detaches from the verification event of the TC just checked. The initial
                    // call has no source.
                    source.removeHandler(this);
                }
                dhpu.sendNormalTc(tc);
                nextEvent = new TcVerificationEvent(dhpu, pt, tc, logger);
                nextEvent.addHandler(sendNext);
            } else {
                complete=true;
                // No dump TM is expected any more, so the filter stops collecting them.
                dumpTm.delete();
                DumpMemory.this.raise();
            }

        }

    }

    public DHPUUserInterface.PacketQueue<Tm> getDumpTm() {
        return dumpTm;
    }
}
