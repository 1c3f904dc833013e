/*
 * Drives the playback screen. Clicks on the PlaybackControls panel become PlayRequest objects sent
 * to the application's playback service. Messages from that service come back through
 * onReceiveMessage and update the clock, the captions, the step buttons and the video surface.
 * getPlayRequest builds each request from the cameras visible on VideoSurface and keeps it in
 * _lastRequest, which fast-play clicks read to double the speed. The click handlers set
 * _currentType and the two frame flags, and the frame handler reads them to decide whether a frame
 * is skipped or passed on. The service listener is set in the constructor and removed in
 * onCleanup.
 */
package kr.bratato.iMon1.playback;

import android.content.Context;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.math.BigInteger;

import kr.bratato.base.BitMask32;
import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.MediaStreamPlayer;
import kr.bratato.iMon1.MediaStreamPlayerController;
import kr.bratato.iMon1.R;
import kr.bratato.iMon1.VideoSurface;
import kr.bratato.iMon1.networkservice.CommonService;
import kr.bratato.media.AudioPlayer;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;
import kr.bratato.network.playback.PlayRequest;

public class PlaybackStreamPlayerController extends MediaStreamPlayerController {
    private PlaybackControls _controls;
    /**
     * Last request built by getPlayRequest. It is null at start and after a pause, which makes the
     * next fast click start over at speed 2.
     */
    private PlayRequest _lastRequest;
    /**
     * Mode of the last play, step or fast click. It is null until the first such click, and the
     * frame handler treats null like Play.
     */
    private PlayRequest.Type _currentType;
    /**
     * In step mode this stays false until a key frame or a frame narrower than 1280 arrives, and
     * while it is false wide non-key frames are skipped by a jump request. Only initStepFlags and
     * playClicked clear it, so stepping again keeps it set.
     */
    public boolean _isReadyToRecvFrame = false;
    /**
     * Set by play, pause and step clicks, but never by fast clicks. While it is false, the frame
     * handler forces needToFastPlay off.
     */
    public boolean _isRecvedFirstFrame = false;


    /////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////
    public PlaybackStreamPlayerController(MediaStreamPlayer streamPlayer, Context context, IMonApplication app) {
        super(streamPlayer, context, app);

        // Registers before the controls exist, so service messages can reach onReceiveMessage from
        // this point on. onCleanup removes the listener.
        app().playbackService().setListener(this);
        initPlaybackControls(context);
    }

    private PlayRequest getPlayRequest(PlayRequest.Type playType, PlayRequest.Direction direction) {
        return getPlayRequest(playType, direction, false);
    }

    /**
     * For Step, builds a step request over the visible cameras. For Play, the speed is 1 unless
     * useCurrentSpeed is set; then a previous Play in the same direction below 32 is doubled, and
     * anything else restarts at 2. Repeated fast-forward clicks give 2, 4, 8, 16, 32 and then 2
     * again, since 32 fails the below-32 test. A reverse click after forward also restarts at 2.
     * The request is stored and passed to the controls before it is returned.
     */
    private PlayRequest getPlayRequest(PlayRequest.Type playType, PlayRequest.Direction direction, boolean useCurrentSpeed) {
        if (playType == PlayRequest.Type.Step)
            _lastRequest = PlayRequest.playRequestStep(VideoSurface.instance().visibleCameraMask(), direction);
        else if (playType == PlayRequest.Type.Play) {
            // Audio is requested only when exactly one camera is visible, the same rule
            // cameraChanged uses for the AudioPlayer.
            boolean audioEnabled = (VideoSurface.instance().visibleCameraMask().setCount() == 1);
            if (useCurrentSpeed) {
                if (_lastRequest != null &&
                    _lastRequest.type() == PlayRequest.Type.Play &&
                    _lastRequest.direction() == direction &&
                    _lastRequest.speed() < 32
                    )
                    _lastRequest = PlayRequest.playRequestPlay(VideoSurface.instance().visibleCameraMask(),
                                                               Interval.wholeInterval(),
                                                               direction,
                                                               _lastRequest.speed() * 2,
                                                               audioEnabled);
                else
                    _lastRequest = PlayRequest.playRequestPlay(VideoSurface.instance().visibleCameraMask(),
                                                               Interval.wholeInterval(),
                                                               direction,
                                                               2,
                                                               audioEnabled);
            }
            else
                _lastRequest = PlayRequest.playRequestPlay(VideoSurface.instance().visibleCameraMask(),
                                                           Interval.wholeInterval(),
                                                           direction,
                                                           1,
                                                           audioEnabled);
        }
        _controls.playRequested(_lastRequest);
        return _lastRequest;
    }


