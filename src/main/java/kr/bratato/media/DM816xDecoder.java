/*
 * Reads a 4-byte header that holds a little-endian predictor and step index, then decodes the rest
 * of the packet as IMA ADPCM.
 */
package kr.bratato.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DM816xDecoder {
  public static int decode(ByteBuffer encData, int length, ByteBuffer decData) {
    encData.position(0);
    AdpcmState state = new AdpcmState();
    state.predictor = encData.order(ByteOrder.LITTLE_ENDIAN).getShort();
    state.stepIndex = encData.order(ByteOrder.LITTLE_ENDIAN).getShort();
    encData.position(4);
    // The slice starts at byte 4, so length - 4 payload bytes are decoded; encData is left in
    // big-endian order.
    return ImaAdpcmDecoder.decode(encData.order(ByteOrder.BIG_ENDIAN).slice(), length - 4, state, decData);
  }
}
