/*
 * Fires when the latest monitored housekeeping TM reports the expected SW Mode. The byte is
 * compared as decimal text, so mode 3 must read "3".
 */
package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;

import java.util.logging.Logger;

public class SWModeEvent extends ParameterValueEvent
{
	public SWModeEvent(DHPUUserInterface dhpu, PacketToolIf packetTool, byte expectedMode, Logger parentLogger)
	{
		super(dhpu.getMonitoredHkTm(), packetTool, "Packet Data.SW Mode", Integer.toString(expectedMode),
			Logger.getLogger(parentLogger.getName() + ".SWModeEvent"));
	}//constructor
}//SWModeEvent
