/*
 * Bit mask of event types built on BitMask32, plus an enum that gives each type its bit and a
 * display name. Types map from exact bit values, from 1-based indexes or to names, and set, reset
 * and test work on the inherited mask.
 */
package kr.bratato.network.playback;

import kr.bratato.base.Assertion;
import kr.bratato.base.BitMask32;

/** 이벤트 마스크 */
public class EventMask extends BitMask32 {
	// 멤버 상수들/////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 1285627839295968717L;
	
	/**
	 * Each named type holds a single bit from 1 to 64; MaskTypeAll is 255 and MaskTypeUnknown is
	 * 0.
	 */
	public enum EventMaskType {
		MaskTypeUnknown(0), MaskTypeSensor(2), MaskTypeMotion(1),
		MaskTypePanic(16), MaskTypeVideoLoss(4), MaskTypeTextIn(8),
		MaskTypeGravitySensor(32), MaskTypeIPCamera(64),
		MaskTypeAll(255);
		
		private final int _mask;
		
		EventMaskType(int mask) {
			_mask = mask;
		}
		
		public int mask() { return _mask; }

		public static EventMaskType parseEventMaskType(int mask) {
			// Matches exact values only, so a combination such as 3, MaskTypeAll (255) and 0 all
			// yield MaskTypeUnknown.
			return (mask == MaskTypeMotion.mask()) ? MaskTypeMotion
					: (mask == MaskTypeSensor.mask()) ? MaskTypeSensor
							: (mask == MaskTypeVideoLoss.mask()) ? MaskTypeVideoLoss
									: (mask == MaskTypeTextIn.mask()) ? MaskTypeTextIn
											: (mask == MaskTypePanic.mask()) ? MaskTypePanic
													: (mask == MaskTypeGravitySensor.mask()) ? MaskTypeGravitySensor
															: (mask == MaskTypeIPCamera.mask()) ? MaskTypeIPCamera
																	: MaskTypeUnknown;
		}
		
		public static String eventTypeName(EventMaskType type) {
			String localizedName;
			
			// MaskTypeAll has no case and falls to the default, which fails the assertion and
			// returns an empty string.
			switch(type) {
				case MaskTypeUnknown:
					localizedName = "Unknown";
					break;			
				case MaskTypeSensor:
					localizedName = "Sensor";
					break;
				case MaskTypeMotion:
					localizedName = "Motion";
					break;
				case MaskTypePanic:
					localizedName = "Emergency";
					break;
				case MaskTypeVideoLoss:
					localizedName = "Video Loss";
					break;
				case MaskTypeTextIn:
					localizedName = "Text In";
					break;
				case MaskTypeGravitySensor:
					localizedName = "G-Sensor";
					break;
				case MaskTypeIPCamera:
					localizedName = "IP Camera";
					break;
				default:
					Assertion.assertFail();
					localizedName = "";
			}
			
			return localizedName;
		}
	}
	
	// public methods////////////////////////////////////////////////////////
	public static EventMaskType parseEventMaskTypeByIndex(int maskIndex) {
		EventMaskType type = null;
		
		// Index i gives the type whose bit is 1 << (i-1); for example, index 5 gives 16,
		// MaskTypePanic.
		switch(maskIndex) {
			case 1:
				type = EventMaskType.MaskTypeMotion;
				break;
			case 2:
				type = EventMaskType.MaskTypeSensor;
				break;
			case 3:
				type = EventMaskType.MaskTypeVideoLoss;
				break;
			case 4:
				type = EventMaskType.MaskTypeTextIn;
				break;
			case 5:
				type = EventMaskType.MaskTypePanic;
				break;
			case 6:
				type = EventMaskType.MaskTypeGravitySensor;
				break;
			case 7:
				type = EventMaskType.MaskTypeIPCamera;
				break;
			default:
				// Indexes outside 1..7 fail the assertion and give MaskTypeUnknown.
				Assertion.assertFail();
				type = EventMaskType.MaskTypeUnknown;
		}
		
		return type;		
	}	
	
	public void setEventMask(EventMaskType mask) {
		// Adds the type's bits; MaskTypeAll sets the low eight bits.
		_mask |= mask.mask();
	}
	
	public void resetEventMask(EventMaskType mask) {
		_mask &= ~mask.mask();
	}

	public boolean isEventMaskSet(EventMaskType mask) {
		// True if any of the type's bits is set, so MaskTypeAll checks whether any event type is
		// selected.
		return (_mask & mask.mask()) != 0;
	}
}
