package com.teltario.ephotoburst.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.game.GameEventTimelineView;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.ephotoburst.data.ThumbnailExtractor;

public class RangeSeekMediaController extends BaseMediaController{

	private static final float CENTER_PROGRESS = 500f;

	public interface RangeActionListener
	{
		public void onRangeEnded();
		public void onRangeStarted();
	}

	public interface VideoLifecycleCallbacks
	{
		public void onPaused();
		public void onResumed();
	}

	private MediaPlayer mMediaPlayer = null;
	private MediaPlayer mAudioPlayer = null;
	private boolean mSeekClosest = false;
	private RangeSeekbar mRangeSeekbar = null;
	private TextView mCurrentTime = null;
	private TextView mTotalTime = null;
	private GameEventTimelineView mGameTimelineView = null;
	private ImageView mPauseButton = null;
	private SeekBar mSeekBar = null;
	private LinearLayout mRootView = null;

	// flag
	private boolean mSeeking = false;
	private boolean mRangeActionStarted = false;

	private RangeActionListener mRangeActionListener = null;
	private VideoLifecycleCallbacks mVideoLifecycleCallbacks = null;

	/**
	 * Both ends are in progress units out of MAX_PROGRESS, not milliseconds. The default marks the
	 * middle third of the clip.
	 */
	private int[] mRange = {333,666}; // default
	private int mPlayPosition = 0; //0 ~ 1000 range
	private float mSpeed = 1f;
	private float mVolume = 1f;
	private Rect mSystemWindowInsets = new Rect();

	private final int MAX_PROGRESS = 1000;

	private final int MSG_DRAW_PROGRESS = 0;
	private final int DRAW_PROGRESS_INTERVAL = 50; // 50ms
	private List<Rect> mGestureExclusionRects = Collections.singletonList(new Rect());

	private Rect mProgressBounds = new Rect();

	private long mMinRange = 0;

	private ThumbnailExtractor mThumbnailExtractor = null;
	private Activity mActivity = null;
	private Uri mUri = null;
	private int mPosition = -1;
	private int[] mRangeAtDragStart = new int[2];

	/**
	 * The result is truncated, not rounded. For example, 12dp at density 2.75 gives 33px.
	 */
	public static int dpToPx(float dp, Context context){
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	public RangeSeekMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View.OnClickListener  pauseClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			if(mMediaPlayer == null)
			{
				return;
			}

			if (mMediaPlayer.isPlaying()) 
			{
				pause();
			} 
			else 
			{
				play();
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			endSeek();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			beginSeek();
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if(!fromUser)
			{
				return;
			}

			seekToProgress(progress);
		}
	};

