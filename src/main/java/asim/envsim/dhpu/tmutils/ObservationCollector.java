package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;

import common.EitherEvent;
import common.Event;
import common.EventHandlerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Keeps one CollectObservation per observation started, in start order. A new one is created each
 * time a science TM arrives whose TM Type is one of the initial types.
 */
public class ObservationCollector extends ArrayList<CollectObservation>
{
	private final EitherEvent initialScienceTmEvent;
	private final StartCollection starter;
	private CollectObservation collector;
	private final DHPUUserInterface dhpu;
	private final PacketToolIf pt;
	private final String filePrefix;
	
	public final Logger logger;
	public final Event completedEvent;
	
	/**
	 * Handler to create a new collector.
	 */
	private class StartCollection implements EventHandlerInterface
	{
		@Override
		public void callback(Event source) throws Exception
		{
			// Both parameters come from the last science TM, which is the packet that raised the
			// start event.
			final String observationId = pt.getTmParameter(dhpu.getScienceTm().getLast(),
				"Packet Data.Observation ID");
			final String tmType = pt.getTmParameter(dhpu.getScienceTm().getLast(),
				"Private Header.Packet Identification.TM Type");
			
			// With a prefix, the file is the prefix plus the observation ID. For example, "obs_"
			// and "12" give "obs_12".
			if(filePrefix == null)
				collector = new CollectObservation(dhpu, pt, observationId, tmType, logger);
			else
				collector = new CollectObservation(dhpu, pt, new File(filePrefix + observationId), observationId,
					tmType, logger);
			
			// Completion and failure both end the collection through the same handler, so
			// completedEvent is raised in either case.
			final CompleteCollection completer = new CompleteCollection(collector);
			collector.addHandler(completer);
			collector.failedEvent.addHandler(completer);
			
			// The collector is added to this list before the packet is queued, so it is counted
			// from the moment it starts.
			add(collector);
			
			// Add the initial science TM to the collector queue.
			collector.getObservationTm().add(dhpu.getScienceTm().getLast());
		}
	}//StartCollection
	
	
	/**
	 * Handler to complete one collection, which may no longer be the current one.
	 */
	private class CompleteCollection implements EventHandlerInterface
	{
		private final CollectObservation collection;
		
		CompleteCollection(CollectObservation collection)
		{
			this.collection = collection;
		}
		
		@Override
		public void callback(Event source) throws Exception
		{
			// The handler is detached from both events of its own collection. This stops a later
			// event from that collection from reaching this handler again.
			completedEvent.raise();
			collection.removeHandler(this);
			collection.failedEvent.removeHandler(this);
			if(collector == collection)
				collector = null;
		}
	}//CompleteCollection
	
	
	/**
	 * Creates a new collector.
	 * @param dhpu
	 * @param pt
	 * @param initialScienceTmTypes Initial science TM types to begin collection
	 * @param filePrefix File name prefix for any new files, or null to store everything in memory.
	 * @param parentLogger 
	 */
	public ObservationCollector(DHPUUserInterface dhpu, PacketToolIf pt, String[] initialScienceTmTypes,
		String filePrefix, Logger parentLogger)
	{
		// For a parent named "X", this logger is "X.Observation Collector".
		this.logger = Logger.getLogger(parentLogger.getName() + ".Observation Collector");
		this.dhpu = dhpu;
		this.pt = pt;
		this.filePrefix = filePrefix;
		
		this.completedEvent = new Event("Completed", logger);
		
		final ArrayList<Event> events = new ArrayList<Event>();
		for(final String tmType: initialScienceTmTypes)
		{
			final Event event = new ParameterValueEvent(dhpu.getScienceTm(), pt,
				"Private Header.Packet Identification.TM Type", tmType, logger);
			events.add(event);
		}
		
		// Each type gets its own event, and the either-event fires when any one of them matches.
		// An empty type array gives an either-event with no sources.
		this.initialScienceTmEvent = new EitherEvent(events.toArray(new Event[]{}), parentLogger);
		this.starter = new StartCollection();
		this.initialScienceTmEvent.addHandler(starter);
	}//constructor

	
	/**
	 * Creates a new collector which just stores data in memory.
	 * @param dhpu
	 * @param pt
	 * @param initialScienceTmTypes Initial science TM types to begin collection
	 * @param parentLogger 
	 */
	public ObservationCollector(DHPUUserInterface dhpu, PacketToolIf pt, String[] initialScienceTmTypes,
		Logger parentLogger)
	{
		this(dhpu, pt, initialScienceTmTypes, null, parentLogger);
	}//constructor
	
	
	public int completedObservationsCount()
	{
		int result = this.size();
		
		// Only the last entry is checked, because an entry still in progress is not counted.
		if(result > 0)
		{
			// If the last collector has not already been completed, then don't count it.
			if(!(this.get(result-1).isComplete()))
				result--;
		}
		
		return result;
	}//completedObservationsCount
}//ObservationCollector
