package kr.bratato.network;

/**
 * Dotted IPv4 literals ("192.168.0.10") turned into their four address bytes.
 */
public class IPAddressUtil {

	public static boolean isIPv4LiteralAddress(String src) {
		return textToNumericFormatV4(src) != null;
	}

	/**
	 * Returns the 4 bytes of a dotted IPv4 literal, or null when src is not one.
	 */
	public static byte[] textToNumericFormatV4(String src) {
		if (src == null) {
			return null;
		}
		String[] parts = src.split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] addr = new byte[4];
		for (int i = 0; i < 4; i++) {
			String part = parts[i];
			if (part.isEmpty() || part.length() > 3) {
				return null;
			}
			int value = 0;
			for (int j = 0; j < part.length(); j++) {
				char c = part.charAt(j);
				if (c < '0' || c > '9') {
					return null;
				}
				value = value * 10 + (c - '0');
			}
			if (value > 255) {
				return null;
			}
			addr[i] = (byte) value;
		}
		return addr;
	}
}
