/*
 * Message codes for the playback protocol; each known type is a fixed base of 0x0200 plus an
 * offset, and value() gives the number used to build and match packet headers.
 */
package kr.bratato.network.playback;

public enum PlaybackMessageType
{
    Unknown(-1),

    RecordingCalendar(0x0200 + 1),
    RecordingTimeSliceList(0x0200 + 2),
    EventList(0x0200 + 3),
    RecordingSectionList(0x0200 + 4),
    MediaFrame(0x0200 + 5),
    Play(0x0200 + 6),
    Pause(0x0200 + 7),

    EventCalendar(0x0200 + 9),
    EventListContinue(0x0200 + 10),
    JumpToPosition(0x0200 + 11),
    JumpToNearPosition(0x0200 + 12),
    PlaybackInterval(13 + 0x0200);

    private final int _value;

    private PlaybackMessageType(int value)
    {
        _value = value;
    }

    public int value()
    {
        return _value;
    }
}
