/*
 * Wire codes for setup messages: incoming packets are dispatched by matching value(), and outgoing
 * mouse input uses Input.
 */
package kr.bratato.network.setup;

/**
 * 
 * SetUpMessageType
 * setup client 관련 타입
 *
 */
public enum SetupMessageType {
	SetupBusy(771),
	OSDImage(773),
	Input(774),
	OSDSize(775);
	
	private final int _value;
	
	SetupMessageType(int value) {
		_value = value;
	}
	
	public final int value() { return _value; }
}
