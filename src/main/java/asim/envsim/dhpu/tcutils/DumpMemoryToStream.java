/*
 * Runs a memory dump and copies the dumped bytes into an output stream. The superclass builds and
 * sends the dump TCs. This class adds one handler to the dump-TM filter, which appends each TM's
 * data to the stream. It adds another to its own completion event, which closes the stream after
 * the last TC or after a rejected one.
 */
package asim.envsim.dhpu.tcutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.PacketToolUtils;

import common.Event;
import common.EventHandlerInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpMemoryToStream extends DumpMemory {

    private final OutputStream stream;

    private final TmHandler tmHandler;

    public DumpMemoryToStream(DHPUUserInterface dhpu, PacketToolIf pt, String memoryId, int startAddress, int nofOctets, OutputStream stream, Logger logger) throws Exception {
        super(dhpu, pt, memoryId, startAddress, nofOctets, logger);
        this.stream=stream;
        this.tmHandler = new TmHandler();
        getDumpTm().getEvent().addHandler(tmHandler);
        addHandler(new CompleteHandler());

    }

    /**
     * Take TMs from the processing queue and write them to the stream.
     */
    private class TmHandler implements EventHandlerInterface {

        @Override
        public synchronized void callback(Event source) throws Exception {
            try {
                // Both fields are read from the newest TM in the filter. The address is only
                // logged, so data lands in arrival order rather than being placed by address.
                String address = pt.getTmParameter(getDumpTm().getLast(), "Packet Data.Start Address");
                String data = pt.getTmParameter(getDumpTm().getLast(), "Packet Data.Dump Data");
                byte[] byteData = PacketToolUtils.interpretOctetString(data);
                logger.log(Level.FINE, "Recevied {2} bytes of  data starting at address {0}: {1}", new String[]{address, data, String.valueOf(byteData.length)});
                stream.write(byteData);
            } catch (PacketToolIf.PacketToolException | IOException ex) {
                DumpMemoryToStream.this.logger.log(Level.WARNING, "Dump failed", ex);
                // The dump carries on after this; only the failure event is raised, and the stream
                // stays open until completion.
                failedEvent.raise();
            }
        }

    }

    /**
     * When this event is raised close the stream.
     */
    private class CompleteHandler implements EventHandlerInterface {

        public CompleteHandler() {
        }

        @Override
        public synchronized void callback(Event source) throws Exception {
            logger.log(Level.INFO, "Closing stream");
            // Detaching first keeps any later dump TM from being written to the closed stream.
            getDumpTm().getEvent().removeHandler(tmHandler);
            stream.close();
        }

    }

}
