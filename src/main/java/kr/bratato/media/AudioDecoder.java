/*
 * Chooses an ADPCM header parser by device product and reports the playback sample rate for that
 * product.
 */
package kr.bratato.media;

import java.nio.ByteBuffer;

public class AudioDecoder {
  public static int decode(ByteBuffer encData, int length, CodecInfo codecInfo, ByteBuffer decData) {
    // ONVIF streams decode to 0 bytes, which the player treats as nothing to play; any unlisted
    // product falls through to the Hi3511 layout.
    return (codecInfo.product == CodecInfo.ProductHR320) ? 
        Hr320Decoder.decode(encData, length, decData) : 
          (codecInfo.product == CodecInfo.ProductDM816x) ? 
              DM816xDecoder.decode(encData, length, decData) : 
                (codecInfo.product == CodecInfo.ProductONVIF) ? 
                    0 : 
                      Hi3511Decoder.decode(encData, length, decData);
  }
  
  /**
   * A Hi3531 with a camera count other than 2 or 4 falls back to 8000.
   */
  public static int sampleRate(CodecInfo codecInfo, int cameraCount) {
    if (codecInfo.product == CodecInfo.ProductDM816x) {
      return 16000;
    } else if (codecInfo.product == CodecInfo.ProductHi3531) {
      if (cameraCount == 2) {
        return 32000;
      } else if (cameraCount == 4) {
        return 16000;
      }
    }
    return 8000;
  }
}
