/*
 * Decodes IMA ADPCM packets with a 16-byte header whose initial state sits in two big-endian words
 * at bytes 8 and 12.
 */
package kr.bratato.media;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class Hr320Decoder {
  private static final int HEADER_SIZE = 16;
  
  private static byte[] parseBuf = new byte[4];
  
  private static int parseStepIndex(ByteBuffer encData) {
    encData.position(8);
    encData.get(parseBuf, 0, 4);
    // Takes bits 8–14 of the big-endian word at byte 8, so bytes 00 00 2A 00 give 0x2A = 42;
    // values above 88 are clamped later by ImaAdpcmDecoder.
    return (new BigInteger(parseBuf)).intValue() >> 8 & 0x00000fff & 0x0000007f;
  }
  
  private static short parsePredictor(ByteBuffer encData) {
    encData.position(12);
    encData.get(parseBuf, 0, 4);
    // Takes the upper 16 bits of the big-endian word at byte 12, which are bytes 12–13 read as a
    // big-endian short.
    return (short) (new BigInteger(parseBuf).intValue() >> 16 & 0x0000ffff);
  }
  
  public static int decode(ByteBuffer encData, int length, ByteBuffer decData) {
    AdpcmState state = new AdpcmState();
    state.stepIndex = parseStepIndex(encData);
    state.predictor = parsePredictor(encData);
    encData.position(HEADER_SIZE);
    return ImaAdpcmDecoder.decode(encData.slice(), length - HEADER_SIZE, state, decData);
  }
}
