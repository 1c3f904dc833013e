/*
 * Shared singleton that decodes audio packets to 16-bit mono PCM and streams them through one
 * AudioTrack. init must run before any other call. turnOn unmutes and resets the buffering count,
 * and play decodes and writes the audio in chunks, holding playback back until enough chunks are
 * queued. turnOff mutes and stops, and cleanup releases the track.
 */
package kr.bratato.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer {
  private static AudioPlayer _instance = null;
  private static ReentrantLock _instanceLock = new ReentrantLock();
  
  private static int DEFAULT_SAMPLE_RATE = 8000;
  private static int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
  private static int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
  
  private AudioTrack _audioTrack;
  private int _bufferSize;
  private ByteBuffer _decodeBuffer;
  private int _queuedCount;
  private int _minBufferingCount;
  private boolean _turnedOn;
  
  public static AudioPlayer instance() {
    _instanceLock.lock();
    if (_instance == null) {
      _instance = new AudioPlayer();
    }
    _instanceLock.unlock();
    return _instance;
  }
  
  private AudioPlayer () {
  }
  
  /**
   * The chunk size is the larger of the platform minimum at 8000 Hz and the requested size, and
   * the track holds maxBufferCount of these chunks.
   */
  public void init(int minBufferingCount, int maxBufferCount, int bufferSize) {
    _minBufferingCount = minBufferingCount;
    _bufferSize = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, CHANNEL_CONFIG, FORMAT);
    if (bufferSize > _bufferSize) {
      _bufferSize = bufferSize;
    }
    
    _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,  
        DEFAULT_SAMPLE_RATE,
        CHANNEL_CONFIG,  
        FORMAT,  
        _bufferSize * maxBufferCount,
        AudioTrack.MODE_STREAM);
    
    setVolume(0.0f);
    _queuedCount = 0;
    _turnedOn = false;
    
    // Each ADPCM byte becomes two 16-bit samples, which is four PCM bytes, hence the factor of 4.
    _decodeBuffer = ByteBuffer.allocate(bufferSize * maxBufferCount * 4);
    _decodeBuffer.order(ByteOrder.LITTLE_ENDIAN);
  }
  
  private void setVolume(float vol) {
    _audioTrack.setStereoVolume(vol, vol);
  }
  
  public long playbackDelay() {
    if (_minBufferingCount > 0) {
      // Gives the milliseconds of audio held back before playback as bytes ÷ rate ÷ 2 bytes per
      // sample ÷ 1 channel; for example, 3 chunks of 1600 bytes give 1000×3×1600/8000/2 = 300 ms.
      return 1000*_minBufferingCount*_bufferSize/DEFAULT_SAMPLE_RATE/((FORMAT == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1)/((CHANNEL_CONFIG != AudioFormat.CHANNEL_OUT_MONO) ? 2 : 1);
    } else {
      return 0;
    }
  }
  
  public void turnOn() {
    // stop() throws IllegalStateException when the track is not initialized; that case is ignored
    // so turning on still proceeds.
    try { _audioTrack.stop(); } catch (IllegalStateException e) {}
    
    _queuedCount = 0;
    _turnedOn = true;
    setVolume(1.0f);
    Log.d("frame", "AudioPlayer turned on");
  }
  
  public void turnOff() {
    _turnedOn = false;
    setVolume(0.0f);
    _audioTrack.stop();
    Log.d("frame", "AudioPlayer turned off");
  }
  
  public void play(ByteBuffer byteBuffer, int length, CodecInfo codecInfo, int cameraCount) {
    if (_turnedOn) {
      byteBuffer.position(0);
      int lengthDecoded = AudioDecoder.decode(byteBuffer, length, codecInfo, _decodeBuffer);
      if (lengthDecoded > 0) {
        if (_audioTrack.getPlaybackRate() != AudioDecoder.sampleRate(codecInfo, cameraCount)) {
          _audioTrack.setPlaybackRate(AudioDecoder.sampleRate(codecInfo, cameraCount));
        }
        // Writes at most _bufferSize bytes per chunk, so 4000 bytes with 1600-byte chunks go out
        // as 1600, 1600 and 800, counting three chunks.
        for(int i=0; i<lengthDecoded; ) {
          _audioTrack.write(_decodeBuffer.array(), i, ((lengthDecoded-i < _bufferSize) ? lengthDecoded-i : _bufferSize));
          
          if (_queuedCount <= _minBufferingCount) {
            _queuedCount++;
          }
          i += _bufferSize;
        }
        
        // Playback starts only once more than _minBufferingCount chunks have been queued since
        // turnOn; the counter stops growing past that point.
        if (_queuedCount > _minBufferingCount) {
          if (_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            _audioTrack.play();
          }
        }
      }
    }
  }
  
  public void cleanup() {
    _audioTrack.release();
  }
}