	private RangeSeekbar.RangeSeekbarListener mRangeSeekbarListener = new RangeSeekbar.RangeSeekbarListener(){

		private void onWritePermissionResult(Integer resultCode){
			if(resultCode != Activity.RESULT_OK) {
				// Any result other than RESULT_OK puts back the range snapshot taken in
				// onRangeTrackingStarted, so a refused write cannot leave the handles
				// where apply() moved them.
				setRangeValues(mRangeAtDragStart[0], mRangeAtDragStart[1]);//restore the range saved when dragging started
			}
		}

		@Override
		public void onRangeChanged(Number minValue, Number maxValue) {

			// Only drags by the user pass. Programmatic apply() calls also fire this listener, and
			// without the check they would re-seek the player.
			if(!mRangeSeekbar.isPressed())
			{
				return;
			}

			// When the start handle moves, the seek thumb, the seekbar and the player follow it,
			// so the user previews the new start frame.
			if(minValue.intValue() != mRange[0])
			{
			    if(mRangeSeekbar.isSeekThumbEnabled()) {
			        mRangeSeekbar.setSeekProgress(minValue.intValue());
                }
                if(mSeekBar.getVisibility() == View.VISIBLE) {
			        mSeekBar.setProgress(minValue.intValue());
                }
                mRange[0] = minValue.intValue();
				RangeSeekMediaController.this.seekToProgress(mRange[0]);
			}

			// The end handle works the same way: the preview jumps to the new end frame.
			if(maxValue.intValue() != mRange[1])
			{
                if(mRangeSeekbar.isSeekThumbEnabled()) {
                    mRangeSeekbar.setSeekProgress(maxValue.intValue());
                }
                if(mSeekBar.getVisibility() == View.VISIBLE) {
                    mSeekBar.setProgress(maxValue.intValue());
                }
				mRange[1] = maxValue.intValue();
				seekToProgress(mRange[1]);
			}

		}

		@Override
		public void onRangeTrackingStopped() {
			//end for dragging RangeSeekbar thumb
			endSeek();
			mRangeSeekbar.setSeekThumbVisibility(View.VISIBLE);
			if(mThumbnailExtractor != null && mActivity != null && mUri != null && mPosition != -1) {
				mThumbnailExtractor.requestWritePermission(mActivity, mActivity.getContentResolver(), Collections.singletonList(mUri),
					mPosition, this::onWritePermissionResult);
			}
		}

		@Override
		public void onRangeTrackingStarted() {
			//startSeek for dragging RangeSeekbar thumb
			beginSeek();
			mRangeSeekbar.setSeekThumbVisibility(View.INVISIBLE);
			// This snapshot is what onWritePermissionResult restores after tracking stops.
			mRangeAtDragStart[0] = mRange[0]; // save first range
			mRangeAtDragStart[1] = mRange[1]; // save second range
		}
	};

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void initControllerView(final View rootView)
	{
		mRootView = findViewById(R.id.activity_multimedia_controller_root);
		mPauseButton = rootView.findViewById(R.id.media_controller_pause);
		if(mPauseButton != null)
		{
			mPauseButton.setOnClickListener(pauseClickListener);
		}

		mSeekBar = rootView.findViewById(R.id.media_controller_seekbar);
		if(mSeekBar != null)
		{
			mSeekBar.setOnSeekBarChangeListener(mSeekListener);
			mSeekBar.setMax(MAX_PROGRESS);
		}

		mRangeSeekbar = rootView.findViewById(R.id.media_controller_rangebar);
		if(mRangeSeekbar != null)
		{
			mRangeSeekbar.setOnRangeSeekbarChangeListener(mRangeSeekbarListener);
			mRangeSeekbar.setMaxValue(MAX_PROGRESS);
			// The range bar's own seek thumb shares the seekbar listener, so both controls end up
			// in seekToProgress.
			mRangeSeekbar.setOnSeekBarChangeListener(mSeekListener);
			mRangeSeekbar.setMinStartValue(mRange[0]).setMaxStartValue(mRange[1]).apply();
		}

		mCurrentTime = rootView.findViewById(R.id.media_controller_current_time);
		mTotalTime = rootView.findViewById(R.id.media_controller_total_time);
		mGameTimelineView = rootView.findViewById(R.id.game_event_timeline);


	}

	/**
	 * Pause audio playback if it isn't in a "play range". {@link #isRangeActionActive() }
	 */
	public void pauseAudio()
	{
		// While a range action is active, audio pause, seek and start calls are ignored here.
		if(mAudioPlayer != null && !isRangeActionActive())
		{
			mAudioPlayer.pause();
		}
	}

	/**
	 * Seek the audio player to a location, if its not in a "play range". {@link #isRangeActionActive() }
	 */
	public void seekAudio(int position)
	{
		if(mAudioPlayer != null && !isRangeActionActive())
		{
			// A negative position, or a controller not set to seek closest, falls back to the
			// plain seekTo.
			if(position < 0 || !mSeekClosest)
			{
				mAudioPlayer.seekTo(position);
			}
			else
			{
				mAudioPlayer.seekTo(position,
						MediaPlayer.SEEK_CLOSEST);
			}
		}
	}

	/**
	 * Start audio playback if it isn't in a "play range". {@link #isRangeActionActive() }
	 */
	public void startAudio()
	{
		if(mAudioPlayer != null && !isRangeActionActive())
		{
			mAudioPlayer.start();
		}
	}

	/**
	 * Update the seek position.
	 */
	public void updateSeekPosition()
	{
		if(mRangeSeekbar.isSeekThumbEnabled())
		{
			mPlayPosition = mRange[0];
		}
		else
		{
			mPlayPosition = 0;
		}
	}

