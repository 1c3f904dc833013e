/*
 * Carries the IMA ADPCM decoder's running predictor and step index from one sample to the next.
 */
package kr.bratato.media;

/**
 * IMA ADPCM 알고리즘
 */

class AdpcmState {
  public int stepIndex;
  public short predictor;
  
  public AdpcmState() {
    stepIndex = 0;
    predictor = 0;
  }
  
  public AdpcmState(AdpcmState state) {
    stepIndex = state.stepIndex;
    predictor = state.predictor;
  }
}
