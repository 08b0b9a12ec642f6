/*
 * A RelativeLayout panel that records up to MAX_SECONDS of microphone audio into an album folder,
 * plays it back and deletes it, keeping the recording's metadata in a plist dictionary handed in
 * by setModel. The central round button picks its action from current state: stop whatever is
 * running, else play if the dictionary names a file, else record. Each action first asks the
 * hosting BaseActivity for permissions, then moves mState through setState, which updates the
 * button drawable and relabels title, timer and delete button via refreshContent. A
 * java.util.Timer counts seconds on a background thread and posts label updates to the UI thread.
 * setModel must come before user interaction, since recording, playback and stop read mPath and
 * mData directly.
 */
package com.dordanor.Album;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.PermissionsRequester;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecordingView extends RelativeLayout {

	/**
	 * Caps recording and playback length: the timer calls stop once the count reaches it. It is
	 * also shown as the total while no audio exists.
	 */
	private static final int MAX_SECONDS = 60;
	public static final int DEFAULT_HEIGHT = 200;
	private static final int RECORD_ICON_SIZE = 70;
	/**
	 * Every recording is written to this one name inside mPath, and stop stores the same name
	 * under KEY_AUDIO_FILE.
	 */
	private static final String AUDIO_FILENAME = "soundtrack.m4a";
	/**
	 * Presence of this key alone decides hasAudio. The length is stored in seconds as an Integer,
	 * the timestamp in milliseconds.
	 */
	private static final String KEY_AUDIO_FILE = "AudioFile";
	private static final String KEY_AUDIO_LENGTH = "AudioLength";
	private static final String KEY_AUDIO_TIMESTAMP = "AudioTimestamp";
	/**
	 * Syncing covers the wait for a cloud download before playback; refreshContent gives it the
	 * same title as Playing.
	 */
	public enum State {
		Off,
		Recording,
		Playing,
		Syncing
	}
	/**
	 * Fired after a recording is saved in stop or removed in deleteAudio, i.e. whenever this view
	 * has changed the caller's dictionary; playback never fires it.
	 */
	public interface VoiceRecordingCallback {
		void onRecordingChanged();
	}
	// UI
	private VoiceRecordingBgDrawable mVoiceRecordingDrawable;
	private Label mTitleLabel;
	private Label mRunTimeLabel;
	private Label mSlashTimeLabel;
	private Label mTotalTimeLabel;
	private ImageView mDeleteIcon;
	/**
	 * Album mode gives a light background, an invisible microphone icon, a centred title and a
	 * title that stays in the secondary color.
	 */
	private boolean inAlbumView;

	// Data
	private State mState = State.Off;
	/**
	 * Dictionary owned by the caller; audio keys are added and removed in place rather than on a
	 * copy.
	 */
	private NSDictionary mData;
	private File mPath;
	/**
	 * mPlayer and mRecorder are non-null only while playback or recording runs, and the click
	 * handler and timer ticks read that as "busy".
	 */
	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;
	private VoiceRecordingCallback mCallback;
	private final BaseActivity mActivity;

	// Internal
	private Timer mTimer;
	/**
	 * Incremented on the Timer thread and read on the UI thread.
	 */
	private int secondsCount;

	public VoiceRecordingView(BaseActivity activity, boolean inAlbumView) {
		super(activity);
		mActivity = activity;
		this.inAlbumView = inAlbumView;
		init();
	}

	/**
	 * Rebuilds all state-dependent UI. Example: saved audio of 42 s in state Off gives title "Play
	 * saved recording", a lone centred "00:42" and an enabled, accent-tinted delete icon.
	 * mDeleteIcon is used unchecked because init always creates it.
	 */
	public void refreshContent() {
		if (mVoiceRecordingDrawable != null) {
			mVoiceRecordingDrawable.setHasAudio(hasAudio());
		}
		updateTimeLayout();
		if (mTitleLabel != null) {
			String titleText = null;
			switch (mState) {
				case Off:
					titleText = StringsLocalizer.Localize(hasAudio() ? "Play saved recording" :
					"Add voice captions to this album");
					break;
				case Recording:
					titleText = StringsLocalizer.Localize("Recording...");
					break;
				case Playing:
				case Syncing:
					titleText = StringsLocalizer.Localize("Playing...");
					break;
			}
			mTitleLabel.setText(titleText);
			// The accent color marks an active state, but only outside album view.
			mTitleLabel.setColor(mState == State.Off || inAlbumView ? StyleGuide.COLOR.TEXT_SECONDARY : StyleGuide.COLOR.TEXT_ACCENT);
		}
		boolean enableDeleteButton = hasAudio() && mState == State.Off;
		mDeleteIcon.getDrawable().setTint(enableDeleteButton ? StyleGuide.COLOR.TEXT_ACCENT : StyleGuide.COLOR.ELEMENT);
		mDeleteIcon.setEnabled(enableDeleteButton);
	}

	/**
	 * With saved audio and state Off, slash and total are hidden so the run label shows just the
	 * stored length; otherwise the run label starts at the stored length or 0 and the total shows
	 * the stored length or MAX_SECONDS. Example: no audio gives "00:00 / 01:00".
	 */
	private void updateTimeLayout() {
		boolean showOnlyTotal = hasAudio() && mState == State.Off;
		int totalLength = -1;
		if (hasAudio()) {
			// Throws NullPointerException if the dictionary has the file key but no length key.
			totalLength = (int) Objects.requireNonNull(mData.get(KEY_AUDIO_LENGTH)).toJavaObject();
		}
		if (mSlashTimeLabel != null) {
			mSlashTimeLabel.setVisibility(showOnlyTotal ? View.GONE : View.VISIBLE);
		}
		if (mTotalTimeLabel != null) {
			mTotalTimeLabel.setVisibility(showOnlyTotal ? View.GONE : View.VISIBLE);
			// A stored length of 0 fails the > 0 test, so the total falls back to 01:00.
			setTimeString(mTotalTimeLabel, totalLength > 0 ? totalLength : MAX_SECONDS);
		}
		if (mRunTimeLabel != null) {
			setTimeString(mRunTimeLabel, totalLength > 0 ? totalLength : 0);
			// Right gravity keeps the running time against the slash; centre is used when it
			// stands alone.
			mRunTimeLabel.setGravity(Gravity.BOTTOM | (showOnlyTotal ? Gravity.CENTER : Gravity.RIGHT));
		}
	}

	/**
	 * Swaps the model and refreshes, without stopping any recording or playback in progress.
	 */
	public void setModel(File path, NSDictionary data) {
		mData = data;
		mPath = path;
		refreshContent();
	}

	public void setCallback(VoiceRecordingCallback callback) {
		mCallback = callback;
	}

	private void init()
	{
		mVoiceRecordingDrawable = new VoiceRecordingBgDrawable(getContext());
		// Density turns dp into pixels: at density 2.0, padding is 30 px and the minimum icon size
		// 80 px.
		float scale = getContext().getResources().getDisplayMetrics().density;
		int padding = (int) (15 * scale);
		setBackgroundColor(inAlbumView ? StyleGuide.COLOR.BACKGROUND_LIGHT : Color.WHITE);
		setPadding(0, 0, 0, 0);
		int iconSize = (int) (40 * scale);

		// icon
		Drawable audioIconDrawable = IconFactory.getIconDrawable("item/field/recording", StyleGuide.COLOR.ELEMENT);
		int iconWidth = audioIconDrawable.getMinimumWidth();
		iconSize = Math.max(iconWidth, iconSize);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconSize + (padding * 2), iconSize + (padding * 2));
		int horizontalDirection = StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
		layoutParams.addRule(horizontalDirection);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		ImageView audioIcon = new ImageView(getContext());
		audioIcon.setPadding(0, 0, 0, 0);
		audioIcon.setImageDrawable(audioIconDrawable);
		audioIcon.setScaleType(ImageView.ScaleType.CENTER);
		audioIcon.setLayoutParams(layoutParams);
		addView(audioIcon);
		audioIcon.setId(View.generateViewId());
		// INVISIBLE rather than GONE keeps the icon in layout, since the title's ALIGN_BOTTOM rule
		// is anchored to it.
		audioIcon.setVisibility(inAlbumView ? View.INVISIBLE : View.VISIBLE);

		// label
		mTitleLabel = new Label(getContext());
		mTitleLabel.setBackgroundColor(Color.TRANSPARENT);
		mTitleLabel.setGravity(Gravity.CENTER_VERTICAL | (inAlbumView ? Gravity.CENTER_HORIZONTAL : 0));
		mTitleLabel.setPadding(StyleGuide.isRTLLanguage() ? padding : 0, 0,StyleGuide.isRTLLanguage() ? 0: padding, 0);

		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (!inAlbumView) {
			// Verb 0 is RelativeLayout.LEFT_OF, so in RTL the title sits to the left of the icon
			// instead of to its right.
			layoutParams.addRule(StyleGuide.isRTLLanguage() ? 0 : RelativeLayout.RIGHT_OF, audioIcon.getId());
		}
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, audioIcon.getId());
		layoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		// A subject of -1 is RelativeLayout.TRUE, so this is a plain ALIGN_PARENT_TOP rule.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		mTitleLabel.setLayoutParams(layoutParams);
		this.addView(mTitleLabel);
		mTitleLabel.setId(View.generateViewId());

		// action button
		int actionButtonSize = RECORD_ICON_SIZE;
		Drawable actionButtonDrawable = IconFactory.getIconDrawable("elements/record_audio", Color.WHITE);
		int actionButtonWidth = actionButtonDrawable.getMinimumWidth();
		// The button is 70 dp or the drawable's own width, whichever is larger.
		actionButtonSize = Math.max(actionButtonWidth, (int)(actionButtonSize * scale));

		layoutParams = new RelativeLayout.LayoutParams(actionButtonSize, actionButtonSize);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView actionIcon = new ImageView(getContext());
		actionIcon.setLayoutParams(layoutParams);
		// The button's look comes entirely from this shared drawable, which setState and
		// refreshContent update.
		actionIcon.setBackground(mVoiceRecordingDrawable);
		addView(actionIcon);
		actionIcon.setId(View.generateViewId());

		// Any live player or recorder means the tap is a stop; otherwise saved audio is played,
		// and an empty model starts a recording.
		actionIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecorder != null || mPlayer != null) {
					stop();
					return;
				}
				if (VoiceRecordingView.this.hasAudio()) {
					playAudio();
				} else {
					record();
				}
			}
		});


		Drawable trashIconDrawable = IconFactory.getIconDrawable("action/delete_audio_album", StyleGuide.COLOR.ELEMENT);
		int trashIconHeight = trashIconDrawable.getMinimumHeight();
		// iconSize now holds the trash height, reused for the delete button's square bounds.
		iconSize = trashIconHeight;

		layoutParams = new RelativeLayout.LayoutParams(iconSize + (padding * 2), iconSize + (padding * 2));
		int trashStart = StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
		layoutParams.addRule(trashStart);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mDeleteIcon = new ImageView(getContext());
		mDeleteIcon.setImageDrawable(trashIconDrawable);
		mDeleteIcon.setScaleType(ImageView.ScaleType.CENTER);
		mDeleteIcon.setLayoutParams(layoutParams);
		mDeleteIcon.setPadding(padding, padding, padding, padding);
		addView(mDeleteIcon);
		mDeleteIcon.setId(View.generateViewId());

		mDeleteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!VoiceRecordingView.this.hasAudio()) {
					return;
				}
				// Deletion asks for write permission first, then a confirmation dialog; only the
				// dialog's confirm button reaches deleteAudio.
				mActivity.requestPermissionsIfNeeded(new PermissionsRequester() {

					@Override
					public String[] requiredPermissions() {
						return new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
						};
					}

					@Override
					public void onGrantedPermissions(boolean required) {
						PopupMessageDialogFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "DIALOG",
								"main/delete", "Delete audio recording?", "", "Delete", "Cancel", new OnClickListener() {
									@Override
									public void onClick(View v) {
										deleteAudio();
									}
								});
					}

					@Override
					public void onDeniedPermissions(boolean required) {
						UIUtils.showPermissionDialog(mActivity);
					}
				});
			}
		});

		// Time section
		LinearLayout timeAndSoundLayout = new LinearLayout(getContext());
		timeAndSoundLayout.setOrientation(LinearLayout.HORIZONTAL);
		timeAndSoundLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		// Run and total labels share this fixed width so the slash stays centred whatever the
		// digits.
		LinearLayout.LayoutParams timeAndSoundLP = new LinearLayout.LayoutParams(UIUtils.dpToPxi(RECORD_ICON_SIZE, getContext()), LayoutParams.WRAP_CONTENT);

		mRunTimeLabel = new Label(getContext());
		this.setTimeString(mRunTimeLabel, 0);
		mRunTimeLabel.setColor(StyleGuide.COLOR.TEXT_ACCENT);
		mRunTimeLabel.setBackgroundColor(Color.TRANSPARENT);
		mRunTimeLabel.setLayoutParams(timeAndSoundLP);
		timeAndSoundLayout.addView(mRunTimeLabel);

		LinearLayout.LayoutParams timePartsLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mSlashTimeLabel = new Label(getContext());
		mSlashTimeLabel.setText(" / ");
		mSlashTimeLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
		mSlashTimeLabel.setBackgroundColor(Color.TRANSPARENT);
		mSlashTimeLabel.setLayoutParams(timePartsLP);
		mSlashTimeLabel.setGravity(Gravity.CENTER|Gravity.BOTTOM);
		timeAndSoundLayout.addView(mSlashTimeLabel);

		mTotalTimeLabel = new Label(getContext());
		// init runs in the constructor before setModel, so mData is still null here and this shows
		// MAX_SECONDS; setModel corrects it through refreshContent.
		int totalTime = (hasAudio() ? (int)Objects.requireNonNull(mData.get(KEY_AUDIO_LENGTH)).toJavaObject() : MAX_SECONDS);
		this.setTimeString(mTotalTimeLabel, totalTime);
		mTotalTimeLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
		mTotalTimeLabel.setBackgroundColor(Color.TRANSPARENT);
		mTotalTimeLabel.setLayoutParams(timeAndSoundLP);
		mTotalTimeLabel.setGravity(Gravity.LEFT|Gravity.BOTTOM);
		timeAndSoundLayout.addView(mTotalTimeLabel);

		// Sized to the trash icon's height and aligned to its top and bottom, so the times share
		// the delete button's row.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, trashIconHeight);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, mDeleteIcon.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mDeleteIcon.getId());
		timeAndSoundLayout.setLayoutParams(layoutParams);

		timeAndSoundLayout.setPadding(0, 0, 0, padding);
		addView(timeAndSoundLayout);
	}

	/**
	 * Splits seconds into minutes and remainder: 75 gives "01:15", 60 gives "01:00".
	 */
	private void setTimeString(TextView label, int timeInSeconds) {
		int minutes = timeInSeconds/60;
		int seconds = timeInSeconds%60;
		label.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
	}

	/**
	 * With a delay of 0 the first tick runs at once, so the count reads 1 right after start and
	 * MAX_SECONDS is reached about 59 s later.
	 */
	private void startTimer() {
		mTimer = new Timer();
		// Keeps the display awake for as long as the timer runs.
		setKeepScreenOn(true);
		secondsCount = 0;
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				incrementSecond();
		}
		}, 0, 1000);
	}

	/**
	 * Cancelling stops future ticks, but a Runnable already posted to the UI thread may still run;
	 * incrementSecond's busy check absorbs it.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		secondsCount = 0;
		setKeepScreenOn(false);
	}

	/**
	 * Runs on the Timer thread; only the label update and stop are posted to the UI thread.
	 */
	private void incrementSecond()
	{
		secondsCount++;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (secondsCount >= MAX_SECONDS) {
					stop();
					return;
				}
				// Drops ticks that arrive after stop has already released the player or recorder.
				if (mRecorder == null && mPlayer == null) {
					return;
				}
				setTimeString(mRunTimeLabel, secondsCount);
			}
		});
	}

	/**
	 * Checks only the dictionary key, not whether the file exists locally.
	 */
	private boolean hasAudio() {
		return mData != null && mData.containsKey(KEY_AUDIO_FILE);
	}

	private void playAudio() {
		mActivity.requestPermissionsIfNeeded(new PermissionsRequester() {
			@Override
			public String[] requiredPermissions() {
				return new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE
				};
			}

			@Override
			public void onGrantedPermissions(boolean required) {
				// The file name comes from the dictionary, so playback uses whatever name stop
				// saved.
				String filePath = mPath.getAbsolutePath() + "/" + Objects.requireNonNull(mData.get(KEY_AUDIO_FILE)).toString();
				File localAudio = new File(filePath);
				if (!localAudio.exists()) {
					// A missing local copy is fetched first; playback starts only if the download
					// reports success.
					setState(State.Syncing);
					CloudUploader.getInstance().downloadFile(filePath, null, false, new CloudUploader.FileDownloadCallback() {
						@Override
						public void afterDownload(String filePath, boolean success) {
							if (success) {
								playInternal(filePath);
							}
						}
					});
				} else {
					playInternal(filePath);
				}
			}
			@Override
			public void onDeniedPermissions(boolean required) {
				UIUtils.showPermissionDialog(mActivity);
			}
			// setState runs before prepare so the UI shows Playing at once; on IOException the
			// player is released and state returns to Off.
			private void playInternal(String filePath) {
				setState(State.Playing);
				EventLogger.logEvent("AUDIO_PLAY");
				mPlayer = new MediaPlayer();
				try {
					mPlayer.setDataSource(filePath);
					mPlayer.prepare();
					startTimer();
					mPlayer.start();
					// Natural end of the file goes through stop, which releases the player and
					// resets the timer.
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stop();
						}
					});
				} catch (IOException e) {
					Log.e("Error", "Player prepare() failed");
					mPlayer.release();
					mPlayer = null;
					setState(State.Off);
				}
			}
		});
	}

	private void record() {
		mActivity.requestPermissionsIfNeeded(new PermissionsRequester() {
			@Override
			public String[] requiredPermissions() {
				return new String[] {
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
			}

			@Override
			public void onGrantedPermissions(boolean required) {
				// Recording is shown before prepare; a failed prepare releases the recorder and
				// reverts to Off.
				setState(State.Recording);
				mRecorder = new MediaRecorder();
				// MediaRecorder needs this order: source, then output format, then encoder and
				// output file, then prepare and start.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mRecorder.setOutputFile(mPath.getAbsolutePath() + "/" + AUDIO_FILENAME);

				try {
					mRecorder.prepare();
				} catch (IOException e) {
					Log.e("Error", "Recorder prepare() failed");
					mRecorder.release();
					mRecorder = null;
					setState(State.Off);
					return;
				}
				startTimer();
				mRecorder.start();
				EventLogger.logEvent("AUDIO_RECORD_START");
			}

			@Override
			public void onDeniedPermissions(boolean required) {
				EventLogger.logEvent("AUDIO_NO_PERMISSIONS");
				UIUtils.showPermissionDialog(mActivity);
			}
		});
	}

	/**
	 * Safe to call when idle: only the timer and state are reset. Metadata is written only if the
	 * recorder's own stop succeeds, while release always runs in finally.
	 */
	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				mData.put(KEY_AUDIO_FILE, AUDIO_FILENAME);
				// Read before stopTimer below zeroes the count, so the saved length is the last
				// tick value.
				mData.put(KEY_AUDIO_LENGTH, Integer.valueOf(secondsCount));
				mData.put(KEY_AUDIO_TIMESTAMP, Long.valueOf(System.currentTimeMillis()));
				EventLogger.logEvent("AUDIO_RECORD_DONE", secondsCount);
				if (mCallback != null) {
					mCallback.onRecordingChanged();
				}
			} catch (Exception stopException) {
				Log.w("VoiceRecordingView", "Recording stop failed: " + stopException.getMessage());
			} finally {
				mRecorder.release();
				mRecorder = null;
			}
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		stopTimer();
		setState(State.Off);
	}

	/**
	 * Removes the file and all three keys, then updates the drawable and tells the callback that
	 * the model changed.
	 */
	private void deleteAudio() {
		if (!hasAudio()) {
			return;
		}
		EventLogger.logEvent("AUDIO_DELETE");
		File audioFile = new File(mPath, Objects.requireNonNull(mData.get(KEY_AUDIO_FILE)).toString());
		audioFile.delete();
		mData.remove(KEY_AUDIO_FILE);
		mData.remove(KEY_AUDIO_LENGTH);
		mData.remove(KEY_AUDIO_TIMESTAMP);
		mVoiceRecordingDrawable.setHasAudio(false);
		setState(State.Off);
		// Forces the button drawable to redraw without waiting for the next layout pass.
		mVoiceRecordingDrawable.invalidateSelf();
		PopupMessageDialogFragment.showAutoDisappearingMessage(mActivity, "main/done", "Deleted");
		if (mCallback != null) {
			mCallback.onRecordingChanged();
		}
	}

	/**
	 * The single path for state changes: it updates the drawable's indicator, then every label via
	 * refreshContent.
	 */
	private void setState(State state) {
		mState = state;
		if (mVoiceRecordingDrawable != null) {
			mVoiceRecordingDrawable.setIndicatorState(state, true);
		}
		refreshContent();
	}
	/**
	 * Returns true when back was used to stop recording or playback, so the caller should not
	 * handle it further.
	 */
	public boolean onBackPressed() {
		if (mState != State.Off) {
			stop();
			return true;
		}
		return false;
	}

	/**
	 * Stopping here keeps the recorder, player and timer from running once the view leaves the
	 * window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}
}