	/**
	 * Seeks to the current saved play position
	 *
	 * @param speed the target speed of the media player.
	 */
	public void seekToPlayPosition(float speed)
	{
		// This converts the saved 0–1000 position to ms. For example, position 333 with a 9000 ms
		// clip gives 2997 ms.
		long msProgress = (long) (mPlayPosition * (mMediaPlayer.getDuration() / (double) MAX_PROGRESS));

		// Seeking happens only when the saved position is ahead of the player or the seek thumb
		// left the range. Otherwise playback resumes where the player already is.
		if(msProgress > mMediaPlayer.getCurrentPosition() ||
				mRangeSeekbar.isSeekOutOfRange())
		{
			seekMediaPlayer((int) msProgress);
		}

		applyPlaybackSpeed(speed, mVolume, false);

		updateSeekPosition();
	}

	/**
	 * @see #setMediaPlayer(MediaPlayer)
	 */
	public void setMediaPlayerInternal(MediaPlayer mediaPlayer, boolean seekClosest){
		Log.d("RangeSeekMediaController","setMediaPlayer: SeekClosest=" + seekClosest);
		mMediaPlayer = mediaPlayer;
		mSeekClosest = seekClosest;
		updatePlayPauseButton();
		updateSeekPosition();
	}

	/**
	 * Set the target speed and volume for the media player.
	 * This should be called to apply user changes made prior to {@link #play()} is called
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void applyPlaybackSpeed(float speed, float volume, boolean skipMute)
	{
		if(mMediaPlayer != null)
		{
			// set speed
			if(mMediaPlayer.getPlaybackParams().getSpeed() != speed)
			{
				mMediaPlayer.setPlaybackParams(
						mMediaPlayer.getPlaybackParams().setSpeed(speed).setPitch(speed));
			}

			mSpeed = speed;
			mVolume = volume;
		}
	}

	private void syncRangeHandles()
	{
		// When the seek thumb drifts outside the range, playback pauses only if the user is
		// holding it. The saved position then snaps back to the range start.
		if(mRangeSeekbar.isSeekOutOfRange())
		{
			if(mRangeSeekbar.isSeekThumbPressed())
			{
				pause();
			}

			updateSeekPosition();
		}
	}

	/**
	 * Check if the progress is within the range values. If it is, start the range action.
	 * Otherwise, end the range action.
	 */
	private void updateRangeAction(int progress)
	{
		// Equal handles mean an empty range, so no range action can be active.
		if(mRange[0] == mRange[1])
		{
			// No range activity. End range action, if any.
			endRangeAction();
			return;
		}

		// Both bounds are inclusive: progress equal to either handle still counts as inside.
		if(progress < mRange[0] || progress > mRange[1])
		{
			endRangeAction();
		}
		else
		{
			startRangeAction();
		}
	}

