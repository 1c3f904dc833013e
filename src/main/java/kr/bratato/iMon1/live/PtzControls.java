/*
 * Provides an overlay of ten PTZ image buttons, inflated from a layout: eight directions, zoom in
 * and zoom out. It turns their touches into step, continue and stop callbacks. setListener
 * attaches one OnPtzButtonListener to each button, bound to the Command mapped from that button's
 * resource id, so the buttons send nothing until it is called. All button listeners share the
 * _ptzContinuing flag: a long press sets it and starts a continuous move, and release clears it
 * and sends a stop. After each click the owner is asked to restart its auto-hide.
 */
package kr.bratato.iMon1.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.HashMap;

import kr.bratato.base.Assertion;
import kr.bratato.iMon1.MediaStreamPlayerController;
import kr.bratato.iMon1.R;
import kr.bratato.network.live.CameraPtzCommand.Command;

/**
 * ptz 컨트롤을 담은 레이아웃
 *
 */
public class PtzControls extends FrameLayout
{
    /**
     * listener for the button input event
     *
     */
    public interface OnPtzControlsListener
    {
        public void ptzStopped(Command command);

        public void ptzStep(Command command);

        public void ptzContinue(Command command);
    }

    // variables
    private MediaStreamPlayerController _owner;
    /**
     * The map is keyed by resource id, and setListener walks these keys, so only buttons put here
     * get listeners.
     */
    private HashMap<Integer, ImageButton> _ptzButtons;
    /**
     * The flag is shared by every button listener and is read by the owner's autoHideEnabled to
     * keep the controls visible during a continuous move.
     */
    private boolean _ptzContinuing = false;

    public PtzControls(Context context, LiveStreamPlayerController owner)
    {
        super(context);
        // The layout is inflated into this frame before initButtons, because findViewById needs
        // the inflated children.
        inflate(context, R.layout.ptzcontrols, this);
        _owner = owner;
        initButtons();
    }

    private void initButtons()
    {
        // init buttons
        _ptzButtons = new HashMap<Integer, ImageButton>();
        _ptzButtons.put(R.id.ptzLeftUp,   (ImageButton)findViewById(R.id.ptzLeftUp));
        _ptzButtons.put(R.id.ptzUp,       (ImageButton)findViewById(R.id.ptzUp));
        _ptzButtons.put(R.id.ptzRightUp,  (ImageButton)findViewById(R.id.ptzRightUp));
        _ptzButtons.put(R.id.ptzLeft,     (ImageButton)findViewById(R.id.ptzLeft));
        _ptzButtons.put(R.id.ptzRight,    (ImageButton)findViewById(R.id.ptzRight));
        _ptzButtons.put(R.id.ptzLeftDown, (ImageButton)findViewById(R.id.ptzLeftDown));
        _ptzButtons.put(R.id.ptzDown,       (ImageButton)findViewById(R.id.ptzDown));
        _ptzButtons.put(R.id.ptzRightDown,  (ImageButton)findViewById(R.id.ptzRightDown));
        _ptzButtons.put(R.id.ptzZoomIn,  (ImageButton)findViewById(R.id.ptzZoomIn));
        _ptzButtons.put(R.id.ptzZoomOut, (ImageButton)findViewById(R.id.ptzZoomOut));
    }
    
    /*
     * rid : resource id 
     */
    private Command ptzCommandFromId(int rid)
    {
        Command command;

        switch (rid) {

        case R.id.ptzLeftUp:
            command = Command.MOVE_LEFT_UP;
            break;

        case R.id.ptzUp:
            command = Command.MOVE_UP;
            break;

        case R.id.ptzRightUp:
            command = Command.MOVE_RIGHT_UP;
            break;

        case R.id.ptzLeft:
            command = Command.MOVE_LEFT;
            break;

        case R.id.ptzRight:
            command = Command.MOVE_RIGHT;
            break;

        case R.id.ptzLeftDown:
            command = Command.MOVE_LEFT_DOWN;
            break;

        case R.id.ptzZoomIn:
            command = Command.ZOOM_IN;
            break;

        case R.id.ptzZoomOut:
            command = Command.ZOOM_OUT;
            break;

        case R.id.ptzDown:
            command = Command.MOVE_DOWN;
            break;

        case R.id.ptzRightDown:
            command = Command.MOVE_RIGHT_DOWN;
            break;

        default:
            // An id outside the ten buttons fails the assertion and falls back to MOVE_LEFT_UP, so
            // a Command is still returned.
            Assertion.assertFail("invalid ptz command");
            command = Command.MOVE_LEFT_UP;
        }

        return command;
    }

    public void setListener(final OnPtzControlsListener listener)
    {
        // Calling setListener again replaces the listeners on every button.
        for (int key : _ptzButtons.keySet()) {
            OnPtzButtonListener buttonListener = new OnPtzButtonListener(ptzCommandFromId(key), listener);
            _ptzButtons.get(key).setOnClickListener(buttonListener);
            _ptzButtons.get(key).setOnLongClickListener(buttonListener);
            // One listener object handles click, long click and touch for its button, so all three
            // see the same command.
            _ptzButtons.get(key).setOnTouchListener(buttonListener);
        }
    }

    public boolean ptzContinuing() {
        return _ptzContinuing;
    }
    
    private class OnPtzButtonListener
        implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
    {
        private Command _command;
        private OnPtzControlsListener _listener;

        public OnPtzButtonListener(Command command, OnPtzControlsListener listener)
        {
            _command = command;
            _listener = listener;
        }

        @Override
        public void onClick(View v)
        {
            // If a continuous move is flagged when a click arrives, the click sends a stop and
            // clears the flag instead of stepping.
            if (_ptzContinuing) {
                // continue 상태에서 상태 해제
                _listener.ptzStopped(_command);
                _ptzContinuing = false;
            } else {
                // step 제어
                _listener.ptzStep(_command);
            }

            // Every click, whether step or stop, restarts the owner's auto-hide.
            _owner.requestAutoHide();
        }

        @Override
        public boolean onLongClick(View v)
        {
            // A long click on a view that is no longer pressed starts nothing and just returns the
            // current flag.
            if (v.isPressed()) {
                // continue 상태 시작
                _ptzContinuing = true;
                _listener.ptzContinue(_command);
            }

            /* onTouch() still receives the release; a started continue consumes the long click, so no step click follows */
            return _ptzContinuing;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction()) {
            // Every ACTION_UP sends a stop, even after a short tap. The touch listener runs before
            // the view's own click handling, so a tap sends a stop followed by the step from
            // onClick.
            case MotionEvent.ACTION_UP:
                // 손을 떼면 continue 상태 해제
                _ptzContinuing = false;
                _listener.ptzStopped(_command);
                break;
            }

            /* 터치 이벤트를 소비하지 않는다. */
            return false;
        }
    }

}
