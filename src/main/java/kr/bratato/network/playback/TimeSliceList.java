/*
 * Reads a count-prefixed run of TimeSlice records from a packet and exposes them as a list in the
 * order they were read.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;

import kr.bratato.base.Date;
import kr.bratato.base.ISerializable;
import kr.bratato.network.Packet;

public class TimeSliceList implements ISerializable
{
    public TimeSliceList(Packet packet)
    {
        readFrom(packet);
    }

    public ArrayList<TimeSlice> timeSlices()
    {
    	return _timeSlices;
    }

    public Date getDate()
    {
    	// Returns the start date of the last slice read, which is not necessarily the latest one,
    	// or null when the list is empty.
    	return _timeSlices.isEmpty() ? null : _timeSlices.get(_timeSlices.size() - 1).interval().from().date();
    }

    @Override
    public String toString()
    {
        return _timeSlices.toString();
    }

    // ISerializable
    public void readFrom(Packet packet)
    {
        // The count is signed, so zero or a negative value gives no slices; each TimeSlice reads
        // its own fields, so the records are read back to back.
        int size = packet.getInt32();

        for (int i = 0; i < size; i++)
        {
            _timeSlices.add(new TimeSlice(packet));
        }
    }

    public void writeTo(Packet packet)
    {
    }

    private ArrayList<TimeSlice> _timeSlices = new ArrayList<TimeSlice>();

	private static final long serialVersionUID = -7680645006980649248L;
}
