package com.dordanor.Camera;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

// Fix an album in a background thread to avoid blocking the UI thread.
// Thanks to Looper, it's very easy to implement this by posting to a handler a message for each fix.
// This class is not thread safe. All methods (except for constructor and interface functions)
// must be executed from the main thread.
public class AlbumProcessor {

	public interface Callbacks {
		void onProgress(String status);
		void onTerminated(Album album);
	}

	private final AtomicInteger mFixCount = new AtomicInteger(0);
	private final File mAlbumFile;
	private final CloudUploader mCloudUploader;
	private final boolean mNegative;
	private final boolean mDetectJustOne;
	private final Callbacks mCallbacks;
	private Looper mLooper;
	private Handler mHandler;
	private final ConditionVariable mReady = new ConditionVariable();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Album.ProgressListener mProgressListener = new Album.ProgressListener() {
		private NumberFormat mNumberFormat = NumberFormat.getPercentInstance();

		@Override
		public boolean shouldCancel() {
			return false;
		}

		@Override
		public void onProgress(ProgressStage stage, float progress) {
			String status = StringsLocalizer.localize("Processing...");
			int percent = (int)(progress * 100);
			String progressText = NumberFormat.getNumberInstance().format(percent);
			switch (stage) {
				case DETECTION:
					status = String.format(StringsLocalizer.Localize("Detecting")+" %s%%...", progressText);
					// Near 0% and 100% the bare label is shown instead of a percentage.
					if (progress > 0.99f || progress < 0.01f) {
						status = StringsLocalizer.localize("Detecting");
					}
					break;
				case CROPPING:
					status = String.format(StringsLocalizer.Localize("Cropping")+" %s%%...", progressText);
					break;
				default:
					break;
			}

			final String finalStatus = status;
			// Progress arrives on the worker thread; callbacks are always delivered on the main
			// thread.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallbacks.onProgress(finalStatus);
				}
			});
		}
	};

	private static final int MSG_FIX_ALBUM = 1;

	private final Thread mThread = new Thread() {
		@Override
		public void run() {
			Looper.prepare();
			mLooper = Looper.myLooper();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case MSG_FIX_ALBUM:
							Album.fixAlbum(Application.get(),
										   mAlbumFile, mCloudUploader,
										   mNegative, mDetectJustOne,
										   mProgressListener);
							// The count is lowered only after fixAlbum returns, so hasPendingFixes
							// stays true while a fix is still running.
							mFixCount.decrementAndGet();
							break;
						default:
							throw new RuntimeException("Received unknown message: " + msg.what);
					}
				}
			};
			mReady.open();
			Looper.loop();

			// loop() returns only after quitSafely, which first drains every queued fix, so a
			// non-zero count here means a fix was queued without being handled.
			if (mFixCount.get() != 0) {
				throw new RuntimeException("AlbumProcessor exited with non-zero fix count (" + mFixCount.get() + ")");
			}
			// Parse the album once more so the callback gets an up to date album
			final Album album = Album.parseDirectory(mAlbumFile);
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallbacks.onTerminated(album);
				}
			});
		}
	};

	public AlbumProcessor(String albumPath, CloudUploader uploader, boolean negative, boolean detectJustOne,Callbacks callbacks) {
		mAlbumFile = new File(albumPath);
		mCloudUploader = uploader;
		mCallbacks = callbacks;
		mNegative = negative;
		mDetectJustOne = detectJustOne;

		mThread.start();
		mReady.block();
	}

	public void fixAlbum() {
		// mHandler is cleared by terminate, so calls made after terminate are dropped and nothing
		// is counted.
		if (mHandler != null) {
			// Incremented before sending so the worker can never decrement below zero.
			mFixCount.incrementAndGet();
			mHandler.sendEmptyMessage(MSG_FIX_ALBUM);
		}
	}

	public void terminate() {
		// terminate thread
		if (mLooper != null) {
			// quitSafely lets already queued fixes run before the loop exits; the final album
			// parse and onTerminated follow on the worker thread.
			mLooper.quitSafely();
			mLooper = null;
			mHandler = null;
		}
	}

	public boolean hasPendingFixes() {
		return mFixCount.get() > 0;
	}
}
