/*
 * Raises an event when the latest TM in a packet queue has a named parameter equal to any of a set
 * of strings. The queue's own event and a ParameterValueCondition go to the ConditionalEvent base,
 * and the condition reads the parameter from the queue's last packet. The queue is kept so that
 * handlers can fetch the packet that matched.
 */
package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;

import common.ConditionalEvent;

import java.util.Arrays;
import java.util.logging.Logger;

public class ParameterValueEvent extends ConditionalEvent
{
	private final DHPUUserInterface.PacketQueue<Tm> queue;
	
	private static class ParameterValueCondition implements Condition
	{
		private final DHPUUserInterface.PacketQueue<Tm> queue;
		private final PacketToolIf pt;
		private final String parameter;
		private final String[] values;
		
		public ParameterValueCondition(DHPUUserInterface.PacketQueue<Tm> queue, PacketToolIf pt, String parameter,
			String[] values)
		{
			this.pt = pt;
			this.queue = queue;
			this.parameter = parameter;
			this.values = values;
		}//constructor
		
		
		@Override
		public boolean check()
		{
			boolean result = false;
			
			try
			{
				// Only the newest packet is examined, so the check relates to whichever TM arrived
				// last on this queue.
				final Tm tm = queue.getLast(); 
				final String actualValue = pt.getTmParameter(tm, parameter);
				// The comparison is exact and case-sensitive, and an empty values array leaves the
				// result false; once a value matches, the || short-circuits the rest.
				for(final String value: values)
					result = result || actualValue.equals(value);
			}
			catch(PacketToolIf.PacketToolException ex)
			{
				// The parameter could not be read: the condition is not met.
			}
			
			return result;
		}//check


		@Override
		public String toString()
		{
			// With parameter "Packet Data.SW Mode" and values {"3"}, this gives 'Packet Data.SW
			// Mode' equals one of '[3]'.
			return "'" + parameter + "' equals one of '" + Arrays.toString(values) + "'";
		}
	}//ParameterValueCondition
	

	public ParameterValueEvent(DHPUUserInterface.PacketQueue<Tm> queue, PacketToolIf pt, String parameter, String value, Logger logger)
	{
		// A single value is wrapped in a one-element array so both constructors share one
		// condition.
		super(queue.getEvent(), new ParameterValueCondition(queue, pt, parameter, new String[] { value }), logger);
		this.queue = queue;
	}//constructor
	

	public ParameterValueEvent(DHPUUserInterface.PacketQueue<Tm> queue, PacketToolIf pt, String parameter, String[] values, Logger logger)
	{
		super(queue.getEvent(), new ParameterValueCondition(queue, pt, parameter, values), logger);
		this.queue = queue;
	}//constructor

	
	public DHPUUserInterface.PacketQueue<Tm> getQueue()
	{
		return queue;
	}//getQueue
}//ParameterValueEvent
