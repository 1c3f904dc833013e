/*
 * Controls live playback by sending video and audio channel masks to the live service, sending PTZ
 * commands from a PtzControls overlay, and reacting to camera updates pushed by that service. The
 * base class reports the visible camera mask through cameraChanged. Video follows every visible
 * camera, while audio and the PTZ overlay are enabled only when exactly one camera is visible.
 * Covert-level and status updates can clear a camera's video, and PTZ visibility and the caption
 * are refreshed only when the updated camera is the lone visible one. onCleanup sends zero masks
 * for video and audio and turns the audio player off.
 */
package kr.bratato.iMon1.live;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import kr.bratato.base.BitMask32;
import kr.bratato.iMon1.GC;
import kr.bratato.iMon1.IMonApplication;
import kr.bratato.iMon1.MediaStreamPlayer;
import kr.bratato.iMon1.MediaStreamPlayerController;
import kr.bratato.iMon1.VideoSurface;
import kr.bratato.iMon1.networkservice.CommonService;
import kr.bratato.media.AudioPlayer;
import kr.bratato.network.CameraInfoList;
import kr.bratato.network.live.CameraPtzCommand;
import kr.bratato.network.live.CameraPtzCommand.Command;
import kr.bratato.network.live.CameraPtzCommand.CommandArgument;

/**
 * 모니터링 재생 컨트롤러 이벤트를 처리한다.
 *
 */
public class LiveStreamPlayerController extends MediaStreamPlayerController
{
    /**
     * This is the overlay added over the content area, and its visibility follows whether the
     * single visible camera is PTZ-controllable.
     */
    private PtzControls _ptzControls;

    @Override
    protected CommonService serviceToListen() {
        // It picks the live service as the message source for this controller.
        return app().liveService();
    }

