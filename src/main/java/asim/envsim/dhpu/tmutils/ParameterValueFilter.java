package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.Tm;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Logger;

/**
 * A queue that receives only those packets of the event's queue for which the event fired.
 */
public class ParameterValueFilter extends DHPUUserInterface.PacketQueue<Tm>
{
	private final ParameterValueEvent event;
	private final Handler handler;
	
	private class Handler implements EventHandlerInterface
	{
		@Override
		public void callback(Event source) throws Exception
		{
			// The matching packet is the last one in the source queue when the event fires.
			add(event.getQueue().getLast());
		}
	}//class Handler

	
	public ParameterValueFilter(ParameterValueEvent event, Logger parentLogger)
	{
		super(event.toString() + " Queue", parentLogger);
		this.event = event;
		
		handler = new Handler();
		event.addHandler(handler);
	}//constructor
	
	
	/**
	 * Detaches the handler, and the event from its queue. The owner calls this once it is done
	 * with the filter: as long as they are attached, the queue's event keeps the filter reachable,
	 * so finalize never runs.
	 */
	public void delete() throws Exception
	{
		event.removeHandler(handler);
		event.delete();
	}//delete
	
	
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
		
		// Detaches the handler so the event stops adding packets to this queue.
		if(handler != null)
			event.removeHandler(handler);
	}//finalize
}//ParameterValueFilter
