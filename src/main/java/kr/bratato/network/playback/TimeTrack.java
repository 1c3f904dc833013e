/*
 * Tracks one channel's coverage in two ways: a merged timeline of all its slices, and a separate
 * timeline for each section id. merge feeds both of them, and getSections reports the section ids
 * whose own timeline intersects a range.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import kr.bratato.base.Interval;

public class TimeTrack
{
	public TimeTrack()
	{
	}

	protected void getSections(Interval range, HashSet<Long> sectionSet)
	{
		// Adds to the caller's set, so ids already there from other tracks are not repeated.
		for(long sectionID : _timelines.keySet())
		{
			Timeline timeline = timeline(sectionID);
			if(timeline != null)
			{
				if(timeline.intersect(range))
				{
					sectionSet.add(sectionID);
				}
			}
		}
	}

	protected void merge(Interval interval, long sectionID, int scale)
	{
		// The merged timeline receives every interval, so its slices cover the union of all the
		// section timelines, with gaps up to scale closed.
		_mergedTimeline.merge(interval, scale);
		Timeline timeline = timeline(sectionID);
		if (timeline == null)
		{
			timeline = new Timeline();
			_timelines.put(sectionID, timeline);
		}
		timeline.merge(interval, scale);
	}

	public Timeline mergedTimeline()
	{
		return _mergedTimeline;

	}
	public HashMap<Long, Timeline> timelines()
	{
		return _timelines;
	}
	public Timeline timeline(long sectionID)
	{
		return _timelines.get(sectionID);
	}
	public ArrayList<Long> sections(Interval range)
	{
		HashSet<Long> sectionSet = new HashSet<Long>();
		getSections(range, sectionSet);
		
		ArrayList<Long> sections = new ArrayList<Long>();
		for(long section : sectionSet)
		{
			sections.add(section);
		}
		
		// Gives the same sorted, unique result as TimeTable.sections, but for this track alone.
		Collections.sort(sections);
		
		return sections;
	}

    @Override
    public String toString()
    {
    	return "merged : " + _mergedTimeline + "\n" + _timelines;
    }

    // private
	private Timeline _mergedTimeline = new Timeline();
	private HashMap<Long, Timeline> _timelines = new HashMap<Long, Timeline>();
}
