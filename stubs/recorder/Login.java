package recorder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The handshake and login of one connection (RECORDER-PROTOCOL.md 1.4): answers the client's Sync
 * with the recorder's own, reads the LoginRequest, checks its user name and MD5 digest and answers
 * LoginResponse. Nothing else is sent in between.
 */
final class Login {

	static final int SYNC = 1;
	static final int LOGIN_REQUEST = 2;
	static final int LOGIN_RESPONSE = 3;

	static final int OK = 1;
	static final int UNKNOWN_USER = 3;
	static final int WRONG_PASSWORD = 4;

	private static final SecureRandom RANDOM = new SecureRandom();

	private Login() {
	}

	/** Runs the handshake and login; true when the client is logged in. */
	static boolean run(Session session) throws IOException {
		Packet sync = session.receive();
		if (sync.type != SYNC) {
			session.log("protocol error " + sync + " before sync " + session.role.label);
			return false;
		}
		byte[] key = new byte[4];
		RANDOM.nextBytes(key);
		session.send(SYNC, sync(session, key));

		Packet request = session.receive();
		if (request.type != LOGIN_REQUEST) {
			session.log("protocol error " + request + " before login " + session.role.label);
			return false;
		}
		String user = request.string();
		byte[] digest = request.bytes(request.u8());
		Recorder recorder = session.recorder;
		int code = !user.equals(recorder.user) ? UNKNOWN_USER
				: !Arrays.equals(digest, digest(recorder.password, key)) ? WRONG_PASSWORD : OK;
		String result = code == OK ? "ok" : code == UNKNOWN_USER ? "unknown-user" : "wrong-password";
		session.log("login " + result + " " + user + " " + session.role.label);
		session.send(LOGIN_RESPONSE, new Payload().u8(code).i32(code == OK ? 0xFFFFFFFF : 0));
		return code == OK;
	}

	/**
	 * The recorder's Sync: "ISNP", version 1, backward compatible, endian 1/1, then the options
	 * ProfileList (this port's role), EncryptionKey, SystemInfo and PushNotify. The client reads
	 * each of these at a fixed layout, so each length is the exact size of its value.
	 */
	private static Payload sync(Session session, byte[] key) {
		int cameras = session.recorder.cameras;
		Payload profiles = new Payload().u8(1).u8(session.role.profile).u8(1).u8(1);
		Payload systemInfo = new Payload().bytes(new byte[] { 0x02, 0, 0, 0, 0, 0x01 })
				.u8(1) // NTSC
				.u8(cameras).u8(cameras).u8(1) // video in, audio in, audio out
				.u8(cameras).u8(LivePart.ALARM_OUTPUTS.length) // sensors, alarm outputs
				.string("stand-in recorder");
		Payload push = new Payload().i32(2) // device mask: Android
				.i32(0x7FFF); // events: sensor, motion, video loss, system
		return new Payload().bytes("ISNP".getBytes()).u8(1).u8(1).u8(1).u8(1)
				.option(1, profiles)
				.option(4, new Payload().bytes(key))
				.option(5, systemInfo)
				.option(23, push);
	}

	/** MD5 of the password's bytes (at most its first 16 chars) followed by the 4 key bytes. */
	static byte[] digest(String password, byte[] key) {
		byte[] bytes = password.getBytes();
		int n = Math.min(password.length(), 16);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(bytes, 0, n);
			md5.update(key);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
