/*
 * Decodes IMA ADPCM packets that have an 8-byte header: byte 6 is the step index and bytes 4–5
 * form the little-endian predictor, while the other header bytes are not read.
 */
package kr.bratato.media;

import java.nio.ByteBuffer;

public class Hi3511Decoder {
  private static final int HEADER_SIZE = 8;

  public static int decode(ByteBuffer encData, int length, ByteBuffer decData) {
    AdpcmState state = new AdpcmState();
    state.stepIndex = encData.get(6);
    state.predictor = (short) (((encData.get(5) & 0x00FF) << 8)
        | (encData.get(4) & 0x00FF));
    encData.position(HEADER_SIZE);
    return ImaAdpcmDecoder.decode(encData.slice(), length - HEADER_SIZE, state, decData);
  }
}
