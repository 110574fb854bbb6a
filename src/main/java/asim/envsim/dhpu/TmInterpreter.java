package asim.envsim.dhpu;

import java.util.logging.Logger;

/**
 * Decides how raw telemetry bytes are named and typed. Tm holds one shared static instance for all
 * packets.
 */
public abstract class TmInterpreter {
	
	/**
	 * Not assigned here; it stays null unless a caller sets it.
	 */
	public Logger logger;
	
	/**
	 * 
	 * @param data
	 * @return the name of the received telemetry
	 */
	public abstract String receive(byte[] data);

	public abstract boolean isMonitoredHkTm( Tm tm);
	/**
	 * returns the Tm type
	 * @param tm
	 * @return
	 */
	public abstract String getTmType(Tm tm);
	/**
	 * bypass packet tool
	 * @param b
	 */
	public abstract void setBypassPt(boolean b);
	/**
	 * test for bypassing packet tool
	 * @return  true if bypassing packet tool is on
	 */
	public abstract boolean isBypassPt();
	/**
	 * 
	 * @param tm
	 * @return true if the telemetry is successful but not successfully interpreted by packet tool.
	 */
	public abstract boolean isNotPtInterpreted(Tm tm);

}
