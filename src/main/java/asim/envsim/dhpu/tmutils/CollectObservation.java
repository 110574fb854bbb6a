package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;

import common.Event;
import common.EventHandlerInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collect all packets with the observation ID, and notify the user when an 
 * observation is complete
 */
public class CollectObservation extends Event
{

	/**
	 * Reference to the DHPU user interface
	 */
	private final DHPUUserInterface dhpu;
	
	/**
	 * Reference to the packet tool
	 */
	final PacketToolIf pt;

	/**
	 * The observation TM packet queue
	 */
	private final ParameterValueFilter observationTm;
	
	/**
	 * The sequence monitor
	 */
	private final SequenceMonitor sequenceMonitor;
	
	/**
	 * Inner class to check TM continuation sequence
	 */
	private class SequenceMonitor implements EventHandlerInterface
	{
		public SequenceMonitor()
		{}
		
		/**
		 * Whether we've received all packets of the observation
		 */
		private boolean complete = false;
		
		/**
		 * Set to true if the observation fails
		 */
		private boolean failed = false;
		
		/**
		 * Registered with LAST preference, after the dumper's LATE handler, so this event is
		 * raised after the data of the completing packet has been handled.
		 */
		private Completer completer = new Completer();
		
		private class Completer implements EventHandlerInterface
		{

			@Override
			public void callback(Event source) throws Exception
			{
				if (complete)
					raise();
			}
			
		}
		
		/**
		 * We're waiting on the packet with this continuation ID
		 */
		private int continuationId = 0;
		
		/**
		 * How many packets we received
		 */
		private int count = 0;
		
		@Override
		public synchronized void callback(Event source) throws Exception
		{
			// A packet that arrives after completion is only warned about; it is still counted and
			// checked.
			if (complete)
				logger.log(Level.WARNING, "This observation has been completed");
			try
			{
				count++;
				// Continuation IDs must arrive as 0, 1, 2 and so on. Any other value marks the
				// observation failed. The expected ID still advances, so after a mismatch at 3 the
				// next packet is compared against 4.
				int contId = Integer.parseInt(
						pt.getTmParameter(
								observationTm.getLast(), 
								"Packet Data.Continuation ID"));
				if (contId != continuationId)
				{
					logger.log(Level.WARNING,
							"Expected Continuation ID {0} got {1} {2}",
							new Object[]{
								continuationId, 
								contId, 
								observationTm.getLast().getName()});
					failed = true;
					failedEvent.raise();
				}
				continuationId++;
			}
			catch (PacketToolIf.PacketToolException ex)
			{
				// A packet without a Continuation ID is tolerated only while 0 is still expected.
				// The expected ID is then not incremented, so the next packet must still carry 0.
				if (ex.getMessage().contains("Packet Data.Continuation ID")
						&& continuationId == 0)
					logger.log(Level.FINE, ex.getMessage());
				else
				{
					logger.log(Level.WARNING, "Expected Continuation Sicence Data TM");
					failed = true;
					failedEvent.raise();
				}
			}
			// complete follows only the latest packet's Last Packet flag, so a later packet whose
			// flag is not "1" sets it back to false.
			complete = 
				pt.getTmParameter(
					observationTm.getLast(), 
					"Packet Data.Last Packet")
				.equals("1");
			if (complete)
				logger.log(Level.INFO, 
						"Completed collecting observation "
						+ "{0} (TM type {1}) "
						+ "from {2} ({3}) packets", 
						new Object[]
						{
							observationId, 
							tmType, 
							count, 
							continuationId
						});
		}
	}
	
	/**
	 * Observation ID to collect
	 */
	private final String observationId;
	
	/**
	 * Type of the observation TM packets to collect
	 */
	private final String tmType;
	
	public final Event failedEvent;
	
	/**
	 * The file to copy the observation data to
	 */
	private final File file;
	
