package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.PacketToolUtils;
import asim.envsim.dhpu.Tc;
import asim.envsim.dhpu.Tm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An event for TC verification.
 */
public class TcVerificationEvent extends TMTypeEvent
{
	/** The latest verification TM that matched a condition. */
	public static Tm latestTm = null;
	
	/**
	 * A condition for TC verification -- adds TC header and result checking.
	 */
	class TcVerificationCondition extends TMTypeCondition
	{
		public TcVerificationCondition(DHPUUserInterface dhpu, PacketToolIf pt, String tcHeader, String result, Logger logger)
		{
			// TM Type 16 with TM Class 4 is the verification packet filter. The same pair is used
			// in VerificationLogger.
			super(dhpu, pt, "16", "4");
		}//constructor

		
		@Override
		public boolean check()
		{
			boolean result = super.check();
			
			if(result)
			{
				try
				{
					final Tm tm = dhpu.getNonscienceTm().getLast();
					final String tcHeader = PacketToolUtils.getTcHeader(pt, tm);
					// Compares against the outer event's fields, which must be set before this
					// condition is installed.
					result = result && tcHeader.equals(expectedTcHeader);
					
					// The result is read even when any result is accepted, so a packet without a
					// readable result still fails the check.
					String resultCode = pt.getTmParameter(tm, "Packet Data.Result");
					if(result && expectedResult != null)
					{
						result = result && resultCode.equals(expectedResult);
					}
					
					if(result)
					{
						// The placeholders are ordered as received header {0}, received result
						// {1}, expected header {2} and expected result {3}.
						logger.log(Level.FINE, "Received verification for {0} ({2}); result {1} ({3})",
							new String[]{tcHeader, resultCode, expectedTcHeader, expectedResult});
						latestTm = tm;
					}
				}
				catch(PacketToolIf.PacketToolException ex)
				{
					logger.log(Level.SEVERE, null, ex);
					result = false;
				}
			}
			
			return result;
		}//check
	}//TcVerificationCondition

	
	private final String expectedResult;
	private final String expectedTcHeader;

	
	/**
	 * Sets up an event for verification of a TC with a given expected header and verification result.
	 * @param dhpu
	 * @param pt
	 * @param tcHeader
	 * @param result Expected result, or null to accept any result
	 * @param logger 
	 */
	public TcVerificationEvent(DHPUUserInterface dhpu, PacketToolIf pt, String tcHeader, String result, Logger logger)
	{
		// The superclass first installs a plain type/class condition. It is replaced below once
		// the fields it needs are assigned.
		super(dhpu, pt, "16", "4", logger);
		expectedResult = result;
		expectedTcHeader = tcHeader;
		setCondition(new TcVerificationCondition(dhpu, pt, tcHeader, result, logger));
	}//constructor

	
	/**
	 * Sets up an event for verification of a given TC, with any verification result.
	 * @param dhpu
	 * @param packetToolIf
	 * @param tc
	 * @param logger
	 * @throws asim.envsim.dhpu.PacketToolIf.PacketToolException
	 */
	public TcVerificationEvent(DHPUUserInterface dhpu, PacketToolIf packetToolIf, Tc tc, Logger logger)
		throws PacketToolIf.PacketToolException
	{
		// No expected result is given, so any verification result matches.
		this(dhpu, packetToolIf, tc.getPacketIdentification(), null, logger);
	}//constructor


	/**
	 * Sets up an event for verification of a given TC with a given expected verification result.
	 * @param dhpu
	 * @param packetToolIf
	 * @param tc
	 * @param result
	 * @param logger
	 * @throws asim.envsim.dhpu.PacketToolIf.PacketToolException
	 */
	public TcVerificationEvent(DHPUUserInterface dhpu, PacketToolIf packetToolIf, Tc tc,
		String result, Logger logger) throws PacketToolIf.PacketToolException
	{
		this(dhpu, packetToolIf, tc.getPacketIdentification(), result, logger);
	}//constructor


	@Override
	public String toString()
	{
		String result = "Verification for TC " + expectedTcHeader;
		if(expectedResult != null)
			result += " and result is " + expectedResult;
		return result;
	}
}//TcVerificationEvent