    @Override
    public void show() {
        super.show();
    }




    /////////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////////    
    private void initStepFlags()
    {
        _isReadyToRecvFrame = false;
        _isRecvedFirstFrame = false;
    }
    
    private void initPlaybackControls(Context context) {
        initStepFlags();
        // The panel is built before its listener is attached and before it is added to contentRect
        // below.
        _controls = new PlaybackControls(context, this);
        _controls.setListener(new PlaybackControls.OnPlaybackControlsListener() {
            @Override
            public void stepPrevClicked() {
                // Stepping back dims and disables the step-back button and enables step-forward,
                // so a second step in the same direction stays off until another action re-enables
                // it.
                _isRecvedFirstFrame = true;
                _currentType = PlayRequest.Type.Step;
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(100);
                btnStepPrev.setEnabled(false);
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(255);
                btnStepNext.setEnabled(true);
                app().playbackService().play(getPlayRequest(PlayRequest.Type.Step, PlayRequest.Direction.Backward));
            }
            @Override
            public void stepNextClicked() {
                _isRecvedFirstFrame = true;
                _currentType = PlayRequest.Type.Step;
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(100);
                btnStepNext.setEnabled(false);
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(255);
                btnStepPrev.setEnabled(true);
                app().playbackService().play(getPlayRequest(PlayRequest.Type.Step, PlayRequest.Direction.Forward));
            }
            @Override
            public void playClicked() {
                _isRecvedFirstFrame = true;
                _currentType = PlayRequest.Type.Play;
                // Clearing this makes a later step session wait again for a key frame or a narrow
                // frame.
                _isReadyToRecvFrame = false;
                app().playbackService().play(getPlayRequest(PlayRequest.Type.Play, PlayRequest.Direction.Forward));
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(255);
                btnStepPrev.setEnabled(true);
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(255);
                btnStepNext.setEnabled(true);
            }
            @Override
            public void pauseClicked() {
                _isRecvedFirstFrame = true;
                app().playbackService().pause();
                _controls.pauseRequested();
                // Dropping the last request makes the next fast click start at speed 2 instead of
                // doubling the speed from before the pause.
                _lastRequest = null;
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(255);
                btnStepPrev.setEnabled(true);
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(255);
                btnStepNext.setEnabled(true);
            }
            @Override
            public void fastReverseClicked() {
                // Leaves step mode, so frames are filtered as in play again.
                _currentType = PlayRequest.Type.Play;
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(255);
                btnStepPrev.setEnabled(true);
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(255);
                btnStepNext.setEnabled(true);
                app().playbackService().play(getPlayRequest(PlayRequest.Type.Play, PlayRequest.Direction.Backward, true));
            }
            @Override
            public void fastPlayClicked() {
                _currentType = PlayRequest.Type.Play;
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(255);
                btnStepPrev.setEnabled(true);
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(255);
                btnStepNext.setEnabled(true);
                // Passing true makes getPlayRequest double the speed of a previous forward Play.
                app().playbackService().play(getPlayRequest(PlayRequest.Type.Play, PlayRequest.Direction.Forward, true));
            }
        });
        
        // Shows the service's last known time at once, if it has one, instead of waiting for the
        // next PLAYBACK_LAST_MEDIA_TIME message.
        if(app().playbackService().lastVideoTime() != null)
        	_controls.updateTime(app().playbackService().lastVideoTime());

        contentRect().addView(_controls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        _lastRequest = null;
    }

    private void updateCameraTitle(int camera) {
        // Only a title change for the camera now shown redraws the caption; other cameras are
        // ignored.
        if (VideoSurface.instance().currentCamera() == camera)
            updateCaption();
    }

    private void updateDateTime(DateTime time) {
        _controls.updateTime(time);
    }



    @Override
    protected CommonService serviceToListen() {
        return app().playbackService();
    }

    @Override
    protected boolean autoHideEnabled() {
        return true;
    }

    @Override
    protected String cameraTitle(int camera) {
        return app().playbackService().cameraTitle(camera);
    }

    @Override
    protected void cameraChanged(int cameraSelected, BitMask32 maskVisible) {
        // An empty visible mask pauses playback instead of sending a request with no channels.
        // Otherwise the channel set is updated, with audio flagged only for a single camera.
        if (maskVisible.setCount() > 0)
            app().playbackService().play(PlayRequest.playRequestUpdateChannelMask(maskVisible, maskVisible.setCount() == 1));
        else
            app().playbackService().pause();
        
        // Audio output follows the same single-camera rule as the audio flag in the requests.
        if (maskVisible.setCount() == 1) {
            AudioPlayer.instance().turnOn();
        }
        else {
            AudioPlayer.instance().turnOff();
        }
    }

    @Override
    public boolean shouldCameraDisplayed(int camera) {
        return true;
    }

    @Override
    public int cameraCount() {
        return app().playbackService().cameraCount();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Events
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCleanup() {
        // Pauses and silences playback before removing the listener, which undoes the registration
        // made in the constructor.
        app().playbackService().pause();
        AudioPlayer.instance().turnOff();
        app().playbackService().removeListener(this);
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.what) {
            case GC.NetworkMessage.PLAYBACK_PAUSED: // playback paused
                // A pause from the service re-enables both step buttons, which a step click may
                // have disabled.
                ImageButton btnStepPrev = (ImageButton) findViewById(R.id.StepPrev);
                btnStepPrev.setAlpha(255);
                btnStepPrev.setEnabled(true);
                ImageButton btnStepNext = (ImageButton) findViewById(R.id.StepNext);
                btnStepNext.setAlpha(255);
                btnStepNext.setEnabled(true);

                _controls.playbackPaused();
                break;
            case GC.NetworkMessage.PLAYBACK_MEDIA_FRAME_RECEIVED: { // video frame received
                // The frame, its visibility and its stream position arrive in the message Bundle
                // under these keys.
                boolean visible					= msg.getData().getBoolean("Visible");
                MediaFrame frame				= (MediaFrame) msg.getData().getSerializable("MediaFrame");
                MediaPosition mediaPosition		= (MediaPosition) msg.getData().getSerializable("MediaPosition");
                // Only video frames with a nonzero width and height are handled; all other frames
                // are dropped here.
                if (frame != null && frame.type() == MediaFrame.MediaFrameTypeVideo) {
                    if (frame.width() != 0 && frame.height() != 0) {
                        BigInteger frameID = frame.mediaID();
                        boolean needToGoNextFrame = false;
                        boolean needToFastPlay = false;
                        
                        // In step mode, a key frame or a frame narrower than 1280 sets
                        // _isReadyToRecvFrame. Until then each frame is skipped with a jump
                        // request built from its position and ID. For example, after playClicked
                        // clears the flag, a step that yields a 1920-wide non-key frame jumps past
                        // it. A later key frame sets the flag and is shown, and so are the wide
                        // frames after it.
                        if (_currentType == PlayRequest.Type.Step) {
                            if (frame.isKey() || frame.width() < 1280) {
                                _isReadyToRecvFrame = true;
                            }
                            if (!_isReadyToRecvFrame) {
                                needToGoNextFrame = true;
                            }
                        }
                        else {
                            // Outside step mode, frames 1280 or more wide ask the video surface
                            // for fast play, unless no play, pause or step click has happened yet.
                            if (frame.width() >= 1280) {
                                needToFastPlay = true;
                            }
                        }
                        if (!_isRecvedFirstFrame) {
                        	needToFastPlay = false;
                        }
                        
                        // A skipped frame never reaches the video surface.
                        if (needToGoNextFrame) {
                            app().playbackService().play(PlayRequest.playRequestJumpToPosition(mediaPosition, frameID));
                        }
                        else {
                            VideoSurface.instance().handleVideoFrameReceived(frame, visible, needToFastPlay);
                        }
                    }
                }
            }
            break;
            case GC.NetworkMessage.PLAYBACK_LAST_MEDIA_TIME: // playback time
                // msg.obj carries a DateTime for the clock on the controls.
                updateDateTime((DateTime) msg.obj);
                break;
            case GC.NetworkMessage.PLAYBACK_CAMERA_TITLE_CHANGED: // camera title updated
                updateCameraTitle(msg.arg1);
                break;
            default:
                // Messages not handled here go to the base controller.
                super.onReceiveMessage(msg);
                break;
        }
    }
}
