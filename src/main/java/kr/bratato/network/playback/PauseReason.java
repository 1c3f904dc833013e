/*
 * Gives each reason a playback session pauses a fixed integer code and maps received codes back to
 * a reason.
 */
package kr.bratato.network.playback;

public enum PauseReason {
	Unknown(0),
	UserRequest(1),
	NotFound(2),
	EndOfData(3),
	Step(4),
	Overwritten(5),
	ReadFail(6),
	NearJump(7),
	CancelAvi(8),
	NextRequest(9),
	EndOfRequest(10),;
	
	/* EndOfData is reported as EndOfRequest; unmatched values give Unknown */
	public static PauseReason parsePauseReason(int value) {
		// For example, 6 gives ReadFail, while 0, 11 or a negative value gives Unknown, since
		// Unknown's own code is never compared.
		return value == PauseReason.UserRequest.value() ? PauseReason.UserRequest :
				value == PauseReason.NotFound.value() ? PauseReason.NotFound :
					value == PauseReason.EndOfData.value() || value == PauseReason.EndOfRequest.value() ? PauseReason.EndOfRequest :
					value == PauseReason.Step.value() ? PauseReason.Step :
						value == PauseReason.Overwritten.value() ? PauseReason.Overwritten :
						value == PauseReason.ReadFail.value() ? PauseReason.ReadFail :
						value == PauseReason.NearJump.value() ? PauseReason.NearJump :
							value == PauseReason.CancelAvi.value() ? PauseReason.CancelAvi : 
							value == PauseReason.NextRequest.value() ? PauseReason.NextRequest : PauseReason.Unknown;
	}
	
	private final int _value;
	
	private PauseReason(int value) {
		_value = value;
	}
	
	public int value() {
		return _value;
	}
}
