/*
 * On-screen playback bar with five buttons (fast reverse, step back, play/pause, step forward,
 * fast forward) and readouts for date, time and speed. Each button records the chosen playback
 * state, forwards the click to the listener given through setListener, and asks the owning
 * controller to restart its auto-hide timer. Clicks do not change the play/pause icon or the speed
 * readout; these change only through playRequested, playbackPaused and pauseRequested. setListener
 * must be called before any button is pressed.
 */
package kr.bratato.iMon1.playback;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import kr.bratato.base.DateTime;
import kr.bratato.iMon1.R;
import kr.bratato.network.playback.PlayRequest;

public class PlaybackControls extends FrameLayout {
	
	public static interface OnPlaybackControlsListener {
		void playClicked();
		void pauseClicked();
		
		void fastReverseClicked();
		void fastPlayClicked();
		
		void stepPrevClicked();
		void stepNextClicked();
	}
	
	public static enum PlaybackState {
		PlaybackStatePause,
		PlaybackStatePlay,
		PlaybackStateStep
	}
	
	private Context _context;
	
	/**
	 * The last action the user chose. playbackPaused honours a paused report only when this is
	 * Pause.
	 */
	private PlaybackState _playbackState;
	private PlaybackStreamPlayerController _owner;
	private OnPlaybackControlsListener _listener;
	
	private ImageView _imageSpeed;
	private TextView _textSpeed;
	private TextView _textDate;
	private TextView _textTime;
	
	/**
	 * Drives the play/pause toggle: when true, the button shows the pause icon and the next tap
	 * calls pauseClicked.
	 */
	private boolean _playing;
	private ImageButton _btnPlayPause;
	
	private void showSpeed() {
		_imageSpeed.setVisibility(View.VISIBLE);
		_textSpeed.setVisibility(View.VISIBLE);
	}
	
	private void hideSpeed() {
		_imageSpeed.setVisibility(View.INVISIBLE);
		_textSpeed.setVisibility(View.INVISIBLE);
	}
	
	private void initStatus() {
		_imageSpeed = (ImageView)findViewById(R.id.speedImage);
		_textSpeed = (TextView)findViewById(R.id.speed);
		_textDate = (TextView)findViewById(R.id.date);
		_textTime = (TextView)findViewById(R.id.time);
		
		// The speed readout stays hidden until a fast play request shows it.
		hideSpeed();
	}
	
	private void initControls() {
		// Starts in Pause, matching _playing being false below.
		_playbackState = PlaybackState.PlaybackStatePause;
		
		ImageButton btnFastReverse = (ImageButton)findViewById(R.id.FastREV);
		btnFastReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save playback state
				_playbackState = PlaybackState.PlaybackStatePlay;

				// notify click
				_listener.fastReverseClicked();

				// reset timer
				_owner.requestAutoHide();
			}
		});
		
		ImageButton btnStepPrevious = (ImageButton)findViewById(R.id.StepPrev);
		btnStepPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save playback state
				_playbackState = PlaybackState.PlaybackStateStep;
				
				// notify click
				_listener.stepPrevClicked();
				
				// reset timer
				_owner.requestAutoHide();
			}
		});
		
		_playing = false;
		_btnPlayPause = (ImageButton)findViewById(R.id.PlayPause);
		_btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_playing) {
					// save playback state
					_playbackState = PlaybackState.PlaybackStatePause;
					
					// notify click
					_listener.pauseClicked();
				}
				else {
					// save state
					_playbackState = PlaybackState.PlaybackStatePlay;
					
					// notify click
					_listener.playClicked();
				}

				// reset timer
				_owner.requestAutoHide();
			}
		});
		
		ImageButton btnStepNext = (ImageButton)findViewById(R.id.StepNext);
		btnStepNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save playback state
				_playbackState = PlaybackState.PlaybackStateStep;
				
				// notify click
				_listener.stepNextClicked();
				
				// reset timer
				_owner.requestAutoHide();
			}
		});
		
		ImageButton btnFastPlay = (ImageButton)findViewById(R.id.FF);
		btnFastPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save playback state
				_playbackState = PlaybackState.PlaybackStatePlay;
				
				// notify click
				_listener.fastPlayClicked();
	
				// reset timer
				_owner.requestAutoHide();
			}
		});
	}
	
	/**
	 * The layout must be inflated into this frame before initStatus and initControls look up its
	 * child views.
	 */
	public PlaybackControls(Context context, PlaybackStreamPlayerController owner) {
		super(context);
		View.inflate(context, R.layout.playbackcontrols, this);
		
		_context = context;
		_owner = owner;
		initStatus();
		initControls();
	}
	
	public void setListener(OnPlaybackControlsListener listener) {
		_listener = listener;
	}
	
	public void playbackPaused() {
		// Honoured only when the user last pressed pause. After play, fast or step, a paused
		// report leaves the button showing the pause icon.
		if (_playing && _playbackState == PlaybackState.PlaybackStatePause) {
			_playing = false;
			_btnPlayPause.setImageDrawable(_context.getResources().getDrawable(R.drawable.player_play));
			hideSpeed();
		}
	}
	
	public void updateTime(DateTime dateTime) {
		_textDate.setText(dateTime.date().toLocalizedString(getContext()));
		_textTime.setText(dateTime.time().toLocalizedString(getContext()));
	}

	public void playRequested(PlayRequest playRequest) {
		// e.g. a Play request while idle switches the icon to pause, and a Step request while
		// playing switches it back to play.
		if (_playing == false && playRequest.type() != PlayRequest.Type.Step) {
			_playing = true;
			_btnPlayPause.setImageDrawable(_context.getResources().getDrawable(R.drawable.player_pause));
		}
		
		if (_playing == true && playRequest.type() == PlayRequest.Type.Step) {
			_playing = false;
			_btnPlayPause.setImageDrawable(_context.getResources().getDrawable(R.drawable.player_play));
		}
		
		// The speed shows only for a Play request faster than 1, e.g. speed 4 backward shows the
		// fast-backward icon and "4x". Every other request hides it.
		if (playRequest.type() == PlayRequest.Type.Play && playRequest.speed() > 1) {
			_imageSpeed.setImageDrawable(
					(playRequest.direction() == PlayRequest.Direction.Forward) ?
							_context.getResources().getDrawable(R.drawable.playback_fast_forward_info) :
							_context.getResources().getDrawable(R.drawable.playback_fast_backward_info));
			
			_textSpeed.setText(String.format("%dx", playRequest.speed()));
			showSpeed();
		}
		else {
			hideSpeed();
		}
	}
	
	/**
	 * Only hides the speed readout; the play/pause icon changes later, in playbackPaused.
	 */
	public void pauseRequested() {
		hideSpeed();
	}
}
