/*
 * Parses one received media frame from a packet. readFrom reads a fixed header of type, sync,
 * channel, size, time and size-in-pixels fields, then keeps the rest of the payload as _data: the
 * media bytes, followed by an option area of _optionSize bytes. The codec option is decoded once
 * into _codec. _codec then sets the video header size that mediaSize, dataOffset and
 * realMediaDataSize subtract. The pool keeps the packet retained while the frame holds it, so call
 * release once the data is no longer needed.
 */
package kr.bratato.media;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import kr.bratato.base.BitMask32;
import kr.bratato.base.DateTime;
import kr.bratato.base.ISerializable;
import kr.bratato.network.Packet;
import kr.bratato.network.PacketPool;

public class MediaFrame implements ISerializable 	
{
	private static final long serialVersionUID = -3894224795285658251L;

	private int _type;
	private int	_syncIndex;
	private long _syncKeyID;
	private BitMask32 _channelMask;
	private long _mediaDataSize;
	private BigInteger _mediaID;
	private DateTime _dateTime;	
	private int _width;
	private int _height;
	private long _timeStampScale;
	private BigInteger _timeStamp;
	private long _optionSize;	
	private long _realMediaDataSize;
	
	BitMask32 _relatedChannelMask;
	
	public static final int MediaFrameTypeVideo = 0;
	public static final int MediaFrameTypeAudio = 1;
	
	public static final int HEADER_SIZE = 64;
	
	private CodecInfo _codec;
	
	public CodecInfo codecInfo() {
		return _codec;
	}

	private ByteBuffer _data;
	
	private Packet _packet;
	
	private MediaFrameOption getMediaFrameOption(MediaFrameOption.Type optionType) {
		MediaFrameOptionList optionList = new MediaFrameOptionList();
		ByteBuffer option = _data.duplicate();
		// Options start right after the media bytes, at offset _mediaDataSize inside _data. The
		// check requires at least the four-byte option-list header after them and returns null
		// otherwise. Working on a duplicate leaves _data's own position untouched.
		if (_mediaDataSize < 0 || _mediaDataSize > option.limit() - 4) {
			return null;
		}
		((Buffer) option).position((int) _mediaDataSize);
		optionList.initToRead(option.slice(), (int) _optionSize);
		return optionList.findOption(optionType);
	}
	
	private CodecInfo getCodecInfo() {
		if (_optionSize == 0) {
			return null;
		}
		
		MediaFrameOption codecOption = getMediaFrameOption(MediaFrameOption.Type.TypeCodecInfo);
		CodecInfo codec = null;
		// Five 32-bit fields need 20 bytes. A shorter or absent codec option leaves _codec null,
		// so mediaHeaderSize reports 0.
		if (codecOption != null && codecOption.length >= 20) {
			codec = new CodecInfo();
			codec.company = codecOption.data.getInt();
			codec.product = codecOption.data.getInt();
			codec.codec = codecOption.data.getInt();
			codec.profile = codecOption.data.getInt();
			codec.level = codecOption.data.getInt();
		}
		return codec;
	}	
	
	private DateTime mediaDateTime(Packet packet) {
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;		
		
		// Eight bytes on the wire: a 16-bit year, five single-byte fields, then one trailing byte
		// that is read only to move past it.
		year = packet.getUint16();
		month = packet.getUint8();
		day = packet.getUint8();
		hour = packet.getUint8();
		minute = packet.getUint8();
		second = packet.getUint8();
		packet.getUint8();
		
		return new DateTime(year, month, day, hour, minute, second);
	}
	
	private void setRealMediaDataSize() {
		// Only HR320 frames take the size from bytes 5 and 6 of the media data, as a 16-bit value
		// times 4. For example, bytes 0x01 and 0x06 have low bits 2, so 260 plus 4 gives 264,
		// which is 1056 bytes before the video header is subtracted. Bytes 0x01 and 0x04 give 260,
		// which is 1040 bytes.
		if (_codec != null && _codec.product == CodecInfo.ProductHR320 && _data.limit() > 6)
        {
			if ((_data.get(6) & 0x3) != 0)           //if size is not a multiple of 4
               _realMediaDataSize = ((((_data.get(5) & 0xFF) << 8 | (_data.get(6) & 0xFC)) + 4)  * 4 - mediaHeaderSize());
            else
               _realMediaDataSize = (((_data.get(5) & 0xFF) << 8 | (_data.get(6) & 0xFF)) * 4 - mediaHeaderSize());
        } 
		else 
		{ 
			_realMediaDataSize = mediaSize(); 
		}
	}
	
