/*
 * Decodes the server's login reply, skipping to the payload and reading a one-byte result code and
 * then a four-byte permission mask. ParseResponseCode turns the raw code into an enum value.
 */
package kr.bratato.network;

public class LoginResponse {
	public enum LoginResponseCode {
		LoginResponseCodeFailUnknownReason,
		LoginResponseCodeSucceed,
		LoginResponseCodeFailUnknownEncryption,
		LoginResponseCodeFailUnknownUserName,
		LoginResponseCodeFailPasswordMismatch,
		LoginResponseCodeFailPermissionDenied,
	    MaxLoginResponseCode
	};
	
	public LoginResponseCode responseCode;
	public long permissionMask;
	
	/**
	 * Only codes 1 through 5 map to their own constant, so 1 gives LoginResponseCodeSucceed. Code
	 * 0, negative codes and codes of 6 or more all give LoginResponseCodeFailUnknownReason, so
	 * MaxLoginResponseCode is never returned.
	 */
	public static LoginResponseCode ParseResponseCode(long code) {
		LoginResponseCode[] codes = LoginResponseCode.values();
		if(0 < code  && code < LoginResponseCode.MaxLoginResponseCode.ordinal()) {
			return codes[(int)code];
		} else {
			return LoginResponseCode.LoginResponseCodeFailUnknownReason;
		}
	}
	
	public LoginResponse initWithPacket(Packet packet) {
		packet.seekToPayload();
		responseCode = ParseResponseCode(packet.getUint8());
		permissionMask = packet.getUint32();
		return this;
	}
}