	/**
	 * The stream to copy the observation data to
	 */
	private final OutputStream stream;

	/**
	 * Utility to copy the TM data to the stream
	 */
	private final DumpObservationToStream dumper;

	/**
	 * Constructor
	 * @param dhpu
	 * @param pt
	 * @param file
	 * @param observationId
	 * @param tmType
	 * @param parentLogger
	 * @throws Exception 
	 */
	public CollectObservation(DHPUUserInterface dhpu,
			PacketToolIf pt, 
			File file,
			String observationId,
			String tmType,
			Logger parentLogger) throws Exception
	{
		super("Collect Observation "+observationId, parentLogger);
		this.dhpu = dhpu;
		this.pt = pt;
		this.observationId = observationId;
		this.tmType = tmType;
		observationTm = new ParameterValueFilter(
				new ParameterValueEvent(dhpu.getScienceTm(), pt,
					"Packet Data.Observation ID", observationId, logger),
				logger);
		observationTm.getEvent().logger.setLevel(Level.WARNING);
		sequenceMonitor = new SequenceMonitor();
		// EARLY preference lets complete and failed be updated before the dumper's LATE handler
		// checks isComplete for the same packet.
		observationTm.getEvent().addHandler(
				sequenceMonitor, EventHandlerInterface.Preference.EARLY);
		observationTm.getEvent().addHandler(
				sequenceMonitor.completer, EventHandlerInterface.Preference.LAST);
		this.file = file;
		// Without a file the data is kept in memory, and getObservation returns those bytes.
		if (file == null)
			stream = new ByteArrayOutputStream();
		else
			stream = new FileOutputStream(file);
		dumper = new DumpObservationToStream(this, stream, logger);
		failedEvent = new Event("Collection Failed", logger);
		failedEvent.logger.setLevel(Level.WARNING);
		logger.log(Level.INFO, 
				"Start collecting observation {0} (TM type {1}) ", 
				new Object[]{observationId, tmType});
	}
	
	/**
	 * Constructor
	 * @param dhpu
	 * @param pt
	 * @param observationId
	 * @param tmType
	 * @param parentLogger
	 * @throws Exception 
	 */
	public CollectObservation(DHPUUserInterface dhpu,
			PacketToolIf pt, 
			String observationId,
			String tmType,
			Logger parentLogger) throws Exception
	{
		this(dhpu, pt, null, observationId, tmType, parentLogger);
	}

	DHPUUserInterface.PacketQueue<Tm> getObservationTm()
	{
		return observationTm;
	}

	public byte[] getObservation()
	{
		byte[] result = null;
		if (stream instanceof ByteArrayOutputStream)
			result = ((ByteArrayOutputStream)stream).toByteArray();
		else if (stream instanceof FileOutputStream)
		{
			FileInputStream fstream = null;
			try
			{
				// If the file cannot be opened, the result stays null.
				fstream = new FileInputStream(file);
				result = new byte[fstream.available()];
				fstream.read(result);
			}
			catch (IOException ex)
			{
				logger.log(Level.WARNING, "Could not get observation", ex);
			}
			finally
			{
				try
				{
					if (fstream != null)
						fstream.close();
				}
				catch (IOException ex)
				{}
			}
		}
		else
			logger.log(Level.WARNING, "Observation was not collected as a byte array");
		
		return result;
	}
	
	/**
	 * @returns true if the observation has been completed (successfully or 
	 * otherwise) 
	 */
	public boolean isComplete()
	{
		// A failed observation also counts as complete, so the dumper closes the stream after a
		// sequence error.
		return sequenceMonitor.complete || sequenceMonitor.failed;
	}
	
	/**
	 * @returns true if the observation failed
	 */
	public boolean isFailed()
	{
		return sequenceMonitor.failed;
	}
	
	/**
	 * @return the Packet Tool
	 */
	public PacketToolIf getPacketTool()
	{
		return pt;
	}
}
