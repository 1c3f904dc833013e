/*
 * Keeps intervals in start order with no overlaps. merge folds a new interval together with every
 * slice within scale seconds of it, and records each real overlap between the new interval and an
 * existing slice in a separate duplicated list.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;

import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;

public class Timeline
{
    public Timeline()
    {
    }

    // private
    private boolean isLongAfter(Interval a, Interval b, int scale)
    {
        // True when b ends more than scale seconds before a starts, so b lies wholly to the left
        // with a gap too wide to bridge.
        return b.to().addSeconds(scale).compareTo(a.from()) < 0;
    }

    private boolean intersects(Interval a, Interval b, int scale)
    {
        // Checked only after isLongAfter has failed, so checking b's start against a's end plus
        // scale is enough to tell that they touch or overlap.
        return b.from().compareTo(a.to().addSeconds(scale)) <= 0;
    }

    private boolean isLongBefore(Interval a, Interval b, int scale)
    {
        // True when a ends more than scale seconds before b starts.
        return a.to().addSeconds(scale).compareTo(b.from()) < 0;
    }

    protected void merge(Interval interval, int scale)
    {
        // The first interval is stored as given and records no duplicate.
        if (_slices.size() == 0)
        {
            _slices.add(interval);
            return;
        }

        Interval current = new Interval(interval);
        int i = 0;
        while (i < _slices.size())
        {
            // current grows with each slice it absorbs, so one new interval can swallow several
            // existing slices in turn.
            Interval iter = _slices.get(i);
            if (isLongAfter(current, iter, scale))
            {
                i++;
                continue;
            }
            if (intersects(current, iter, scale))
            {
                // Example with scale 10s: existing slice [00:00–00:30] and new interval
                // [00:35–01:00]; 00:30+10s is not before 00:35, so they merge into [00:00–01:00].
                DateTime from, ef;
                if(current.from().compareTo(iter.from()) < 0)
                {
                    from = current.from();
                    ef = iter.from();
                }
                else
                {
                    from = iter.from();
                    ef = current.from();
                }

                DateTime to, et;

                if(current.to().compareTo(iter.to()) < 0)
                {
                    to = iter.to();
                    et = current.to();
                }
                else
                {
                    to = current.to();
                    et = iter.to();
                }

                current = new Interval(from, to);
                // the merged slice is removed, so the next one now sits at the same index
                _slices.remove(i);
                // ef is the later start and et the earlier end. Only a real overlap is recorded:
                // [0s,30s] with [20s,50s] records [20s,30s], while a gap bridged by scale records
                // nothing.
                if (ef.compareTo(et) == -1)
                {
                    _duplicatedSlices.add(new Interval(ef, et));
                }

                continue;
            }
            // Slices are in start order, so once a slice lies wholly after current, current
            // belongs just before it.
            if (isLongBefore(current, iter, scale))
            {
                _slices.add(i, current);
                break;
            }
            i++;
        }
        // The loop ends without inserting only when current lies past every slice, and then it is
        // appended.
        if(_slices.size() == i)
            _slices.add(current);
    }

    public ArrayList<Interval> slices()
    {
        return _slices;
    }

    public ArrayList<Interval> duplicatedSlices()
    {
    	return _duplicatedSlices;
    }

    /**
     * Uses plain Interval.intersect, so scale plays no part in queries; it only shaped the slices
     * during merge.
     */
    public boolean intersect(Interval interval)
    {
        for(Interval each : _slices)
        {
            if(interval.intersect(each))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString()
    {
    	return _slices.toString();
    }

    private ArrayList<Interval> _slices = new ArrayList<Interval>();
    private ArrayList<Interval> _duplicatedSlices = new ArrayList<Interval>();
}
