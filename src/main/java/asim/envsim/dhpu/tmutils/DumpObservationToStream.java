package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.PacketToolUtils;
import asim.envsim.dhpu.Tm;

import common.Event;
import common.EventHandlerInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dumps all packets with the Observation ID to an opened stream and
 * closes it once all packets have been copied.
 */
public final class DumpObservationToStream
{
	public final Logger logger;

	private final OutputStream stream;
	
	private final CollectObservation collector;
	private final TmHandler tmHandler;
	private final CompleteHandler completeHandler;
	
	/**
	 * Constructor
	 * @param collector
	 * @param stream
	 * @param parentLogger
	 * @throws Exception 
	 */
	public DumpObservationToStream(CollectObservation collector,
			OutputStream stream,
			Logger parentLogger) throws Exception
	{
		// Logs under a child of the parent logger's name, so its level can be set separately.
		this.logger = Logger.getLogger(parentLogger.getName() + "."
				+ "DumpObservationToStream");
		this.collector = collector;
		this.stream = stream;
		
		tmHandler = new TmHandler();
		// LATE preference runs after the collector's sequence monitor has processed the same
		// packet.
		collector.getObservationTm().getEvent().addHandler(
				tmHandler, EventHandlerInterface.Preference.LATE);
		completeHandler = new CompleteHandler();
		collector.addHandler(completeHandler);

		// handle the TMs that have already arrived
		tmHandler.callback(collector);
	}

	/**
	 * Dump parameter values into the stream
	 * @param tm
	 */
	private void dumpTm(Tm tm)
	{
		try
		{
			String data = collector.getPacketTool().getTmParameter(tm, 
					"Packet Data.Observation Data");
			byte[] byteData = PacketToolUtils.interpretOctetString(data);
			logger.log(Level.FINE,
					"Recevied {0} bytes of observation data", 
					new String[]{String.valueOf(byteData.length)});
			stream.write(byteData);
		}
		catch (PacketToolIf.PacketToolException | IOException ex)
		{
			logger.log(Level.WARNING, "Dump failed", ex);
		}
	}
	
	/**
	 * Should only ever dump one TM at a time
	 */
	private class TmHandler implements EventHandlerInterface
	{
		/**
		 * While a drain is running, a nested callback returns at once. The running loop still
		 * picks up packets added meanwhile, because it repeats until the queue is empty.
		 */
		private boolean locked = false;

		@Override
		public void callback(Event source) throws Exception
		{
			if (!locked)
			{
				synchronized (this)
				{
					locked = true;
				}
				while (!collector.getObservationTm().isEmpty())
				{
					Tm tm = collector.getObservationTm().remove();
					dumpTm(tm);
				}
				// Completion is checked only after the queue is drained, so the stream is closed
				// after the last data has been written.
				if (collector.isComplete())
					completeHandler.callback(collector);
				synchronized (this)
				{
					locked = false;
				}
			}
		}
	}

	/**
	 * For when all the TMs have been received
	 */
	private class CompleteHandler implements EventHandlerInterface
	{
		@Override
		public synchronized void callback(Event source) throws Exception
		{
			logger.log(Level.FINE, "Closing stream");
			// Detaches from the TM events before closing, so this handler makes no further writes
			// to the stream.
			collector.getObservationTm().getEvent().removeHandler(tmHandler);
			stream.close();
			collector.removeHandler(completeHandler);
		}
	}
}
