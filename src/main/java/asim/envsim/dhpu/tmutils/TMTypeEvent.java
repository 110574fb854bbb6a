package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;

import common.ConditionalEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An event for a non-science TM with the given type.
 */
public class TMTypeEvent extends ConditionalEvent
{
	/**
	 * A condition for the TM type / TM Class.
	 */
	static class TMTypeCondition implements Condition
	{
		final PacketToolIf pt;
		final DHPUUserInterface dhpu;
		private final String expectedTmType;
		private final String expectedTmClass;

		public TMTypeCondition(DHPUUserInterface dhpu, PacketToolIf pt, String tmType, String tmClass)
		{
			this.pt = pt;
			this.dhpu = dhpu;
			this.expectedTmType = tmType;
			this.expectedTmClass = tmClass;
		}//constructor


		@Override
		public boolean check()
		{
			boolean result = false;
			try
			{
				final Tm tm = dhpu.getNonscienceTm().getLast();
				String tmType = pt.getTmParameter(tm, "Private Header.Packet Identification.TM Type");
				result = tmType.equals(expectedTmType);
				// The class is read and compared only when an expected class was given; null
				// matches any class.
				if(result && expectedTmClass != null)
				{
					final String tmClass = pt.getTmParameter(tm,
						"Private Header.Packet Identification.Class.TM Class");
					result = tmClass.equals(expectedTmClass);
				}
			}
			catch(PacketToolIf.PacketToolException ex)
			{
				// A parameter that cannot be read is logged and treated as no match.
				Logger.getLogger(TMTypeEvent.class.getName()).log(Level.SEVERE, null, ex);
			}
			
			return result;
		}//check

		
		@Override
		public String toString()
		{
			// The class clause appears only when an expected class is set.
			String result = "TM Type is " + expectedTmType;
			if(expectedTmClass != null)
				result += " and TM Class is " + expectedTmClass;
			return result;
		}
	}//TMTypeCondition


	/**
	 * Sets up an event for an arbitrary TM type and TM class (optional).
	 * @param dhpu
	 * @param pt
	 * @param tmType
	 * @param tmClass
	 * @param logger 
	 */
	public TMTypeEvent(DHPUUserInterface dhpu, PacketToolIf pt, String tmType, String tmClass, Logger logger)
	{
		super(dhpu.getNonscienceTm().getEvent(), new TMTypeCondition(dhpu, pt, tmType, tmClass), logger);
	}//constructor

}//TMTypeEvent
