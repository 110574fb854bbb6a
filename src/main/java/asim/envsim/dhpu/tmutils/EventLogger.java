/*
 * Logs DHPU event reports taken from the non-science TM stream, matching packets whose TM Type is
 * "0". For each one, the handler logs the event ID and time at INFO, decodes the data of known
 * event IDs at FINE and logs the raw bytes at FINER.
 */
package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;
import asim.envsim.dhpu.Utc;

import common.Event;
import common.EventHandlerInterface;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to listen to DHPU events and log them
 */
public class EventLogger
{

	private final DHPUUserInterface dhpu;
	/**
	 * The Packet Tool
	 */
	protected final PacketToolIf pt;
	/**
	 * The logger
	 */
	public final Logger logger;
	/**
	 * The underlying Event
	 */
	protected final ParameterValueEvent event;

	/**
	 *
	 * @param dhpu
	 * @param pt - the Packet Tool
	 * @param logger
	 */
	public EventLogger(DHPUUserInterface dhpu, PacketToolIf pt, Logger logger)
	{
		this.dhpu = dhpu;
		this.pt = pt;
		// A child logger, so setLevel changes the detail logged here and not in the parent logger.
		this.logger = Logger.getLogger(logger.getName() + ".EventLogger");
		event = new ParameterValueEvent(dhpu.getNonscienceTm(), pt,
				"Private Header.Packet Identification.TM Type", "0",
				logger);
		event.addHandler(new Handler());
	}

	public void setLevel(Level level)
	{
		logger.setLevel(level);
	}

	private class Handler implements EventHandlerInterface
	{
		@Override
		public void callback(Event source) throws Exception
		{
			// Reads the newest packet queued by the filter that raised this callback.
			Tm tm = event.getQueue().getLast();
			String eventid = pt.getTmParameter(tm, "Packet Data.Event ID");
			Utc utc = new Utc(pt, tm, "Packet Data.Time");
			logger.log(Level.INFO,
					"Received Event {0} @{1}",
					new String[]{eventid, utc.toString()});
			StringBuilder message = new StringBuilder();
			switch (eventid)
			{
				case "30000":
					String mode = pt.getTmParameter(tm, "Packet Data.Event Data.Current Mode");
					message.append("Current Mode: ").append(mode);
					break;
				case "30010":
					String submode = pt.getTmParameter(tm, "Packet Data.Event Data.Current Sub-mode");
					message.append("Current Sub-mode: ").append(submode);
					break;
				case "30120":
					String numberOfPackets = pt.getTmParameter(tm, "Packet Data.Event Data.Number of TM Packets");
					String priority = pt.getTmParameter(tm, "Packet Data.Event Data.Observation Priority");
					message.append("Number of TM Packets: ").append(numberOfPackets);
					message.append("; Priority: ").append(priority);
					break;
				case "40000":
					String memoryId = pt.getTmParameter(tm, "Packet Data.Event Data.Memory ID");
					String nofParameters = pt.getTmParameter(tm, "Packet Data.Event Data.Nof Failed Parameters");
					message.append("Memory ID: ").append(memoryId);
					message.append(" N: ").append(nofParameters);
					// For "3", parameters 0, 1 and 2 are read, each adding an offset and value
					// line.
					int n = Integer.decode(nofParameters);
					for (int i = 0; i < n; i++)
					{
						String offset = pt.getTmParameter(
								tm, 
								"Packet Data.Event Data.Parameters." + i + ".Offset");
						String value = pt.getTmParameter(
								tm, 
								"Packet Data.Event Data.Parameters." + i + ".Value");
						message.append("\n\tOffset: ").append(offset);
						message.append(";\tValue: ").append(value);
					}
					break;
				default:
					break;
			}
			// Event IDs without a case leave the message empty, so no FINE line is logged for
			// them.
			if (message.length() != 0)
				logger.log(Level.FINE, "Event Data: {0}", message.toString());
			logger.log(Level.FINER,
					"Raw Event {0}",
					Arrays.toString(dhpu.getNonscienceTm().getLast().getData()));
		}
	}
}