	public MediaFrame(Packet packet) {
		readFrom(packet);
	}
	
	public int type() {
		return _type;
	}
	
	public int syncIndex() {
		return _syncIndex;
	}
	
	public long syncKeyID() {
		return _syncKeyID;
	}
	
	public BitMask32 channelMask() {
		return _channelMask;
	}
	
	public int channel() {
		return _channelMask.first();
	}
	
	public BigInteger mediaID() {
		return _mediaID;
	}
	
	public DateTime dateTime() {
		return _dateTime;
	}
	
	public int width() {
		return _width;
	}
	
	public int height() {
		return _height;
	}
	
	public long timeStampScale() {
		return _timeStampScale;
	}
	
	public BigInteger timeStamp() {
		return _timeStamp;
	}
	
	public BitMask32 relatedChannelMask() {
		return _relatedChannelMask;
	}
	
	public long optionSize() {
		return _optionSize;
	}
	
	public boolean isKey() {
		return _syncIndex == 0;
	}
	
	public long mediaSize() {
		return _mediaDataSize-mediaHeaderSize();
	}
	
	public ByteBuffer dataAsByteBuffer() {
		return _data;
	}
	
	public byte[] data() {
		return _data.array();
	}
	
	public int dataOffset() {
		return _data.arrayOffset()+mediaHeaderSize();
	}
	
	public long realMediaDataSize() {
		return _realMediaDataSize;
	}
	
	public int firstChannel() {
		return _channelMask.first();
	}
	
	/**
	 * Audio frames and frames without codec info have no header. Asking the codec first resets
	 * _data's position to 0, so any position a caller set on dataAsByteBuffer is lost.
	 */
	public int mediaHeaderSize() {
		if (_codec == null || type() == MediaFrameTypeAudio) { return 0; }
		((Buffer) _data).position(0);
		return _codec.getVideoHeaderSize(_data);
	}
	
	public String cameraTitle() {
		MediaFrameOption cameraTitle = getMediaFrameOption(MediaFrameOption.Type.TypeCameraTitle);
		if (cameraTitle == null) {
			return null;
		}
		
		byte buf[] = new byte[cameraTitle.length];
		cameraTitle.data.get(buf, 0, cameraTitle.length);
		
		return new String(buf);
	}
	
	public void release() {
		if (_packet != null) {
			PacketPool.release(_packet);
			_packet = null;
		}
	}
	
	@Override
	public String toString() {
		return String.format("(%s, %s, mask %s, syncKey %d, index %d, mediaID %s)",
				(_type == MediaFrameTypeVideo ? "Video" : "Audio"),
				_dateTime.toString(),
				_channelMask.toString(),
				_syncKeyID,
				_syncIndex,
				_mediaID.toString());
	}

	@Override
	public void readFrom(Packet packet) {
		// Fields are read in wire order, and 8 bytes are skipped at the end of the header;
		// reordering any read shifts every later field.
		_type = packet.getUint16();
		_syncIndex = packet.getUint16();
		_syncKeyID = packet.getUint32();
		_channelMask = new BitMask32(packet);
		_mediaDataSize = packet.getUint32();
		_mediaID = packet.getInt64();
		_dateTime = mediaDateTime(packet);
		_width = packet.getUint16();
		_height = packet.getUint16();
		_timeStampScale = packet.getUint32(); 
		_timeStamp = packet.getInt64(); 
		_relatedChannelMask = new BitMask32(packet);
		_optionSize = packet.getUint32(); 
		packet.skip(8);
		_data = packet.payload().slice();
		// _data must be set before the codec lookup reads its option area. _codec must be set
		// before setRealMediaDataSize, which uses the header size it yields.
		_codec = getCodecInfo();
		setRealMediaDataSize();
		// _data is a slice sharing the packet's storage, so the packet stays retained in the pool
		// until release.
		_packet = packet;
		PacketPool.retain(_packet);
	}

	@Override
	public void writeTo(Packet packet) {		 
	}	
	
	public int getCodec() {
		if (_optionSize!=0) {
			MediaFrameOption codecOption = getMediaFrameOption(MediaFrameOption.Type.TypeCodecInfo);
			// Only the third integer is returned, so 12 bytes are enough here; an absent or short
			// option gives 0.
			if(codecOption != null && codecOption.length >= 12){
				codecOption.data.getInt(); // company
				codecOption.data.getInt(); // product
				return codecOption.data.getInt();
			}
		}
		return 0;
	}	
}
