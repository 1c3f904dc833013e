/*
 * Builds a time track per channel from a time slice list: each slice is merged into the track of
 * every channel set in its mask, and gaps of up to scale seconds are closed. Queries collect the
 * section ids whose timelines intersect a range, for one channel or for all, and return them
 * sorted with no duplicates. getCalendar gathers the dates at the ends of each channel's merged
 * coverage.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kr.bratato.base.Date;
import kr.bratato.base.Interval;

public class TimeTable
{
	public TimeTable(TimeSliceList timeSliceList, int scale)
	{
		// Kept only for scale(); building uses the argument directly.
		_scale = scale;
		makeTimeTracks(timeSliceList, scale);
	}

	// private
	private void makeTimeTracks(TimeSliceList timeSliceList, int scale)
	{
		for(TimeSlice slice : timeSliceList.timeSlices())
		{
			// Channel indices run from 0 up to the mask size, and tracks are created on first use,
			// so only channels set in some slice get a key.
			for(int channelIndex = 0; channelIndex < slice.channelMask().size(); channelIndex++)
			{
				if(slice.channelMask().isSet(channelIndex))
				{
					TimeTrack timeTrack = timeTrack(channelIndex);
					if(timeTrack == null)
					{
						timeTrack = new TimeTrack();
						_timeTracks.put(channelIndex, timeTrack);
					}
					timeTrack.merge(slice.interval(), slice.sectionID(), scale);
				}
			}
		}
	}

	/**
	 * Copies the set into a list and sorts it ascending, so callers get unique ids in numeric
	 * order.
	 */
	private ArrayList<Long> arrayFromSet(Set<Long> sectionSet)
	{
		ArrayList<Long> sections = new ArrayList<Long>();
		for (final long section : sectionSet)
		{
			sections.add(section);
		}

		Collections.sort(sections);

		return sections;
	}

	/**
	 * Adds to the caller's set; a channel with no track adds nothing.
	 */
	protected void getSections(int channelIndex, Interval range, HashSet<Long> sectionSet)
	{
		TimeTrack timeTrack = timeTrack(channelIndex);
		if(timeTrack != null)
		{
			timeTrack.getSections(range, sectionSet);
		}
	}
	
	// properties
	public HashMap<Integer, TimeTrack> timeTracks()
	{
		return _timeTracks;
	}

	public int scale()
	{
		return _scale;
	}

	public TimeTrack timeTrack(int channelIndex)
	{		
		return _timeTracks.get(channelIndex);
	}
	
	public ArrayList<Long> sections(int channelIndex, Interval range)
	{
		HashSet<Long> sectionSet = new HashSet<Long>();
		getSections(channelIndex, range, sectionSet);
		
		return arrayFromSet(sectionSet);
	}

	public ArrayList<Long> sections(Interval range)
	{
		HashSet<Long> sectionSet = new HashSet<Long>();
		// One set is shared across all tracks, so an id found on several channels appears only
		// once.
		for(TimeTrack timeTrack : _timeTracks.values())
		{
			timeTrack.getSections(range, sectionSet);
		}
		
		return arrayFromSet(sectionSet);
	}

	public Set<Date> getCalendar()
	{
		Set<Date> dateSet = new HashSet<Date>();
		for(int channelIndex : _timeTracks.keySet())
		{
			TimeTrack timeTrack = timeTrack(channelIndex);
			// Only the two ends of each slice are added, so a slice spanning several days gives
			// its first and last dates but not the days between them.
			for(Interval interval : timeTrack.mergedTimeline().slices())
			{
				dateSet.add(interval.from().date());
				dateSet.add(interval.to().date());
			}
		}		

		return dateSet;
	}
	
    @Override
    public String toString()
    {
		return _timeTracks.toString();
    }

	private HashMap<Integer, TimeTrack> _timeTracks = new HashMap<Integer, TimeTrack>();
	private int _scale;
}
