/*
 * Describes a stream's source by company, product, codec, profile and level, each a four-character
 * code packed into an int. It also works out how many header bytes come before the video data for
 * that source.
 */
package kr.bratato.media;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CodecInfo {
  public static final int HR320_VIDEO_HEADER_SIZE = 20;
  
  public int company;
  public int product;
  public int codec;
  public int profile;
  public int level;
  
  /**
   * Reverses the first four chars and reads them as a big-endian integer, which puts char 0 in the
   * lowest byte: "h264" gives 0x34363268, the value a little-endian read of those ASCII bytes
   * produces. Strings shorter than four chars throw StringIndexOutOfBoundsException.
   */
  public static int makeFourCC(String string) {
    byte[] bytes = { (byte)string.charAt(3), (byte)string.charAt(2), (byte)string.charAt(1), (byte)string.charAt(0) };
    BigInteger bigInt = new BigInteger(bytes);
    return bigInt.intValue();
  }
  
  public static int CompanyHiSilicon = makeFourCC("HiSi");
  public static int CompanyIVNET = makeFourCC("IVNE");
  public static int CompanyTI = makeFourCC("T.I.");
  public static int CompanyAmbarella = makeFourCC("AMBA");
  public static int CompanyBrataTo = makeFourCC("WIN4");
  
  public static int ProductHi3510 = makeFourCC("3510");
  public static int ProductHi3511 = makeFourCC("3511");
  public static int ProductHR320 = makeFourCC("I320");
  public static int ProductHi3515 = makeFourCC("3515");
  public static int ProductHi3520 = makeFourCC("3520");
  public static int ProductHi3531 = makeFourCC("3531");
  public static int ProductHi3537 = makeFourCC("3537");
  public static int ProductHi3520D = makeFourCC("352d");
  public static int ProductHi3521 = makeFourCC("3521");
  public static int ProductDM816x = makeFourCC("816x");
  public static int ProductA5s = makeFourCC("A5s ");
  public static int ProductONVIF = makeFourCC("ONVF");
  
  public static int VideoH264 = makeFourCC("h264");
  public static int VideoMJPEG = makeFourCC("mjpg");
  
  public static int AudioADPCM = makeFourCC("apcm");
  public static int AudioAAC = makeFourCC("aac ");
  public static int AudioG726 = makeFourCC("g726");
  public static int AudioG711 = makeFourCC("g711");
  
  public static int ProfileVideoBase = makeFourCC("base");
  public static int ProfileVideoMain = makeFourCC("main");
  public static int ProfileVideoHigh = makeFourCC("high");
  public static int ProfileVideoExt = makeFourCC("ext ");
  
  public static int ProfileAudioIMA = makeFourCC("ima ");
  public static int ProfileAudioDVI4 = makeFourCC("dvi4");
  public static int ProfileAudioAACLC = makeFourCC("aclc");
  
  public static int LevelVideo100 = makeFourCC("1.00");
  public static int LevelVideo300 = makeFourCC("3.00");
  public static int LevelVideo400 = makeFourCC("4.00");
  
  public static int LevelAudio16KB = makeFourCC("16kb");
  public static int LevelAudio32KB = makeFourCC("32kb");
  
  /**
   * HR320 uses a fixed 20-byte header and the listed products carry none; && binds before ||, so
   * each company check applies only to its own product.
   */
  public int getVideoHeaderSize(ByteBuffer byteBuffer) {
    if (product == CodecInfo.ProductHR320) {
      return HR320_VIDEO_HEADER_SIZE;
    } else if (product == CodecInfo.ProductDM816x || product == CodecInfo.ProductHi3531 ||
        company == CodecInfo.CompanyBrataTo && product == CodecInfo.ProductONVIF ||
        company == CodecInfo.CompanyHiSilicon && product == CodecInfo.ProductHi3520D ||
        company == CodecInfo.CompanyHiSilicon && product == CodecInfo.ProductHi3521) {
      return 0;
    } else {
      ByteOrder oldByteOrder = byteBuffer.order();
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      // Reads the first 32-bit word at the buffer's current position as little-endian without
      // moving that position, then restores the caller's byte order.
      int headerInfo = byteBuffer.asIntBuffer().get();
      byteBuffer.order(oldByteOrder);
      
      // The word counts the header words that follow it, so a value of 3 gives (3 + 1) × 4 = 16
      // bytes.
      return (headerInfo + 1) * 4;
    }
  }
}
