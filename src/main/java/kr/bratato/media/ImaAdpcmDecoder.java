/*
 * Expands 4-bit IMA ADPCM codes into 16-bit little-endian PCM, two samples per input byte,
 * carrying the predictor and step index from one nibble to the next.
 */
package kr.bratato.media;

import java.nio.ByteBuffer;

/**
 * IMA ADPCM 코덱
 */

public class ImaAdpcmDecoder {
  private static final int STEP_MAX = 88;
  private static final int [] stepSize = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
    34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130,
    143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
    494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
    1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 
    4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 
    12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
  };
  /**
   * Codes with magnitude 0–3 lower the step index by 1, and magnitudes 4–7 raise it by 2, 4, 6 or
   * 8.
   */
  private static final int [] stepAdjustment = { -1, -1, -1, -1, 2, 4, 6, 8 };
  
  /**
   * Clamps a sum to the 16-bit range, so 32760 + 20 = 32780 becomes 32767.
   */
  private static short saturate(int amp) {
    short ampShort = (short)amp;
    if (amp != ampShort) {
      if (amp > 32767) {  // maximum positive amplitude 2^15 - 1
        ampShort = 32767;
      } else {            // maximum negative amplitude -2^15
        ampShort = -32768;
      }
    }
    return ampShort;
  }
  
  /**
   * Starts from one eighth of a step; bits 0–2 add a quarter, a half and a full step, and bit 3
   * negates. At step index 0 (step 7), code 0x5 gives 0 + 1 + 7 = 8, moving the predictor from 0
   * to 8 and raising the index by 4.
   */
  private static short decodeAdpcm(AdpcmState state, short adpcm) {
    int ss = stepSize[state.stepIndex];
    int e = ss >> 3;
    if ((adpcm & 1) != 0)
      e += ss >> 2;
    if ((adpcm & 2) != 0)
      e += ss >> 1;
    if ((adpcm & 4) != 0)
      e += ss;
    
    if ((adpcm & 8) != 0)
      e = -e;
        
    short linear = saturate(state.predictor + e);
    state.predictor = linear;
    state.stepIndex += stepAdjustment[adpcm & 7];
    
    if (state.stepIndex < 0) {
      state.stepIndex = 0;
    } else if (state.stepIndex > STEP_MAX) {
      state.stepIndex = STEP_MAX;
    }
    
    return linear;
  }
  
  private static byte higherByte(short value) {
    return (byte)((0xFF00 & value) >> 8);
  }
  private static byte lowerByte(short value) {
    return (byte)(0xFF & value);
  }
  
  /**
   * Uses absolute puts, low byte first, so the buffer position is left unchanged.
   */
  private static void putShort(ByteBuffer decoded, int bufferPos, short value) {
    decoded.put(bufferPos, lowerByte(value));
    decoded.put(bufferPos + 1, higherByte(value));
  }
  
  public static int decode(ByteBuffer encoded, int length, AdpcmState state, ByteBuffer decoded) {
    int bufferPos = 0;
    // Works on a copy so the caller's state is unchanged, and clamps step indexes taken from
    // headers into the table's range.
    AdpcmState codecState = new AdpcmState(state);
    if (codecState.stepIndex < 0) {
      codecState.stepIndex = 0;
    } else if (codecState.stepIndex > STEP_MAX) {
      codecState.stepIndex = STEP_MAX;
    }
    decoded.clear();

    // The high nibble is decoded before the low one. Each input byte yields 4 output bytes, so
    // decoded must hold 4 × length bytes, and a length of 0 or less returns 0.
    for (int i=0; i<length; i++) {
      short sample = decodeAdpcm(codecState, (short)(((encoded.get(i) & 0x000000FF) >> 4) & 0x0000000F));
      putShort(decoded, bufferPos, sample);
      bufferPos += 2;
      
      sample = decodeAdpcm(codecState, (short)((encoded.get(i) & 0x000000FF) & 0x0000000F));
      putShort(decoded, bufferPos, sample);
      bufferPos += 2;
    }
    return bufferPos;
  }
}