    private void initPtzControls(Context context)
    {
        // Passing this controller lets the overlay call requestAutoHide after each click.
        _ptzControls = new PtzControls(context, this);
        // set click listener
        _ptzControls.setListener(new PtzControls.OnPtzControlsListener() {
            @Override
            public void ptzStopped(Command command) {
                sendPtzCommand(command, CommandArgument.STOP);
            }
            @Override
            public void ptzStep(Command command) {
                sendPtzCommand(command, CommandArgument.STEP);
            }
            @Override
            public void ptzContinue(Command command) {
                sendPtzCommand(command, CommandArgument.CONTINUE);
            }
        });
        // add view
        contentRect().addView(_ptzControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    @Override
    protected boolean autoHideEnabled() {
        // While a long-press continuous move is running, auto-hide is off, so the controls stay on
        // screen until the finger is released.
        return !_ptzControls.ptzContinuing();
    }

    @Override
    protected String cameraTitle(int camera) {
        return app().liveService().cameraList().title(camera);
    }

    private void videoTurnOn(BitMask32 mask)
    {
    	// The mask's set bits are the channels to stream, for example bits 0 and 2 stream cameras
    	// 0 and 2.
    	app().liveService().sendVideoChannelMask(mask);
    }
    
    private void videoTurnOff()
    {
        // An all-zero mask stops every video channel.
        app().liveService().sendVideoChannelMask(BitMask32.zero());
    }

    private void audioTurnOn(BitMask32 mask)
    {
    	app().liveService().sendAudioChannelMask(mask);
        // The mask goes to the service first, then the local audio player is turned on.
        AudioPlayer.instance().turnOn();
    }
    
    private void audioTurnOff() 
    {
    	app().liveService().sendAudioChannelMask(BitMask32.zero());
    	AudioPlayer.instance().turnOff();
    }
    
    private void sendPtzCommand(Command command, CommandArgument arg)
    {
        CameraPtzCommand ptzCmd = new CameraPtzCommand();
        // The command targets the camera currently on the surface, and the command and argument
        // are encoded by enum ordinal, so reordering either enum changes the numbers sent.
        ptzCmd.setChannel(VideoSurface.instance().currentCamera());
        ptzCmd.setCommand(command.ordinal());
        ptzCmd.setArg(arg.ordinal());
        
        app().liveService().sendPtzCommand(ptzCmd);
        Log.d("ptz", String.format("onPtzCommand : ch = %d, cmd = %d %d", ptzCmd.channel(), ptzCmd.command(), arg.ordinal()));
    }

    private void showPtzControls() {
        _ptzControls.setVisibility(View.VISIBLE);
    }
    
    private void hidePtzControls() {
        _ptzControls.setVisibility(View.GONE);
    }
    
    private void handleCameraCovertLevelChanged(int camera) {
        // Any covert level other than none clears the camera's picture, and then the PTZ
        // visibility and the caption are re-evaluated.
        if (app().liveService().cameraList().covertLevel(camera) != CameraInfoList.CameraCovertLevel.CameraCovertLevelNone) {
            player().clearVideo(camera);
        }
        handleCameraPtzAvailability(camera);
        handleCameraTitleChanged(camera);
    }
    
    private void handleCameraStatusChanged(int camera) {
        // Any status other than normal clears the picture; unlike the covert-level case, the
        // caption is not refreshed.
        if (app().liveService().cameraList().status(camera) != CameraInfoList.CameraStatus.CameraStatusNormal) {
            player().clearVideo(camera);
        }
        handleCameraPtzAvailability(camera);
    }

    private void handleCameraTitleChanged(int camera) {
        BitMask32 mask = player().visibleCameraMask();
        // This applies only when exactly one camera is visible and it is the updated one. For
        // example, a mask with cameras 2 and 5 set skips the update, while a mask with only camera
        // 3 set refreshes the caption when camera 3 changes.
        if (mask.setCount() == 1 && mask.isSet(camera)) {
            setCaption(mask);
        }
    }

    private void handleCameraPtzAvailability(int camera) {
        BitMask32 mask = player().visibleCameraMask();
        // The same single-visible-camera test as for the title, so a PTZ change on a camera in a
        // multi-camera view leaves the overlay as it is.
        if (mask.setCount() == 1 && mask.isSet(camera)) {
            if (app().liveService().cameraList().isPtzControllable(camera) == false) {
                hidePtzControls();
            } else {
                showPtzControls();
            }
        }
    }

    // public
    public LiveStreamPlayerController(MediaStreamPlayer owner, Context context, IMonApplication app)
    {
        super(owner, context, app);
        // This runs after the base constructor, so the overlay exists only from here on.
        initPtzControls(context);
    }

    @Override
    protected void onCleanup()
    {
    	videoTurnOff();
    	audioTurnOff();
    }

    @Override
    protected void cameraChanged(int cameraSelected, BitMask32 maskVisible) {
        videoTurnOn(maskVisible);
        // For a mask with only camera 4 set, video and audio both carry camera 4, and the overlay
        // depends on camera 4. A mask with two bits set keeps video for both cameras, silences
        // audio and hides the overlay.
        if (maskVisible.setCount() == 1) {
            audioTurnOn(maskVisible);
            // With exactly one bit set, first() is that lone visible camera.
            if (app().liveService().cameraList().isPtzControllable(maskVisible.first())) {
                showPtzControls();
            } else {
                hidePtzControls();
            }
        } else {
            hidePtzControls();
            audioTurnOff();
        }
    }


    public boolean shouldCameraDisplayed(int camera) {
        // The answer comes from the live service's camera list, not from the player's visible
        // mask.
        return app().liveService().cameraList().isCameraVisible(camera);
    }
    
    @Override
    public int cameraCount() {
        return app().liveService().cameraList().size();
    }

    @Override
    public void onReceiveMessage(Message msg) 
    {
        // For each of the four camera-update cases, msg.arg1 carries the camera index.
        switch (msg.what) {
        case GC.NetworkMessage.CAMERA_UPDATED_COVERTLEVEL: // camera covert level changed
            handleCameraCovertLevelChanged(msg.arg1);
            break;

        case GC.NetworkMessage.CAMERA_UPDATED_STATUS: // camera status changed
            handleCameraStatusChanged(msg.arg1);
            break;

        case GC.NetworkMessage.CAMERA_UPDATED_TITLE: // camera title changed
            handleCameraTitleChanged(msg.arg1);
            break;

        case GC.NetworkMessage.CAMERA_UPDATED_PTZ_AVAILABILITY: // camera ptz availability changed
            handleCameraPtzAvailability(msg.arg1);
            break;

        default:
            // Any other message goes to the base controller.
            super.onReceiveMessage(msg);
        }
    }
}