	private String stringForTime(long timeMs){
		// For example, 65000 ms gives "01:05" and 3725000 ms gives "1:02:05".
		int totalSeconds = (int) timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if(hours > 0){
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}else{
			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	/**
	 * Set the media player position.
	 */
	private void seekToProgress(int progress)
	{
		if(mMediaPlayer == null)
		{
			return;
		}

		try
		{
			/*
			 * Assume 0~1000 range of progress
			 */
			long duration = mMediaPlayer.getDuration();
			// The multiplication is done in long before dividing. For example, a 60000 ms clip at
			// progress 250 gives 15000 ms.
			long msProgress = duration * progress / MAX_PROGRESS;
			seekMediaPlayer((int) msProgress);
			mPlayPosition = progress;

			updateTimeLabels(msProgress, duration);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			resetOnError();
		}
	}

	/**
	 * Seek the media player to a location
	 */
	public void seekMediaPlayer(int position)
	{
		if (mSeekClosest) {
			mMediaPlayer.seekTo(position,
					MediaPlayer.SEEK_CLOSEST);
		}
		else
		{
			mMediaPlayer.seekTo(position);
		}

		seekAudio(position);
	}

	/**
	 * Set the progress view of the seekbar / rangebar
	 *
	 * @return the current media player progress
	 */
	private int syncPlaybackProgress()
	{
		// While the user seeks, the bars are left untouched so the drag is not overwritten by the
		// player position.
		if(mMediaPlayer == null || mSeeking)
		{
			return 0;
		}

		int currentPosition = mMediaPlayer.getCurrentPosition();
		int duration = mMediaPlayer.getDuration();

		// Update the range bar to correct position and range
		if(mMinRange > 0)
		{
			float minGap =
					(duration >= mMinRange * MAX_PROGRESS) ? 1.0f : (mMinRange * MAX_PROGRESS) / duration;
			mRangeSeekbar.setGap(minGap)
					.setMinStartValue(minGap > 333f ?
									CENTER_PROGRESS - minGap / 2 : mRange[0])
					.setMaxStartValue(minGap > 333f ?
									CENTER_PROGRESS + minGap / 2 : mRange[1])
					.apply();
			if(minGap > 333f)
			{
				// apply() does not reach mRange (the listener skips programmatic changes).
				mRange[0] = (int) (CENTER_PROGRESS - minGap / 2);
				mRange[1] = (int) (CENTER_PROGRESS + minGap / 2);
			}
			// The minimum range is applied on the first tick after setMinRange, once the duration
			// is known. It is then cleared so it applies only once.
			mMinRange = 0;
		}

		// A zero duration (player not ready) skips the progress math.
		if(duration > 0)
		{
			// For example, 15000 ms of a 60000 ms clip gives progress 250.
			long pos = (long) (currentPosition / (double) duration * MAX_PROGRESS);
			if(mRangeSeekbar.isSeekThumbEnabled())
			{
				mRangeSeekbar.setSeekProgress((int)pos);
			}

			if(mSeekBar.getVisibility() == View.VISIBLE)
			{
				mSeekBar.setProgress((int)pos);
			}

			mPlayPosition = (int)pos;
			if(mGameTimelineView != null)
			{
				mGameTimelineView.setTime(currentPosition);
			}

			updateRangeAction(mPlayPosition);

			syncRangeHandles();
		}

		updateTimeLabels(currentPosition, duration);
		return currentPosition;
	}

	/**
	 * Reset the controller
	 */
	private void resetOnError()
	{
		// Dropping the player makes later calls fall into their null guards instead of touching a
		// failed player.
		mState = State.ERROR;
		setMediaPlayer(null);
	}

	/**
	 * Set the flag and pause if necessary when the user begins to seek
	 */
	private void beginSeek()
	{
		mSeeking = true;
		pause();
	}

	/**
	 * Resume and reset the flag when the user stops seeking
	 */
	private void endSeek()
	{
		// mSeeking is cleared before updatePlayPauseButton, so the progress loop it restarts is not
		// stopped by the seeking check.
		resume();
		mSeeking = false;
		updatePlayPauseButton();
		syncRangeHandles();
	}

	private void startRangeAction()
	{
		// The flag pairs the callbacks: onRangeStarted fires once per entry into the range, and
		// onRangeEnded once per exit.
		if(mRangeActionListener != null && !mRangeActionStarted)
		{
			mRangeActionListener.onRangeStarted();
			mRangeActionStarted = true;
		}
	}

	private void endRangeAction()
	{
		if(mRangeActionListener != null && mRangeActionStarted)
		{
			// The flag is cleared before the callback, so inside onRangeEnded isRangeActionActive
			// is already false and the audio calls take effect.
			mRangeActionStarted = false;
			mRangeActionListener.onRangeEnded();
		}
	}

	/**
	 * Query if a "play range" action is active (i.e. Video is within the ranged playback duration)
	 */
	public boolean isRangeActionActive()
	{
		return mRangeActionStarted;
	}

	/**
	 * Query if there is no media player set.
	 */
	public boolean hasNoMediaPlayer()
	{
		return (mMediaPlayer == null);
	}

	/**
	 * Reset the controller when released
	 */
	public void releaseControls()
	{
		// Listeners are detached here so no callbacks reach the host after release.
		setMediaPlayer(null);
		setAudioPlayer(null);
		setOnRangeActionListener(null);
		setOnVideoLifecycleCallbacks(null);
		setOnControllerShownListener(null);

		if(mRangeSeekbar != null)
		{
			mRangeSeekbar.release();
		}

		if(mSeekBar != null)
		{
			mSeekBar.setOnSeekBarChangeListener(null);
		}
	}

	/**
	 * Set the controller music player.
	 */
	public void setAudioPlayer(MediaPlayer audioPlayer)
	{
		Log.d("RangeSeekMediaController","setAudioPlayer");
		mAudioPlayer = audioPlayer;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		findViewById(R.id.activity_multimedia_controller_root)
				.setBackgroundColor(color);
	}

	/**
	 * Set the viewing player instance in order for the controller to control {@link MediaPlayer#pause() },
	 * {@link MediaPlayer#start() }, {@link MediaPlayer#seekTo(int) } and {@link MediaPlayer#seekTo(int, int) }
	 */
	public void setMediaPlayer(MediaPlayer mediaPlayer)
	{
		setMediaPlayerInternal(mediaPlayer, false);
	}

	/**
	 * Set a callback when a "play range" action is started and ended.
	 */
	public void setOnRangeActionListener(RangeActionListener l)
	{
		mRangeActionListener = l;
	}

	/**
	 * Set a callback when the video view is paused or resumed.
	 */
	public void setOnVideoLifecycleCallbacks(VideoLifecycleCallbacks l)
	{
		mVideoLifecycleCallbacks = l;
	}

	public void setSeekbarVisibility(int visibilityState)
	{
		if(mSeekBar != null)
		{
			mSeekBar.setVisibility(visibilityState);
		}
	}

	/**
	 * Set the volume of the video player, e.g. 0 to mute it.
	 */
	public void setVolume(float volume)
	{
		mVolume = volume;
		if(mMediaPlayer != null)
		{
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	public void setMinRange(long millis)
	{
		mMinRange = millis;
	}

	public void setRangeValues(int min, int max)
	{
		mRange[0] = min;
		mRange[1] = max;

		mRangeSeekbar.setMinStartValue(min)
				.setMaxStartValue(max)
				.apply();
	}

	@Override
	public void updatePlayPauseButton()
	{
		if(mState == State.PLAYING)
		{
			if(mPauseButton != null)
			{
				mPauseButton.setImageResource(R.drawable.asus_ic_pause);
			}

			// Refresh the progress bar
			if(mProgressHandler != null)
			{
				// This starts the 50 ms polling loop. The handler re-posts only while playing and
				// not seeking, so the loop stops by itself.
				mProgressHandler.sendEmptyMessage(MSG_DRAW_PROGRESS);
			}
		}
		else
		{
			if(mPauseButton != null)
			{
				mPauseButton.setImageResource(R.drawable.asus_ic_play);
			}

			// Stop refresh progress bar
			if(mProgressHandler != null)
			{
				mProgressHandler.removeMessages(MSG_DRAW_PROGRESS);
			}
		}
	}

	/**
	 * Update the current time and duration views.
	 *
	 * @param currentTime   current time from the player
	 * @param totalTime     the total duration from the player
	 */
	public void updateTimeLabels(long currentTime, long totalTime)
	{

		/*
		 * Check if the controller is still visible
		 * Time updates can occur after the video player is dismissed
		 * Therefore we need to make sure the text views are still visible
		 * to empty them
		 */
		if(!isShown())
		{
			return;
		}

		if(mCurrentTime != null)
		{
			mCurrentTime.setText(stringForTime(currentTime));
		}

		if(mTotalTime != null)
		{
			mTotalTime.setText(stringForTime(totalTime));
		}
	}

	@Override
	public void pause()
	{
		super.pause();

		try
		{
			if(mMediaPlayer != null && mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			resetOnError();
		}

		pauseAudio();

		if(mVideoLifecycleCallbacks != null)
		{
			mVideoLifecycleCallbacks.onPaused();
		}
	}

	@Override
	public void play()
	{
		super.play();

		try
		{
			if(mMediaPlayer != null && !mMediaPlayer.isPlaying())
			{
				// The player is moved to the saved position before starting, so playback begins at
				// the range start when the seek thumb is enabled.
				seekToPlayPosition(mSpeed);

				// This is checked again because applying playback params during the seek can
				// already start the player.
				if(!mMediaPlayer.isPlaying())
				{
					mMediaPlayer.start();
				}
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			resetOnError();
		}

		startAudio();

		if(mVideoLifecycleCallbacks != null)
		{
			mVideoLifecycleCallbacks.onResumed();
		}
	}

	@Override
	public void onCompletion() {
		super.onCompletion();

		// Draw the progress bar to the end
		if(mRangeSeekbar.isSeekThumbEnabled())
		{
			// On completion the seek thumb is put at the range end, not at MAX_PROGRESS.
			mRangeSeekbar.setSeekProgress(mRange[1]);
		}
		if(mSeekBar.getVisibility() == View.VISIBLE)
		{
			mSeekBar.setProgress(mSeekBar.getMax());
		}

	}

	/**
	 * Save the system window insets, used to pad the controller in onLayout
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
	  mSystemWindowInsets.set(insets);
	  return super.fitSystemWindows(insets);
	}

	public GameEventTimelineView getGameEventTimelineView() {
		return mGameTimelineView;
	}

	public JSONArray getJsonArrayRange(){
		JSONArray jsArray = new JSONArray();
		JSONObject jsRange = new JSONObject();
		try {
			jsRange.put("KEY_JSON_RANGE_MIN", mRange[0]);
			jsRange.put("KEY_JSON_RANGE_MAX", mRange[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsArray.put(jsRange);

		return jsArray;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.media_controller;
	}

	public int[] getRange() {
		return mRange;
	}

	public RangeSeekbar getRangeSeekBar() {
		return mRangeSeekbar;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mRootView != null) {
			int leftInset = mSystemWindowInsets.left;
			int rightInset = mSystemWindowInsets.right;
			int bottomInset = mSystemWindowInsets.bottom;
			// A zero bottom inset falls back to 12dp of padding so the controls do not sit on the
			// screen edge.
			mRootView.setPadding(leftInset, 0, rightInset, bottomInset == 0 ?
					dpToPx(12f, getContext()) : bottomInset);
		}
		if (mGameTimelineView != null) {
			// The timeline is inset by the bar margin plus a thumb width, so its x-positions line
			// up with the range bar track.
			int progressMargin = getContext().getResources().getDimensionPixelSize(R.dimen.media_controller_rangebar_margin)
					+ getContext().getResources().getDimensionPixelSize(R.dimen.trimmer_thumb_width);
			mProgressBounds.set(progressMargin, 0, r - l - progressMargin, b - t);
			mGameTimelineView.setProgressBarRect(mProgressBounds);
		}
		// The bottom 200dp, clamped at the top of short views, is excluded from system back
		// gestures so handle drags are not taken as gestures. The one list is reused on every
		// layout.
		mGestureExclusionRects.get(0).set(l, Math.max(0, getHeight() - dpToPx(200f, getContext())), r, getHeight());
		Log.v("RangeSeekMediaController", "setSystemGestureExclusionRects: " + mGestureExclusionRects.get(0));
		setSystemGestureExclusionRects(mGestureExclusionRects);
	}

	public void setRange(JSONArray jsArray){
		try {
			for(int i=0;i<jsArray.length();i++){
				JSONObject jsRange = jsArray.getJSONObject(i);

				// With several entries, the last one wins. If a key is missing, the values read so
				// far are still applied below.
				mRange[0]=jsRange.getInt("KEY_JSON_RANGE_MIN");
				mRange[1]=jsRange.getInt("KEY_JSON_RANGE_MAX");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mRangeSeekbar.setMinStartValue(mRange[0])
				.setMaxStartValue(mRange[1])
				.apply();
	}

	private Handler mProgressHandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			switch(msg.what)
			{
				case MSG_DRAW_PROGRESS:
					if(mMediaPlayer == null)
					{
						return;
					}

					try
					{
						syncPlaybackProgress();
						if(!mSeeking && mMediaPlayer.isPlaying())
						{
							Message newMsg = obtainMessage(MSG_DRAW_PROGRESS);
							sendMessageDelayed(newMsg, DRAW_PROGRESS_INTERVAL);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						resetOnError();
					}
					break;
			}
		}
	};
}
