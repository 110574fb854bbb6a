/*
 * Logs each TC verification report at INFO. A TMTypeEvent on non-science TM with type 16 and class
 * 4 triggers a handler that reads the TC header and result code from the latest non-science
 * packet.
 */
package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.PacketToolUtils;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class to log the TC verification packets.
 */
public class VerificationLogger
{
	private final DHPUUserInterface dhpu;
	private final PacketToolIf pt;
	public final Logger logger;
	private final TMTypeEvent event;
	
	public VerificationLogger(DHPUUserInterface dhpu, PacketToolIf pt, Logger logger)
	{
		this.dhpu = dhpu;
		this.pt = pt;
		this.logger = Logger.getLogger(logger.getName() + ".VerificationLogger");
		
		// The event gets the caller's logger, not the derived one, so setLevel does not change its
		// output.
		event = new TMTypeEvent(dhpu, pt, "16", "4", logger);
		event.addHandler(new VerificationLoggerHandler());
	}//constructor

	
	public void setLevel(Level level)
	{
		logger.setLevel(level);
	}//setLevel

	
	private class VerificationLoggerHandler implements EventHandlerInterface
	{
		@Override
		public void callback(Event source) throws Exception
		{
			String tcid = PacketToolUtils.getTcHeader(pt, dhpu.getNonscienceTm().getLast());
			String result = pt.getTmParameter(dhpu.getNonscienceTm().getLast(), "Packet Data.Result");
			// Here {0} is the TC header and {1} the result code; if either read throws, the
			// exception leaves callback and nothing is logged.
			logger.log(Level.INFO, "Verified TC({0}), result {1}", new String[]{tcid, result});
		}
	}//class VerificationLoggerHandler
}//VerificationLogger
