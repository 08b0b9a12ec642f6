package com.dordanor.SingleShot;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dd.plist.NSDictionary;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.dordanor.Account.AccountView;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.AutoDetectBW;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.PrintUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Of the gesture callbacks, only onSingleTapUp and onFling do any work. OnColorizationDone lets
 * ColorizationController call back into onColorizationDone when it finishes.
 */
public class ExtractedPhotoView extends FrameLayout implements GestureDetector.OnGestureListener, ColorizationController.OnColorizationDone{
	private View mFlipBtn;
	private View mShareBtn;
	private Button mColorizeBtn;
	private Button mPrintBtn;
	/**
	 * Set by recycleAll and performShrinkAnim. Once it is true, the loader thread leaves its loop
	 * and the main-thread hand-off discards any bitmap it decoded.
	 */
	boolean mIsZombie;
	private RelativeLayout actionContainer;
	/**
	 * True during the opening zoom from mBlowFrom. While it is set, dispatchDraw fades the black
	 * background in with the animation stage, and the loader thread waits 200 ms before handing
	 * off its bitmap.
	 */
	boolean mDoingBlowAnim;
	/**
	 * True during the closing zoom. It blocks flings, neighbour navigation and the full-resolution
	 * swap, fades the background out and clips the photo toward a square.
	 */
	boolean mDoingShrinkAnim;
	/**
	 * Screen rectangle the photo grows from on the first draw. dispatchDraw consumes it and sets
	 * it back to null.
	 */
	RectF mBlowFrom;
	boolean mGuiIsHidden;
	ButtonsBar mToolbar;

	/**
	 * Image-space rectangle recorded on the first move of a pan or pinch; later moves map it onto
	 * the current finger span. Null means the next performPanPinch call only records it and does
	 * not move the photo.
	 */
	RectF mPinchInitialRect;
	/**
	 * Screen position where the current one-finger gesture began. Swipe distances are measured
	 * from here.
	 */
	float mPanInitialX, mPanInitialY;
	GestureDetector mDetector;
	/**
	 * Gesture state: 0 means no gesture, 1 a one-finger pan or swipe, 2 a pinch. It is reset on
	 * finger up and on a single tap so the next touch starts fresh.
	 */
	int mNumberOfTouches;
	/**
	 * Maps bitmap pixels to view coordinates. The inverse is kept in step because performPanPinch
	 * maps touch points back into image space.
	 */
	Matrix mPhotoMatrix;
	Matrix mPhotoMatrixInvert;
	/**
	 * A nonzero value means an animation is running. Most actions return early while it is set,
	 * and worker threads spin until dispatchDraw resets it to 0 at the end of an animation.
	 */
	long mAnimEndTime;
	long mAnimStartTime;
	/**
	 * Nine raw matrix values each; dispatchDraw interpolates every value linearly from start to
	 * end into mid.
	 */
	float[] mAnimEndVals;
	float[] mAnimStartVals;
	float[] mAnimMidVals;

	Paint mAlphaPaint;
	Paint mBgPaint;
	/**
	 * Pixel size of whatever bitmap is currently in mPhoto, either the thumbnail or the
	 * full-resolution image after the swap.
	 */
	int mPhotoWidth;
	int mPhotoHeight;
	int mPhotoIndex;
	List<AnnotatedQuad> mAllPhotos;
	/**
	 * Editor view that is reused for cropping and for re-rendering after filter or rotate edits.
	 * While it is attached as a child, most actions are ignored and dispatchDraw draws only the
	 * children.
	 */
	ScannedPhotoView mScannedPhotoView;
	boolean mNeedToRemoveScannedPhotoView;
	/**
	 * Signed fraction of the view width the user has dragged: positive toward the next photo,
	 * negative toward the previous one, and ±1 when the neighbour is fully in place.
	 */
	float mNextPhotoAnimStage;
	Matrix mNextPhotoMatrix;
	/**
	 * Start and end of an animated neighbour slide. A nonzero start makes dispatchDraw animate the
	 * stage instead of the matrix, which is why callers that begin at rest use 0.01.
	 */
	float mAnimStartNextPhotoVal;
	float mAnimEndNextPhotoVal;
	/**
	 * Upper limit on the pixel count of a decoded full-resolution bitmap; the loader thread
	 * downscales anything larger.
	 */
	float mMaxSizeForFullRes;

	/**
	 * mPhoto is the bitmap that gets drawn; it starts as the thumbnail and becomes the
	 * full-resolution bitmap once dispatchDraw swaps it. mNextPhoto and mPrevPhoto hold the
	 * neighbours' thumbnails for the swipe preview.
	 */
	Bitmap mFullResPhoto;
	Bitmap mPhoto;
	Bitmap mNextPhoto;
	Bitmap mPrevPhoto;
	/**
	 * Set while an edit runs or a panel slides in; touches, taps, flings and most actions are
	 * ignored while it is true.
	 */
	boolean mBusy;
	/**
	 * Read from resources at init. They decide whether the flip and top-right share buttons
	 * appear, and they turn off the metadata text entirely.
	 */
	boolean mIsNegative;
	boolean mIsSlide;
	/**
	 * Non-null while the filters panel is shown; onBack slides it out and clears it.
	 */
	FiltersPreviewsView mFiltersPanel;
	Drawable mToolbarBg;
	ExtractedPhotoController mParentController;
	Button mBackBtn;
	Controller mLoadingController;

	/**
	 * Run once, when the first animation to complete reaches its end, then cleared.
	 */
	Runnable mAfterAnimListener;
	CloudUploader mCloudUploader;
	Button mMetadataBtn;
	String mAlbumDate;
	WindowLayout mWindowLayout;
	/**
	 * True when the photo sits at its fitted position. A tap then toggles the chrome instead of
	 * refitting, and a one-finger drag swipes instead of panning.
	 */
	boolean mShowingFullImage;

	/**
	 * Single loader thread per view. mDone is the handshake that holds the thread until the main
	 * thread has accepted or discarded its bitmap.
	 */
	Thread mLoadFullResThread;
	boolean mDone;

	/**
	 * Downward close gesture state; the position is in dp, and afterPanPinch closes the screen
	 * once it passes 80.
	 */
	boolean mDoingCloseSwipe;
	float mCloseSwipePos;

	boolean mNeedToReloadAlbum;

	private final int mStdAnimTime = 200;

	/**
	 * Created in init on the constructing thread, so worker threads post UI work through it.
	 */
	private Handler mMainThreadHandler;

	private ViewTooltip.TooltipView mShowingToolTip = null;
	private boolean mShowColorizeTooltip;
	private boolean mShowPrintTooltip;
	private boolean mShowShareTooltip;

	/**
	 * Builds the whole view tree at once through init; the photos themselves arrive later through
	 * setPhotos.
	 */
	public ExtractedPhotoView(Context context, ExtractedPhotoController parentController)
	{
		super(context);
		init(null, 0, parentController);
	}

	/**
	 * Forwards only on the main thread; a call from any other thread is logged and produces no
	 * redraw. Worker code in this class hands its updates back through post or mMainThreadHandler.
	 */
	@Override
	public void postInvalidate()
	{
		if  (Looper.myLooper() == Looper.getMainLooper())
			super.postInvalidate();
		else
			Log.d("omer", "bhhhhh");
	}

	/**
	 * The tooltip is cleared first because it is anchored to a button that may be about to hide.
	 */
	void showHideGUI()
	{
		clearToolTip();
		mGuiIsHidden = !mGuiIsHidden;
		mToolbar.setVisibility(mGuiIsHidden? View.INVISIBLE:View.VISIBLE);
		mMetadataBtn.setVisibility(mGuiIsHidden? View.INVISIBLE:View.VISIBLE);
		mBackBtn.setVisibility(mGuiIsHidden? View.INVISIBLE:View.VISIBLE);
		actionContainer.setVisibility(mGuiIsHidden? View.INVISIBLE:View.VISIBLE);
		postInvalidate();
	}

	/**
	 * When the user has zoomed or panned away, a tap animates back to the fitted view; when the
	 * photo is already fitted, the tap toggles the chrome instead.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if  (mBusy)
			return true;

		if (!mShowingFullImage)
			zoomToImage(200, 0, false);
		else
			showHideGUI();

		mNumberOfTouches = 0;
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * The threshold is 1500 dp/s, so at density 2 the fling needs more than 3000 px/s. A rightward
	 * fling (positive velocity) animates toward -1, the previous photo; a leftward fling animates
	 * toward the next. Zeroing mNextPhotoAnimStage here means afterPanPinch, which runs on the
	 * same ACTION_UP right after the detector, skips its own neighbour snap.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if  (mBusy)
			return false;

		if  (mDoingShrinkAnim)
			return false;

		float density = getResources().getDisplayMetrics().density;
		if (Math.abs(velocityX) > density * 1500)
		{
			mAnimStartTime = System.currentTimeMillis();
			mAnimEndTime = mAnimStartTime + 200;
			mAnimStartNextPhotoVal = mNextPhotoAnimStage;
			mAnimEndNextPhotoVal = velocityX > 0? -1:1;
			mPinchInitialRect = null;
			mNumberOfTouches = 0;
			mNextPhotoAnimStage = 0;
			postInvalidate();
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	public int getPhotoIndex() {
		return mPhotoIndex;
	}

	/**
	 * Returns true when the back press was consumed, so the back button pops the controller only
	 * on false. The order of checks is filters panel, then crop editor, then the busy flag.
	 */
	public boolean onBack() {
		if  (mFiltersPanel != null)
		{
			mFiltersPanel.animate().setDuration(mStdAnimTime).translationY(mFiltersPanel.getHeight()).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Removes the full-size LinearLayout wrapper that onFilters added around the
					// panel, not only the panel itself.
					removeView((View) mFiltersPanel.getParent());
					mMetadataBtn.setVisibility(View.VISIBLE);
					mFiltersPanel = null;
					mBusy = false;
				}
			});
			return true;
		}

		if (mScannedPhotoView.getParent() != null)
		{
			// The editor gets the first chance to handle back; otherwise it is detached on the
			// next draw through the flag.
			if (mScannedPhotoView.onBack())
				return true;

			mNeedToRemoveScannedPhotoView = true;
			postInvalidate();
			return true;
		}

		if  (mBusy)
			return true;

		return false;
	}

	/**
	 * Returns true at once when both the shot and its thumbnail exist locally. Otherwise it pushes
	 * a full-screen loading controller, starts both downloads with one shared callback and returns
	 * false; the caller must then return and rely on the callback to rerun the action. The Handler
	 * is created on the calling thread, so the posted runnables come back to that thread.
	 */
	boolean loadShotIfNeeded(final Runnable callback)
	{
		final String shotPath = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
		final String shotThumbPath = mAllPhotos.get(mPhotoIndex).getShotThumbFile();
		final Handler h = new Handler();
		if ((new File(shotPath)).exists() && (new File(shotThumbPath)).exists())
			return true;

		LoadingController lc = new LoadingController(mParentController.getActivity());
		lc.setFullScreen(true);
		lc.setBackDisabled(true);
		mLoadingController = lc;
		mParentController.getControllerStack().push(lc, ControllerStack.fadeTransition());
		CloudUploader.FileDownloadCallback callback2 = new CloudUploader.FileDownloadCallback() {
			@Override
			public void afterDownload(String path, boolean success) {
				if (!success)
				{
					h.post(new Runnable() {
						@Override
						public void run() {
							// Nulling mLoadingController after the first pop stops a later posted
							// runnable from popping a second controller.
							if  (mLoadingController != null)
								mParentController.getControllerStack().pop();

							mLoadingController = null;
						}
					});
				}

				// Each finished download checks for both files, so the retry is queued only once
				// the second of the two files has arrived.
				if ((new File(shotPath)).exists() && (new File(shotThumbPath)).exists())
				{
					h.post(new Runnable() {
						@Override
						public void run() {
							if  (mLoadingController != null)
								mParentController.getControllerStack().pop();

							mLoadingController = null;
							callback.run();
						}
					});
				}
			}
		};

		mCloudUploader.downloadFile(shotPath, null, false, callback2);
		mCloudUploader.downloadFile(shotThumbPath, null, false, callback2);
		return false;
	}

	/**
	 * Applies a colour filter in four steps: it sets the adjuster on the stored quad, saves the
	 * quads file, re-renders the extracted photo on a worker thread, then swaps the bitmap in on
	 * the UI thread. The available height is read here on the main thread, before the worker
	 * starts.
	 */
	void onApplyFilter(final ColorAdjuster _filter)
	{
		if  (mBusy)
			return;

		if (!loadShotIfNeeded(new Runnable() {
			@Override
			public void run() {
				onApplyFilter(_filter);
			}
		}))
			return;

		mBusy = true;
		EventLogger.logEvent("PHOTO_EDIT_COLORS");
		final int availableHeight = getHeight() - mToolbar.getHeight();

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
				final int photoNum = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
				try {
					// The quads file sits next to the shot; for example, "/a/shot.jpg" gives
					// "/a/shot_quads.txt".
					String quadsPath = path.replaceAll(".jpg", "_quads.txt");
					List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
					AnnotatedQuad.quadsFromFile(new File(quadsPath), quads, null);
					// photoNum is the position of this photo inside its shot's quad list, since
					// one shot can hold several photos.
					quads.get(photoNum).setColorAdjuster(_filter);
					// The in-memory entry is replaced with the re-read quad so that mAllPhotos
					// matches what is saved to the file.
					mAllPhotos.set(mPhotoIndex, quads.get(photoNum));
					AnnotatedQuad.saveQuadsToFile(new File(quadsPath), quads);
				} catch (Exception ex)
				{
					// Read or write errors are only logged, and the re-render below still runs.
					Log.d("omer", ex.toString());
				}

				mScannedPhotoView.setShot(path, photoNum, photoNum, availableHeight, null, null);
				final Bitmap newPhoto = mScannedPhotoView.resaveExtractedPhoto();
				// Waits for any running animation to finish, so that mPhoto is never replaced in
				// the middle of one; dispatchDraw sets mAnimEndTime back to 0 at the last frame.
				while (mAnimEndTime != 0) {
					try {
						Thread.currentThread().sleep(10);
					} catch (Exception ex) {
					}
				}
				post(new Runnable() {
					@Override
					public void run() {
						// A null matrix makes the next dispatchDraw refit the new bitmap
						// immediately with zoomToImage(0, ...).
						mPhotoMatrix = null;
						replacePhoto(newPhoto);
						mBusy = false;
						postInvalidate();
					}
				});
			}
		}, "FiltersThread").start();
	}
	/**
	 * When sharing is locked, it goes to the account flow and calls itself again afterwards.
	 * Otherwise it builds an Album from the whole list in the current shot's folder, with only the
	 * current index selected.
	 */
	void onShare()
	{
		clearToolTip();
		BaseMainActivity activity = (BaseMainActivity)getContext();
		if  (AccountView.checkLocks(AccountView.LockType.SHARE, activity))
		{
			activity.gotoAccountController("SHARE", true, new Runnable() {
				@Override
				public void run() {
					onShare();
				}
			});
			return;
		}
		String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
		Album album = new Album(mAllPhotos, new File(path).getParentFile(), false);
		ShareSelectionController shareController = new ShareSelectionController(activity, album);
		List<Integer> selected = new LinkedList<Integer>();
		selected.add(mPhotoIndex);
		shareController.setQuads(album.getQuads(), selected);
		mParentController.getControllerStack().push(shareController, mParentController.getControllerStack().fadeSlideBottomTransition());

		// Records that the user has shared, and stops this view from offering the share tooltip
		// again.
		ShareUtils.saveSharedOnPrefs();
		mShowShareTooltip = false;
	}

	/**
	 * Any pending zoom-out to fit starts first; mBusy then blocks other actions until the panel
	 * has finished sliding in.
	 */
	void onFilters()
	{
		clearToolTip();
		if  (mScannedPhotoView.getParent() != null)
			return;
		if  (mBusy)
			return;
		if  (mAnimEndTime != 0)
			return;

		zoomToImage(200, 0, false);

		mBusy = true;
		// The wrapper fills this FrameLayout, since addView without params uses match-parent
		// defaults. Being clickable, it absorbs touches that would otherwise reach the photo while
		// the panel is open.
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		this.addView(ll);
		ll.setGravity(Gravity.BOTTOM);
		ll.setClickable(true);

		boolean locked = AccountView.checkLocks(AccountView.LockType.FILTERS, getContext());

		// 110 dp plus the navigation bar; for example, density 3 and a 126 px bar give 456 px.
		final int panelHeight = (int)(110 * getResources().getDisplayMetrics().density + mWindowLayout.getNavigationHeight());
		final FiltersPreviewsView filtersView = new FiltersPreviewsView(getContext(), mAllPhotos.get(mPhotoIndex), locked, mIsNegative, mCloudUploader, new FiltersPreviewsView.Listener() {
			// An unlocked filter is applied at once. A locked filter, when the ADD_ALBUM lock is
			// set, goes through the account flow and is applied after it returns.
			@Override
			public void onNewFilter(final ColorAdjuster _filter, boolean locked) {
				if (locked)
				{
					if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, getContext())) {
						((BaseMainActivity) getContext()).gotoAccountController("FILTERS", true, new Runnable() {
							@Override
							public void run() {
								onApplyFilter(_filter);
							}
						});
						return;
					}
				}
				else
					onApplyFilter(_filter);
			}
		});
		filtersView.setPadding(0, 0, 0, mWindowLayout.getNavigationHeight());
		filtersView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight));
		ll.addView(filtersView);
		// The panel starts shifted down by its own height and slides up; mBusy is cleared only
		// when the slide ends.
		filtersView.setTranslationY(panelHeight);
		filtersView.animate().setDuration(mStdAnimTime).translationY(0).withEndAction(new Runnable() {
			@Override
			public void run() {
				mBusy = false;
			}
		});
		mMetadataBtn.setVisibility(View.INVISIBLE);
		mFiltersPanel = filtersView;
		EventLogger.logEvent("SHOW_FILTERS");
	}

	void onFlip(){
		doRotate(0, true);
	}
	/**
	 * deg is added to the stored rotation and wrapped below 360; for example, 270 + 90 gives 0.
	 * The action needs mFullResPhoto to be loaded. The preview animation starts at once with -deg,
	 * so a 90° turn selects zoomToImage's -90 corner order, and a flip selects its mirrored order.
	 */
	void doRotate(final int deg, final boolean doFlip)
	{
		clearToolTip();
		if  (mScannedPhotoView.getParent() != null)
			return;
		if  (mBusy)
			return;
		if  (mAnimEndTime != 0)
			return;
		if (mFullResPhoto == null) {
			return;
		}
		if (!loadShotIfNeeded(new Runnable() {
			@Override
			public void run() {
				doRotate(deg, doFlip);
			}
		}))
			return;

		zoomToImage(200, -deg, doFlip);
		mBusy = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
				final int photoNum = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
				int newRotation = 0;
				try {
					String quadsPath = path.replaceAll(".jpg", "_quads.txt");
					List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
					AnnotatedQuad.quadsFromFile(new File(quadsPath), quads, null);
					newRotation = quads.get(photoNum).getIntRotation() + deg;
					while (newRotation >= 360)
						newRotation -= 360;
					quads.get(photoNum).setRotation(newRotation);
					// Flipping swaps quad corners instead of touching pixels. At 0° or 180° it
					// swaps corners 1↔2 and 3↔4; at 90° or 270° it swaps 1↔4 and 2↔3, the other
					// pair of sides.
					if  (doFlip)
					{
						int x1 = quads.get(photoNum).x1;
						int y1 = quads.get(photoNum).y1;
						int x2 = quads.get(photoNum).x2;
						int y2 = quads.get(photoNum).y2;
						int x3 = quads.get(photoNum).x3;
						int y3 = quads.get(photoNum).y3;
						int x4 = quads.get(photoNum).x4;
						int y4 = quads.get(photoNum).y4;
						if  (!(newRotation == 90 || newRotation == 270))
						{
							quads.get(photoNum).x1 = x2;
							quads.get(photoNum).y1 = y2;
							quads.get(photoNum).x2 = x1;
							quads.get(photoNum).y2 = y1;
							quads.get(photoNum).x3 = x4;
							quads.get(photoNum).y3 = y4;
							quads.get(photoNum).x4 = x3;
							quads.get(photoNum).y4 = y3;
						}
						else
						{
							quads.get(photoNum).x2 = x3;
							quads.get(photoNum).y2 = y3;
							quads.get(photoNum).x1 = x4;
							quads.get(photoNum).y1 = y4;
							quads.get(photoNum).x4 = x1;
							quads.get(photoNum).y4 = y1;
							quads.get(photoNum).x3 = x2;
							quads.get(photoNum).y3 = y2;
						}
					}
					mAllPhotos.set(mPhotoIndex, quads.get(photoNum));
					AnnotatedQuad.saveQuadsToFile(new File(quadsPath), quads);
				} catch (Exception ex) {
					Log.d("omer", ex.toString());
				}

				// Height for the editor is the view height minus the toolbar and the navigation
				// bar.
				mScannedPhotoView.setShot(path, photoNum, photoNum, getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight(), null, null);
				final Bitmap newPhoto = mScannedPhotoView.resaveExtractedPhoto();

				// Same wait as in onApplyFilter: the swap below happens only after the preview
				// rotation animation has ended.
				while (mAnimEndTime != 0) {
					try {
						Thread.currentThread().sleep(10);
					} catch (Exception ex) {
					}
				}

				post(new Runnable() {
					@Override
					public void run() {
						mPhotoMatrix = null;
						replacePhoto(newPhoto);
						mBusy = false;
						postInvalidate();
					}
				});
			}
		}, "RotateThread").start();
	}
	void onRotate()
	{
		doRotate(90, false);
	}

	/**
	 * Looks at the controller just below the top of the stack and, only when it is a
	 * BaseAlbumController, opens its originals editor for this shot. If there are fewer than two
	 * controllers, the exception is logged and nothing happens.
	 */
	void onEditOrOriginalShot() {

		if  (mScannedPhotoView.getParent() != null)
			return;
		if  (mBusy)
			return;
		if  (mAnimEndTime != 0)
			return;

		try {
			EventLogger.logEvent("PHOTO_VIEW_AND_EDIT_ORIGINAL_SHOTS");
			ControllerStack cs = mParentController.getControllerStack();
			Controller c = cs.getController(cs.size() - 2);
			if  (c instanceof BaseAlbumController)
			{
				BaseAlbumController bac = (BaseAlbumController) c;
				bac.onEditOriginals(mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath());
			}
		} catch (Exception ex) {
			Log.d("omer", ex.toString());
		}
	}

	/**
	 * The new bitmap becomes both mPhoto and mFullResPhoto. The dispatchDraw swap check
	 * (mFullResPhoto != mPhoto) then stays false, and the loader thread keeps sleeping.
	 */
	void replacePhoto(Bitmap _photo)
	{
		if  (mFullResPhoto != null)
			mFullResPhoto.recycle();
		mPhoto = _photo;
		mFullResPhoto = _photo;
		mPhotoWidth = mPhoto.getWidth();
		mPhotoHeight = mPhoto.getHeight();
	}

	/**
	 * Attaches mScannedPhotoView as a child for interactive cropping; while it is attached,
	 * dispatchDraw draws only the children. The editor is detached on the next draw through the
	 * flag, not directly inside the listener.
	 */
	void onCrop()
	{
		clearToolTip();
		if  (mScannedPhotoView.getParent() != null)
			return;
		if  (mBusy)
			return;
		if  (mAnimEndTime != 0)
			return;
		if (!loadShotIfNeeded(new Runnable() {
			@Override
			public void run() {
				onCrop();
			}
		}))
			return;

		try{
			final String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
			final int photoNum = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
			final String oldExtractedName = mAllPhotos.get(mPhotoIndex).getExtractedFile();
			mScannedPhotoView.setShot(path, photoNum, photoNum, getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight(), null, null);
			addView(mScannedPhotoView);
			postInvalidate();
			mMetadataBtn.setVisibility(View.INVISIBLE);
			mScannedPhotoView.setEditDoneListener(new ScannedPhotoView.OnEditDoneListener(){
				@Override
				public void afterQuadEditDone(boolean saved, boolean didCrop) {
					if  (saved)
					{
						mPhotoMatrix = null;
						AnnotatedQuad newQuad = mScannedPhotoView.getEditedQuad();
						mAllPhotos.set(mPhotoIndex, newQuad);
						replacePhoto(mScannedPhotoView.resaveExtractedPhoto());

						// A crop that produced a new extracted file name leaves the old image and
						// thumbnails behind, so they are deleted here.
						if(!mAllPhotos.get(mPhotoIndex).getExtractedFile().equalsIgnoreCase(oldExtractedName))
							deleteOldQuad(oldExtractedName);
					}
					mMetadataBtn.setVisibility(View.VISIBLE);
					// the scanned photo view is removed on the next draw
					mNeedToRemoveScannedPhotoView = true;
					postInvalidate();
				}
			});
		}catch (Exception ex) {
			Log.d("omer", ex.toString());
		}
	}

	/**
	 * Deletes the image and its two thumbnails, which are named by replacing ".jpg"; for example,
	 * "p_1.jpg" also removes "p_1_thumb.jpg" and "p_1_thumb2.jpg". Errors are only logged.
	 */
	void deleteOldQuad(String oldExtractedName){
		try {
			FileUtils.deleteFile(new File(oldExtractedName), true);
			FileUtils.deleteFile(new File(oldExtractedName.replace(".jpg", "_thumb.jpg")), true);
			FileUtils.deleteFile(new File(oldExtractedName.replace(".jpg", "_thumb2.jpg")), true);
		}catch (Exception ex){
			Log.d("omer", String.format("error deleting file: %s", ex.toString()) );
		}
	}

	/**
	 * Removes the photo from its shot's quads file and from mAllPhotos, deletes its files, and
	 * shifts the inner indices of later photos from the same shot down by one. For example, in a
	 * shot holding photos 0, 1 and 2, deleting 1 turns the entry at 2 into 1.
	 */
	void actualDelete()
	{
		try{
			final String path = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
			final int photoNum = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
			String quadsPath = path.replaceAll(".jpg", "_quads.txt");
			List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
			AnnotatedQuad.quadsFromFile(new File(quadsPath), quads, null);

			quads.remove(photoNum);
			AnnotatedQuad.saveQuadsToFile(new File(quadsPath), quads);
			deleteOldQuad(mAllPhotos.get(mPhotoIndex).getExtractedFile());

			boolean last = false;
			if (mPhotoIndex == mAllPhotos.size() - 1)
				last = true;
			mAllPhotos.remove(mPhotoIndex);

			for (int i = 0; i < mAllPhotos.size(); i++)
			{
				String p = mAllPhotos.get(i).getShotFile().getAbsolutePath();
				int idx = mAllPhotos.get(i).getInnerPhotoIndex();
				if  (p.equalsIgnoreCase(path))
				{
					if  (idx > photoNum)
						mAllPhotos.get(i).setInnerPhotoIndex(idx - 1);
				}
			}
			// The index is moved back and then an animation toward +1 moves it forward again.
			// Deleting index 3 of 6 leaves the index at 2, and the slide ends on index 3, the
			// photo that followed the deleted one. When the last photo is deleted, the slide runs
			// toward -1 and lands on the new last photo.
			if (!last)
				mPhotoIndex--;

			mAnimStartTime = System.currentTimeMillis();
			mAnimEndTime = mAnimStartTime + 200;
			// A start of ±0.01 rather than 0 keeps dispatchDraw on the neighbour-slide branch
			// instead of the matrix branch.
			mAnimStartNextPhotoVal = last? -0.01f:0.01f;
			mAnimEndNextPhotoVal = last? -1:1;
			mNextPhotoAnimStage = 0;

			PopupMessageController.showAutoDisappearingMessage((BaseMainActivity)getContext(), "main/done", "Deleted");
			EventLogger.logEvent("DELETE_EXTRACTED");

			postInvalidate();
			// With no photos left, two controllers are popped together.
			if  (mAllPhotos.size() == 0)
				mParentController.getControllerStack().popN(2, mParentController.getControllerStack().fadeSlideBottomTransition());
		}catch (Exception ex) {
			Log.d("omer", ex.toString());
		}
	}

	/**
	 * Removal is posted to the main thread, and the field is checked again there because it may
	 * have changed before the runnable ran; any exception during removal is swallowed.
	 */
	private void clearToolTip(){
		if  (mShowingToolTip != null) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mShowingToolTip != null) {
							mShowingToolTip.clearAnimation();
							mShowingToolTip.removeNow();
							mShowingToolTip = null;
						}
					} catch (Exception ex){};
				}
			});
		}
	}

	/**
	 * The saved preference keeps the colorize tooltip from appearing in later views; the
	 * controller reports back through onColorizationDone.
	 */
	void onColorize()
	{
		clearToolTip();
		Library.getDefaultUserPrefs().put("ColoredPicture", true);
		Library.getDefaultUserPrefs().flush();
		mShowColorizeTooltip = false;
		ColorizationController colorCont = new ColorizationController(mParentController.getActivity(), this);
		colorCont.colorizeImage(mAllPhotos, mPhotoIndex);
	}

	/**
	 * Prints whatever bitmap mFullResPhoto currently holds, and records the preference that stops
	 * the print tooltip.
	 */
	void onPrint(){
		EventLogger.logEvent("PRINT_TAP");
		clearToolTip();
		Library.getDefaultUserPrefs().put("PrintedPicture", true);
		Library.getDefaultUserPrefs().flush();
		mShowPrintTooltip = false;
		PrintUtils.print(getContext(), Collections.singletonList(mFullResPhoto));
	}

	/**
	 * Builds the menu from an asset template. The share badge placeholder is filled when sharing
	 * is locked, and the print entry when the account affiliate check passes; each is an empty
	 * string otherwise. Every action first pops the menu controller and then dispatches on its
	 * tag.
	 */
	void onMore()
	{
		clearToolTip();
		if  (mScannedPhotoView.getParent() != null)
			return;
		if  (mBusy)
			return;
		if  (mAnimEndTime != 0)
			return;

		String shareButton = AccountView.checkLocks(AccountView.LockType.SHARE, getContext()) ? ", \"Badge\" : \"action/lock_big\"" : "";
		String printButton = AccountView.isHPAffiliate()? "{ \"Type\" : \"Button\", \"Text\" : \"Print this photo\", \"Icon\" : \"menu/print\", \"Style\" : \"item\",  \"ExtraHigh\" : \"YES\", \"Tag\" : \"PRINT\" }, { \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }," : "";
		HashMap<String, String> placeHolders = new HashMap<String, String>();
		placeHolders.put("<SHARE_BADGE>", shareButton);
		placeHolders.put("<PRINT_BTN>", printButton);
		String json = AssetsUtils.loadJsonFromAssets(getContext(), "memos/single_photo_menu.json", placeHolders);
		NataliTaliMemo memo = new NataliTaliMemo(getContext(), json, new NataliTaliMemo.OnActionListener() {
			@Override
			public void onAction(String tag) {
				((BaseActivity)getContext()).getControllerStack().pop();

				if  (tag.equalsIgnoreCase("DELETE_PHOTO"))
				{
					// The backup warning is left out only when the user is not upgraded and is
					// either logged out or expired.
					String s = !CloudUploader.getInstance().isUpgraded() &&
							(!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) ? null : "The backup copy of this photo will also be deleted.";
					PopupMessageController.show((BaseActivity)getContext(), "main/delete", "Delete this photo?", s,
							"Delete", "Cancel",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									actualDelete();
								}
							});
					return;
				}
				if(tag.equalsIgnoreCase("DETAILS"))
				{
					editMetadata();
					return;
				}
				if(tag.equalsIgnoreCase("VIEW_ORIGINAL"))
				{
					onEditOrOriginalShot();
					return;
				}
				if  (tag.equalsIgnoreCase("SAVE"))
					onSave();
				else if  (tag.equalsIgnoreCase("PRINT"))
					onPrint();
				else if  (tag.equalsIgnoreCase("SHARE"))
					onShare();
				else if  (tag.equalsIgnoreCase("COLORIZE"))
					onColorize();
				else if  (tag.equalsIgnoreCase("COVER"))
				{
					// Stores this photo's reorder id as the album's cover in its metadata and
					// saves the metadata again.
					Album album = mParentController.getAlbum();
					album.metadata().put("CoverPhoto", mAllPhotos.get(mPhotoIndex).getReorderId());
					boolean success = album.resaveMetadata();
					EventLogger.logEvent("ALBUM_NEW_COVER", "AlbumId", album.getId(), "Success", success);
					PopupMessageController.showAutoDisappearingMessage((BaseActivity)getContext(), "main/done", "Saved");
				}
			}
		});
		PopupMessageController.showFromBottom((BaseActivity)getContext(), memo);
	}

	/**
	 * lock is true when the SAVE check fails, so the direct-save path runs only when SAVE is
	 * unlocked; otherwise the account flow runs and then retries. With SAVE unlocked, a failing
	 * SAVE_FULL_RES check saves immediately; otherwise a two-option dialog opens. Its LOCAL_BEST
	 * choice goes through the account flow and reruns onSave.
	 */
	private void onSave() {
		boolean lock = !AccountView.checkLocks(AccountView.LockType.SAVE, getContext());
		final BaseMainActivity a = (BaseMainActivity)mParentController.getActivity();
		if (!lock)
		{
			a.gotoAccountController("CAMERAROLL", true, new Runnable() {
				@Override
				public void run() {
					onSave();
				}
			});
		}
		else
		{
			boolean lock2 = !AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, a);
			if (lock2)
			{
				QuadsSaver qs = new QuadsSaver(a);
				qs.saveQuads(Arrays.asList(mAllPhotos.get(mPhotoIndex)));
			}
			else
			{
				String json =
						"{ \"Scroll\" : [ " +
								"{ \"Type\" : \"BigSpace\" }, " +
								"{ \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
								"{ \"Type\" : \"MidSpace\" }," +
								"{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" }," +
								"{ \"Type\" : \"MidSpace\" }," +
								"{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [" +
								"{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" },"+
								"{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" } ] }," +
								"{ \"Type\" : \"MidSpace\" }, " +
								"{ \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }," +
								"{ \"Type\" : \"BigSpace\" } ] }";
				new Handler();

				NataliTaliMemo memo = new NataliTaliMemo(a, json, new NataliTaliMemo.OnActionListener() {
					@Override
					public void onAction(String tag) {
						// The dialog is shown and dismissed under the same "SAVEQUALITY" tag.
						PopupMessageDialogFragment.dismiss(a.getSupportFragmentManager(), "SAVEQUALITY");
						if  (tag.equalsIgnoreCase("LOCAL_BEST"))
						{
							a.gotoAccountController("SAVEBEST", true, new Runnable() {
								@Override
								public void run() {
									onSave();
								}
							});
						}
						if  (tag.equalsIgnoreCase("LOCAL"))
						{
							QuadsSaver qs = new QuadsSaver(a);
							qs.saveQuads(Arrays.asList(mAllPhotos.get(mPhotoIndex)));
						}
					}
				});
				PopupMessageDialogFragment.showWithMemo(a.getSupportFragmentManager(), memo, "SAVEQUALITY");
			}
		}
	}

	/**
	 * At most one tooltip appears per call, because animateToolTip refuses while another is
	 * showing, so the order here sets the priority: colorize, then print, then share. The print
	 * and share flags are cleared only when their tooltip was actually shown.
	 */
	private void animateTooltip(int isBW){
		if  (isBW == 1 && mShowColorizeTooltip)
			animateToolTip(mColorizeBtn, ViewTooltip.Position.LEFT, StringsLocalizer.localize("Colorize this photo"));
		if  (mShowPrintTooltip) {
			if (animateToolTip(mPrintBtn, ViewTooltip.Position.BOTTOM, StringsLocalizer.localize("Print photo")))
				mShowPrintTooltip = false;
		}

		if  (mShowShareTooltip) {
			// Share sits in the bottom toolbar normally, so its tooltip points up; for negatives
			// and slides it sits in the top-right group, so it points down.
			if (animateToolTip(mShareBtn, !mIsNegative && !mIsSlide ? ViewTooltip.Position.TOP : ViewTooltip.Position.BOTTOM, StringsLocalizer.localize("Share this photo")))
				mShowShareTooltip = false;
		}
	}
	/**
	 * Returns false without showing anything when the button is null, the chrome is hidden, or
	 * another tooltip is already up. The bounce is 10 px along the tooltip's axis, 500 ms per
	 * pass, repeated 7 times in reverse, about 4 s in all, while auto-hide closes the tooltip
	 * after 3 s.
	 */
	private boolean animateToolTip(View btn, ViewTooltip.Position position, String text){
		if  (btn == null)
			return false;

		if  (mGuiIsHidden)
			return false;

		if (mShowingToolTip != null)
			return false;

		float xMove, yMove;
		if (position == ViewTooltip.Position.BOTTOM || position == ViewTooltip.Position.TOP) {
			xMove = 0;
			yMove = 10;
		} else {
			xMove = -10;
			yMove = 0;
		}

		final TranslateAnimation moveAnim  = new TranslateAnimation(0, xMove, 0, yMove);
		moveAnim .setDuration(500);
		moveAnim .setRepeatCount(7);
		moveAnim .setRepeatMode(TranslateAnimation.REVERSE);
		moveAnim .setInterpolator(new LinearInterpolator());

		AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);

		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(moveAnim );
		set.addAnimation(alphaAnim);

		ViewTooltip.TooltipAnimation anim = new ViewTooltip.TooltipAnimation(){
			ViewTooltip.FadeTooltipAnimation mInner = new ViewTooltip.FadeTooltipAnimation();
			@Override
			public void animateEnter(View tooltipView, Animator.AnimatorListener listener) {
				mInner.animateEnter(tooltipView, listener);
				tooltipView.startAnimation(moveAnim );
			}

			// Clearing mShowingToolTip on exit lets a later tooltip show; a tooltip that is
			// already detached is skipped.
			@Override
			public void animateExit(View tooltipView, Animator.AnimatorListener listener) {
				if  (tooltipView.getParent() == null)
					return;
				mInner.animateExit(tooltipView, listener);
				mShowingToolTip = null;
			}
		}
				;

		mShowingToolTip = ViewTooltip
				.on(btn)
				.autoHide(true, 3000)
				.position(position)
				.text(text)
				.textSize(TypedValue.COMPLEX_UNIT_SP, 13)
				.textTypeFace(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD)
				.color(StyleGuide.COLOR.PRIMARY)
				.withShadow(false)
				.textColor(Color.WHITE)
				.corner(UIUtils.dpToPxi(2, Application.get()))
				.animation(anim)
				.show();

		return true;
	}

	/**
	 * Sets the full-resolution limit, reads the negative and slide flags, and builds every child
	 * view and listener.
	 */
	private void init(AttributeSet attrs, int defStyle, ExtractedPhotoController parentController)
	{
		super.setClickable(true);

		mMainThreadHandler = new Handler();

		// 2048 × 1024 × 3 × 4 = 25,165,824 pixels. Devices with less than 2048 MB of total memory
		// get 1024 × 1024 × 5 = 5,242,880 pixels instead.
		mMaxSizeForFullRes = 2048 * 1024 * 3.0f * 4;
		mIsNegative = getContext().getResources().getBoolean(R.bool.shootingNegative);
		mIsSlide = getContext().getResources().getBoolean(R.bool.shootingSlides);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		if  (mi.totalMem / 1048576.0 < 2048)
		{
			mMaxSizeForFullRes = 1024 * 1024 * 5.0f;
			Log.d("omer", String.format("Drek device. Max size for full res: %d", (int)(mMaxSizeForFullRes / 1048576.0)));
		}

		mParentController = parentController;
		mWindowLayout = parentController.getWindowLayout();

		mCloudUploader = CloudUploader.getInstance();
		mScannedPhotoView = new ScannedPhotoView(getContext(), mWindowLayout);
		mScannedPhotoView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);

		mIsZombie = false;

		mAnimEndVals = new float[9];
		mAnimStartVals = new float[9];
		mAnimMidVals = new float[9];
		mNextPhotoMatrix = new Matrix();

		mAlphaPaint = new Paint();
		mBgPaint = new Paint();

		LinearLayout ll = new LinearLayout(getContext());
		addView(ll);

		// A black-to-transparent gradient rising from the bottom; dispatchDraw paints it behind
		// the toolbar and the metadata text.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ 0xB0000000, 0x00000000 });
		gradient.setShape(GradientDrawable.RECTANGLE);
		mToolbarBg = gradient;
		float density = getResources().getDisplayMetrics().density;

		final Drawable btn;
		btn = IconFactory.getIconDrawable("navigation/back", Color.WHITE);
		btn.setBounds(0, 0, btn.getIntrinsicWidth(), btn.getIntrinsicHeight());
		Button bb = new Button(getContext());
		bb.setCompoundDrawables(btn, null, null, null);
		bb.setBackgroundColor(Color.TRANSPARENT);
		// The top padding clears the status bar plus 6 dp, and the button height includes the
		// status bar, so the icon sits below it.
		bb.setPadding((int)(16 * density), mWindowLayout.getStatusBarHeight() + (int)(6 * density), 0, 0);
		bb.setGravity(Gravity.TOP | Gravity.LEFT);
		bb.setLayoutParams(new LayoutParams((int)(50 * density), mWindowLayout.getStatusBarHeight() + (int)(50 * density)));
		bb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onBack gets the first chance to close a panel or the editor; the controller is
				// popped only when nothing was consumed.
				boolean b = ExtractedPhotoView.this.onBack();
				if  (!b)
					mParentController.getControllerStack().pop();
			}
		});
		addView(bb);
		mBackBtn = bb;

		final Drawable colorizeDrawable;
		colorizeDrawable = IconFactory.getIconDrawable("menu/colorize", Color.WHITE);
		colorizeDrawable.setBounds(0, 0, colorizeDrawable.getIntrinsicWidth(), colorizeDrawable.getIntrinsicHeight());
		// #begin topRightSection
		actionContainer = new RelativeLayout(getContext());
		actionContainer.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams actionContainerLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// Using the back button's top padding as the margin lines the action icons up with the
		// back icon.
		actionContainerLayout.topMargin = bb.getPaddingTop();
		actionContainer.setLayoutParams(actionContainerLayout);

		// #begin printSection
		Button printBtn = null;
		if(AccountView.isHPAffiliate()) {
			Drawable d = IconFactory.getIconDrawable("navigation/top_bar/print", Color.WHITE);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			printBtn = new Button(getContext());
			printBtn.setCompoundDrawables(d, null, null, null);
			printBtn.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams printBtnLayout = new RelativeLayout.LayoutParams((int) (50 * density), (int) (50 * density));
			printBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			printBtn.setLayoutParams(printBtnLayout);
			printBtn.setId(View.generateViewId());

			printBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onPrint();
				}
			});
			mPrintBtn = printBtn;
			mShowPrintTooltip = ! Library.getDefaultUserPrefs().getBoolean("PrintedPicture", false);

			actionContainer.addView(printBtn);
		}
		// #end printSection

		// #begin colorizeSection
		Button colorizeBtn = new Button(getContext());
		colorizeBtn.setCompoundDrawables(colorizeDrawable, null, null, null);
		colorizeBtn.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams colorizeBtnLayout = new RelativeLayout.LayoutParams((int) (50 * density), (int) (50 * density));
		// This anchor may be replaced by the LEFT_OF share rule further down. RelativeLayout keeps
		// one anchor per rule verb, so the later rule wins.
		if (printBtn != null)
			colorizeBtnLayout.addRule(RelativeLayout.LEFT_OF, printBtn.getId());
		colorizeBtn.setLayoutParams(colorizeBtnLayout);
		colorizeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onColorize();
			}
		});
		colorizeBtn.setId(android.R.id.edit);
		mShowColorizeTooltip = ! Library.getDefaultUserPrefs().getBoolean("ColoredPicture", false);


		actionContainer.addView(colorizeBtn);
		// #end colorizeSection

		addView(actionContainer);
		mColorizeBtn = colorizeBtn;
		// Stays hidden until checkBW reports a black-and-white photo.
		mColorizeBtn.setVisibility(INVISIBLE);
		// #end topRightSection


		ll.addView(mToolbar = new ButtonsBar(getContext(), mWindowLayout.getNavigationHeight()));

		mMetadataBtn = new Button(getContext());
		mMetadataBtn.setBackgroundColor(Color.TRANSPARENT);
		mMetadataBtn.setGravity(Gravity.LEFT);
		FrameLayout.LayoutParams ll2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		mMetadataBtn.setLayoutParams(ll2);

		// Places the metadata text above the navigation bar plus 56 dp.
		ll2.setMargins(0, 0, 0, mWindowLayout.getNavigationHeight() + UIUtils.dpToPxi(56, getContext()));
		addView(mMetadataBtn);

		// #begin rotate/crop/share1/flip/share2/filters

		View.OnClickListener rotateClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRotate();
			}
		};
		View.OnClickListener cropClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCrop();
			}
		};
		View.OnClickListener shareClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShare();
			}
		};

		View.OnClickListener filtersClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onFilters();
			}
		};

		View.OnClickListener moreClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMore();
			}
		};

		mToolbar.addButtonToToolbar("menu/rotate").setOnClickListener(rotateClickListener);

		boolean hasShareLock = AccountView.checkLocks(AccountView.LockType.SHARE, getContext());
		mShowShareTooltip = ! Library.getDefaultUserPrefs().getBoolean("SharedPicture", false);
		// For negatives and slides, the toolbar holds rotate, flip, crop, filter and more, and
		// share moves to the top-right group with an optional lock overlay. Otherwise the toolbar
		// holds rotate, crop, share, filter and more.
		if  (mIsNegative || mIsSlide)
		{
			mFlipBtn = mToolbar.addButtonToToolbar("menu/flip", false);
			mFlipBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFlip();
				}
			});
			DrawableView shareDrawable = DrawableView.createWithIcon(getContext(), "menu/share_photo_screen", Color.WHITE);
			if (hasShareLock) {
				IconFactory.IconDrawable center = (IconFactory.IconDrawable) shareDrawable.getDrawable();
				center.setScaleType(UIUtils.ScaleType.Center);

				IconFactory.IconDrawable lock = IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY);
				lock.setScaleType(UIUtils.ScaleType.TopLeft);

				CompositeDrawable bg2 = new CompositeDrawable(shareDrawable.getDrawable(), lock);
				// Negative margins shift the small lock icon up and left over the share icon.
				bg2.marginsForDrawable(lock).set(-UIUtils.dpToPxi(12, getContext()), -UIUtils.dpToPxi(7, getContext()));
				shareDrawable.setDrawable(bg2);
			}
			RelativeLayout.LayoutParams shareLayout = new RelativeLayout.LayoutParams((int) (50 * density), (int) (50 * density));
			shareDrawable.setLayoutParams(shareLayout);
			shareDrawable.setId(View.generateViewId());
			if (printBtn != null)
				shareLayout.addRule(RelativeLayout.LEFT_OF, printBtn.getId());
			else
				shareLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			colorizeBtnLayout.addRule(RelativeLayout.LEFT_OF, shareDrawable.getId());
			actionContainer.addView(shareDrawable);
			mShareBtn = shareDrawable;
			mToolbar.addButtonToToolbar("menu/crop").setOnClickListener(cropClickListener);
		}
		else
		{
			(mToolbar.addButtonToToolbar("menu/crop")).setOnClickListener(cropClickListener);
			mShareBtn = mToolbar.addButtonToToolbar("menu/share_photo_screen", hasShareLock);
		}
		mShareBtn.setOnClickListener(shareClickListener);


		(mToolbar.addButtonToToolbar("menu/filter")).setOnClickListener(filtersClickListener);
		mToolbar.addButtonToToolbar("menu/more").setOnClickListener(moreClickListener);

		// #end

		mDetector = new GestureDetector(getContext(), this);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// The detector sees every event first, so taps and flings are detected before this
				// switch updates the pan, pinch and swipe state.
				mDetector.onTouchEvent(e);
				switch (e.getAction())
				{
					// A pointer going up falls through to the full up case: the gesture ends, all
					// gesture state resets, and afterPanPinch settles the photo.
					case  MotionEvent.ACTION_POINTER_UP:

					case MotionEvent.ACTION_UP:
						mPinchInitialRect = null;
						mNumberOfTouches = 0;
						afterPanPinch();
						mDoingCloseSwipe = false;
						mCloseSwipePos = 0;
						mNextPhotoAnimStage = 0;
						return true;
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_DOWN:
						// While an animation runs or an edit is busy, moves are consumed but
						// ignored.
						if (mAnimEndTime != 0 || mBusy) {
							return true;
						}
						// A pinch starts only after at least one earlier touch was recorded. On
						// the step from one finger to two, the anchor rectangle is cleared so this
						// move only records a new one. Clearing mShowingFullImage makes a later
						// tap refit the photo.
						if  (e.getPointerCount() == 2 && mNumberOfTouches >= 1)
						{
							mShowingFullImage = false;
							mNextPhotoAnimStage = 0;
							if  (mNumberOfTouches == 1)
								mPinchInitialRect = null;
							PointF p1init = new PointF(e.getX(0), e.getY(0));
							PointF p2init = new PointF(e.getX(1), e.getY(1));
							performPanPinch(p1init, p2init);
							mNumberOfTouches = 2;
						}
						else if (e.getPointerCount() == 1 && mNumberOfTouches < 2)
						{
							PointF temp = new PointF(e.getX(0), e.getY(0));
							if (mNumberOfTouches == 0)
							{
								mPanInitialX = temp.x;
								mPanInitialY = temp.y;
								mPinchInitialRect = null;
								mNextPhotoAnimStage = 0;
							}

							if  (mShowingFullImage)
							{
								// Sideways swiping wins once it has started. A close swipe starts
								// only while the stage is about 0 and the finger has moved more
								// than 20 dp down. The second point keeps a fixed offset, so the
								// pinch math produces a pure vertical move. At density 3, a 270 px
								// drag gives 90 dp, which closes the screen on release.
								if (Math.abs(mNextPhotoAnimStage) < 0.01f) {
									if (temp.y - mPanInitialY > 20 * density || mDoingCloseSwipe) {
										temp.x = mPanInitialX;
										PointF temp2 = new PointF(temp.x + mPhotoWidth, temp.y + mPhotoHeight);
										mCloseSwipePos = (temp.y - mPanInitialY) / density;
										mNextPhotoAnimStage = 0;
										performPanPinch(temp, temp2);
										mDoingCloseSwipe = true;
									}
								}
								// Pinning y makes the sideways swipe ignore any vertical drift.
								temp.y = mPanInitialY;

								if  (!mDoingCloseSwipe)
								{
									// Once the drag passes 10 dp either way, the stage follows the
									// finger as (start − current) / width. For example, dragging
									// 540 px left on a 1080 px view gives 0.5, toward the next
									// photo.
									if (temp.x - mPanInitialX < -10 * density || mNextPhotoAnimStage != 0) {
										mNextPhotoAnimStage = (mPanInitialX - temp.x) / getWidth();
										postInvalidate();
									}
									if (temp.x - mPanInitialX > 10 * density || mNextPhotoAnimStage != 0) {
										mNextPhotoAnimStage = (mPanInitialX - temp.x) / getWidth();
										postInvalidate();
									}
								}
							}
							else
							{
								// A one-finger pan reuses the pinch math with a second point at a
								// constant offset, so the scale stays the same and only the
								// translation changes.
								PointF temp2 = new PointF(temp.x + mPhotoWidth, temp.y + mPhotoHeight);
								performPanPinch(temp, temp2);
							}
							mNumberOfTouches = 1;
						}
				}
				return true;
			}
		});
	}

	/**
	 * Maps the point through the matrix in place.
	 */
	protected void applyTransformToPoint(Matrix matrix, PointF point)
	{
		float[] inarr = new float[2];
		inarr[0] = point.x;
		inarr[1] = point.y;
		matrix.mapPoints(inarr);
		point.x = inarr[0];
		point.y = inarr[1];
	}

	/**
	 * The first call maps both touch points into image space and records a rectangle with the
	 * photo's aspect ratio centred between them. The larger finger spread sets one side and the
	 * other side follows the aspect; for a 1000×500 photo with spreads of 200 and 50, that gives
	 * 200×100. Later calls map that rectangle's corners onto a same-aspect rectangle around the
	 * current midpoint. The image point under the fingers therefore follows them, and the zoom
	 * follows their spread. mPhotoMatrixInvert must already exist, which zoomToImage ensures.
	 */
	protected void performPanPinch(PointF p1init, PointF p2init)
	{
		Matrix screenToRect = new Matrix();
		if  (mPinchInitialRect == null)
		{
			applyTransformToPoint(mPhotoMatrixInvert, p1init);
			applyTransformToPoint(mPhotoMatrixInvert, p2init);

			float w = mPhotoWidth;
			float h = mPhotoHeight;
			applyTransformToPoint(screenToRect, p1init);
			applyTransformToPoint(screenToRect, p2init);
			PointF center2d = new PointF((p1init.x + p2init.x) / 2, (p1init.y + p2init.y) / 2);

			float wPx = Math.abs(p2init.x - p1init.x);
			float hPx = Math.abs(p2init.y - p1init.y);
			if(wPx > hPx)
				hPx = wPx * h / w;
			else
				wPx = hPx * w / h;

			mPinchInitialRect = new RectF(center2d.x - wPx/2, center2d.y - hPx/2, center2d.x + wPx/2, center2d.y + hPx/2);
			return;
		}

		float[] src = new float[8];
		src[0] = mPinchInitialRect.left; src[1] = mPinchInitialRect.top; src[2] = mPinchInitialRect.right; src[3] = mPinchInitialRect.top; src[4] = mPinchInitialRect.right; src[5] = mPinchInitialRect.bottom; src[6] = mPinchInitialRect.left; src[7] = mPinchInitialRect.bottom;

		float centerX = (p1init.x + p2init.x) / 2;
		float centerY = (p1init.y + p2init.y) / 2;
		float dX = Math.abs(p2init.x - p1init.x);
		float dY = Math.abs(p2init.y - p1init.y);

		screenToRect.invert(screenToRect);
		screenToRect.mapPoints(src);

		float wPx = dX;
		float hPx = dY;
		if(dX > dY)
			hPx = wPx * mPhotoHeight / mPhotoWidth;
		else
			wPx = hPx * mPhotoWidth / mPhotoHeight;

		final float[] dst = new float[8];
		dst[0] = centerX - wPx/2; dst[1] = centerY - hPx/2; dst[2] = centerX + wPx/2; dst[3] = centerY - hPx/2; dst[4] = centerX + wPx/2; dst[5] = centerY + hPx/2; dst[6] = centerX - wPx/2; dst[7] = centerY + hPx/2;

		if (mPhotoMatrix == null) {
			mPhotoMatrix = new Matrix();
		}
		mPhotoMatrix.setPolyToPoly(src, 0, dst, 0, 4);
		mPhotoMatrix.invert(mPhotoMatrixInvert);
		invalidate();
	}

	/**
	 * The area between the status bar and the top of the toolbar plus navigation bar. For example,
	 * height 2000, status 80, toolbar 200 and navigation 120 give top 80 and bottom 1680.
	 */
	RectF getClientFrame()
	{
		RectF ret = new RectF();
		ret.set(0, mWindowLayout.getStatusBarHeight(), getWidth(), getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight());
		return ret;
	}

	/**
	 * Maps the photo's corners, takes their axis-aligned bounds, and reports true only when the
	 * photo is smaller than the frame in both directions. It also creates mPhotoMatrix when it is
	 * null.
	 */
	boolean needToZoomOut()
	{
		RectF clientFrame = getClientFrame();
		float src[] = new float[8];
		src[0] = 0; src[1] = 0;
		src[2] = mPhotoWidth; src[3] = 0;
		src[4] = mPhotoWidth; src[5] = mPhotoHeight;
		src[6] = 0; src[7] = mPhotoHeight;
		if (mPhotoMatrix == null) {
			mPhotoMatrix = new Matrix();
		}
		mPhotoMatrix.mapPoints(src);

		RectF bounds = new RectF(Math.min(Math.min(src[0], src[2]),Math.min(src[4], src[6])),
				Math.min(Math.min(src[1], src[3]),Math.min(src[5], src[7])),
				Math.max(Math.max(src[0], src[2]),Math.max(src[4], src[6])),
				Math.max(Math.max(src[1], src[3]),Math.max(src[5], src[7])));

		return bounds.width() < clientFrame.width() && bounds.height() < clientFrame.height();
	}

	/**
	 * Computes a translation-only correction and animates it over 200 ms. A photo larger than the
	 * frame on an axis is pushed until it covers the edges: the leading edge toward 0, and the far
	 * edge toward the frame's right or bottom. A smaller photo is only pulled back until it
	 * crosses the frame's centre line. For example, a wide photo whose left edge sits at 50 moves
	 * by −50.
	 */
	void snapToBounds()
	{
		RectF clientFrame = getClientFrame();
		float src[] = new float[8];
		src[0] = 0; src[1] = 0;
		src[2] = mPhotoWidth; src[3] = 0;
		src[4] = mPhotoWidth; src[5] = mPhotoHeight;
		src[6] = 0; src[7] = mPhotoHeight;
		mPhotoMatrix.mapPoints(src);

		RectF bounds = new RectF(Math.min(Math.min(src[0], src[2]),Math.min(src[4], src[6])),
				Math.min(Math.min(src[1], src[3]),Math.min(src[5], src[7])),
				Math.max(Math.max(src[0], src[2]),Math.max(src[4], src[6])),
				Math.max(Math.max(src[1], src[3]),Math.max(src[5], src[7])));

		int moveX = 0;
		int moveY = 0;
		if  (bounds.width() > clientFrame.width())
		{
			if  (bounds.left > 0)
				moveX = (int)-bounds.left;
			if  (bounds.right < clientFrame.right)
				moveX = (int)(clientFrame.right - bounds.right);
		}
		else
		{
			if  (bounds.left > clientFrame.centerX())
				moveX = (int)(clientFrame.centerX() - bounds.left);
			if  (bounds.right < clientFrame.centerX())
				moveX = (int)(clientFrame.centerX() - bounds.right);
		}
		if  (bounds.height() > clientFrame.height())
		{
			if  (bounds.top > 0)
				moveY = (int)-bounds.top;
			if  (bounds.bottom < clientFrame.bottom)
				moveY = (int)(clientFrame.bottom - bounds.bottom);
		}
		else
		{
			if  (bounds.top > clientFrame.centerY())
				moveY = (int)(clientFrame.centerY() - bounds.top);
			if  (bounds.bottom < clientFrame.centerY())
				moveY = (int)(clientFrame.centerY() - bounds.bottom);
		}
		if  (moveX == 0 && moveY == 0)
			return;

		Matrix newMatrix = new Matrix();
		float dst[] = new float[8];
		dst[0] = 0; dst[1] = 0;
		dst[2] = mPhotoWidth; dst[3] = 0;
		dst[4] = mPhotoWidth; dst[5] = mPhotoHeight;
		dst[6] = 0; dst[7] = mPhotoHeight;

		for (int i = 0; i <4; i++)
		{
			src[i * 2] += moveX;
			src[i * 2 + 1] += moveY;
		}

		// The new matrix maps the image corners to the shifted screen corners. The shift is cut to
		// whole pixels by the int casts.
		newMatrix.setPolyToPoly(dst, 0, src, 0, 4);
		mPhotoMatrix.getValues(mAnimStartVals);
		newMatrix.getValues(mAnimEndVals);
		mAnimStartTime = System.currentTimeMillis();
		mAnimEndTime = mAnimStartTime + 200;
		postInvalidate();
	}

	float distance2D(float x1, float y1, float x2, float y2)
	{
		float dX = x2 - x1;
		float dY = y2 - y1;
		return (float)Math.sqrt(dX * dX + dY * dY);
	}

	void zoomToImage(int animLength, int orientation, boolean doFlip)
	{
		// Any call made while an animation runs is dropped, not queued.
		if  (mAnimEndTime > 0)
			return;
		mShowingFullImage = true;
		Matrix newMatrix = new Matrix();
		newMatrix.invert(newMatrix);

		RectF clientFrame = getClientFrame();

		float[] src = new float[8];
		src[0] = 0;
		src[1] = 0;
		src[2] = mPhotoWidth;
		src[3] = 0;
		src[4] = mPhotoWidth;
		src[5] = mPhotoHeight;
		src[6] = 0;
		src[7] = mPhotoHeight;

		// Flipping mirrors the corner order horizontally. The -90 order sends the bitmap's right
		// edge to the top edge of the fitted rectangle and overrides a flip; other orientation
		// values keep the default order.
		if  (doFlip)
		{
			src[0] = mPhotoWidth;
			src[1] = 0;
			src[2] = 0;
			src[3] = 0;
			src[4] = 0;
			src[5] = mPhotoHeight;
			src[6] = mPhotoWidth;
			src[7] = mPhotoHeight;
		}
		if  (orientation == -90)
		{
			src = new float[8];
			src[0] = mPhotoWidth;
			src[1] = 0;
			src[2] = mPhotoWidth;
			src[3] = mPhotoHeight;
			src[4] = 0;
			src[5] = mPhotoHeight;
			src[6] = 0;
			src[7] = 0;
		}

		newMatrix.mapPoints(src);

		// The size is taken from the mapped edges, so with -90 the fitted width is the bitmap's
		// height. The fit scale is the smaller frame/photo ratio; for example, a 1000×2000 bitmap
		// in a 1080×1600 frame gets min(1.08, 0.8) = 0.8 and ends up 800×1600, centred.
		float photoWidth = Math.max(distance2D(src[0], src[1], src[2], src[3]), distance2D(src[4], src[5], src[6], src[7]));
		float photoHeight = Math.max(distance2D(src[2], src[3], src[4], src[5]), distance2D(src[0], src[1], src[6], src[7]));
		float scale = Math.min(clientFrame.width() / photoWidth, clientFrame.height() / photoHeight);
		photoWidth *= scale;
		photoHeight *= scale;

		float[] dst = new float[8];
		dst[0] = clientFrame.centerX() - photoWidth / 2;
		dst[1] = clientFrame.centerY() - photoHeight / 2;
		dst[2] = clientFrame.centerX() + photoWidth / 2;
		dst[3] = clientFrame.centerY() - photoHeight / 2;
		dst[4] = clientFrame.centerX() + photoWidth / 2;
		dst[5] = clientFrame.centerY() + photoHeight / 2;
		dst[6] = clientFrame.centerX() - photoWidth / 2;
		dst[7] = clientFrame.centerY() + photoHeight / 2;
		Matrix actualMatrix = new Matrix();
		actualMatrix.setPolyToPoly(src, 0, dst, 0, 4);

		if (mPhotoMatrixInvert == null)
			mPhotoMatrixInvert = new Matrix();
		// A zero length sets the matrix immediately; any other length stores start and end values
		// for dispatchDraw to interpolate.
		if  (animLength == 0)
		{
			mPhotoMatrix = actualMatrix;
			mPhotoMatrix.invert(mPhotoMatrixInvert);
		}
		else
		{
			if (mPhotoMatrix == null)
				mPhotoMatrix = new Matrix();
			mPhotoMatrix.getValues(mAnimStartVals);
			actualMatrix.getValues(mAnimEndVals);
			mAnimStartTime = System.currentTimeMillis();
			mAnimEndTime = mAnimStartTime + animLength;
		}
		this.postInvalidate();
	}

	/**
	 * Decides how the photo settles after a gesture ends. A close swipe past 80 dp pops the
	 * controller, clearing any pending slide first; a shorter one springs back to fit. A sideways
	 * stage beyond ±0.3 animates on to that neighbour, and anything less animates back to 0. The
	 * photo is then either refitted when it is too small, or snapped to the frame edges.
	 */
	protected void afterPanPinch()
	{
		if  (mBusy)
			return;
		if (mDoingCloseSwipe) {
			if (mCloseSwipePos > 80) {
				mNextPhotoAnimStage = 0;
				mAnimEndTime = 0;
				mAnimEndNextPhotoVal = 0;
				mAnimStartNextPhotoVal = 0;
				mParentController.getControllerStack().pop();
			}
			else
			{
				zoomToImage(200, 0, false);
			}
			return;
		}

		if (mNextPhotoAnimStage != 0) {
			mAnimStartTime = System.currentTimeMillis();
			mAnimEndTime = mAnimStartTime + 200;
			mAnimStartNextPhotoVal = mNextPhotoAnimStage;
			if (mNextPhotoAnimStage > 0.3f)
				mAnimEndNextPhotoVal = 1;
			else if (mNextPhotoAnimStage < -0.3f)
				mAnimEndNextPhotoVal = -1;
			else
				mAnimEndNextPhotoVal = 0;
			postInvalidate();
		}

		if (needToZoomOut()) {
			zoomToImage(200, 0, false);
		}
		else {
			snapToBounds();
		}
	}

	/**
	 * Only sets the flag; the loader thread notices it within its 100 ms poll and exits.
	 */
	public void recycleAll() {
		mIsZombie = true;
	}

	/**
	 * Starts at most one loader thread per view. The thread sleeps while a full-resolution bitmap
	 * is held, and loads the current index whenever loadPhoto nulls mFullResPhoto. A missing file
	 * triggers a download followed by a 100 ms retry, which calls downloadFile again; a failed
	 * decode is retried after 250 ms.
	 */
	void createReloadingThread()
	{
		if  (mLoadFullResThread != null)
			return;
		mLoadFullResThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!mIsZombie) {
					try {
						while (mFullResPhoto != null && !mIsZombie) {
							Thread.currentThread().sleep(100);
						}
					}
					catch (InterruptedException ex) {
					}

					if  (mIsZombie)
						break;

					Bitmap b;
					final int loadedIndex;
					String path;
					try {
						path = mAllPhotos.get(mPhotoIndex).getExtractedFile();
					}catch (Exception ex)
					{
						Log.d("omer", ex.toString());
						break;
					}

					if (!new File(path).exists())
					{
						mCloudUploader.downloadFile(path, null, false, null);
						try{Thread.currentThread().sleep(100);}catch (Exception ex) {}
						continue;
					}

					Log.d("omer", "before decode");
					loadedIndex = mPhotoIndex;
					try {
						b = Algo.loadBitmap(new File(path));
					}
					catch (Exception | OutOfMemoryError ex)
					{
						EventLogger.logEvent("FAIL_LOAD_PHOTO");
						b = null;
					}

					if  (b == null)
					{
						try{Thread.currentThread().sleep(250);}catch (Exception ex) {}
						continue;
					}
					float ratio = 1;
					// The scale shrinks in 1% steps until the pixel count fits the limit. A
					// 6000×4000 photo (24 MP) fits the larger limit unchanged. Under the
					// 5,242,880-pixel limit it needs about 76 steps, to a ratio near 0.47.
					while (((int) (b.getWidth() * ratio)) * ((int) (b.getHeight() * ratio)) > mMaxSizeForFullRes)
						ratio *= 0.99f;
					// The bitmap is rescaled only if at least one step was taken.
					if  (ratio < 0.99f)
					{
						b = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * ratio), (int)(b.getHeight() * ratio), true);
						Log.d("omer", String.format("resize: %.2f %dx%d", ratio, b.getWidth(), b.getHeight()));
					}
					mDone = false;
					Log.d("omer", "after decode");

					if  (mDoingBlowAnim)
					{
						try{Thread.currentThread().sleep(200);}catch (Exception ex) {}
					}

					final Bitmap fullResPhoto = b;
					mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {

							// The bitmap is discarded when the view is closing, the user moved to
							// another photo during the decode, or the shrink animation is running;
							// otherwise it replaces the previous full-resolution bitmap.
							if (!mIsZombie && loadedIndex == mPhotoIndex && !mDoingShrinkAnim) {
								Log.d("omer", "before recycle");
								if  (mFullResPhoto != null)
									mFullResPhoto.recycle();
								mFullResPhoto = fullResPhoto;
								postInvalidate();
							} else {
								fullResPhoto.recycle();
							}
							// Releases the worker. If the bitmap was discarded, mFullResPhoto is
							// still null, so the loop loads the current index again.
							mDone = true;
						}
					});

					try {
						while (!mDone) {
							Thread.currentThread().sleep(100);
						}
					}
					catch (InterruptedException ex) {
					}
				}
				Log.d("omer", "loader thread finished");
			}});

		mLoadFullResThread.setName("FullResThread");
		mLoadFullResThread.start();
	}

	/**
	 * Runs 50 ms after refreshMetadata, once the text has a layout; it does nothing when the
	 * layout is missing or the text fits. Overflowing text loses the inline edit icon, gets an
	 * ellipsis and a trailing read-more icon, and a tap then expands it to 200 lines.
	 */
	void refreshReadMoreIcon() {
		Layout l = mMetadataBtn.getLayout();
		boolean more = l != null && l.getLineCount() > mMetadataBtn.getMaxLines();
		if  (!more)
			return;

		String metaStr = Formatter.formatMetadataForPhoto(mAllPhotos.get(mPhotoIndex).getMetadata(), mAlbumDate);
		Spannable meta = StyleGuide.formatString(getContext(), metaStr, Color.WHITE);
		mMetadataBtn.setEllipsize(TextUtils.TruncateAt.END);
		mMetadataBtn.setText(meta);
		float density = getResources().getDisplayMetrics().density;
		Drawable readMore = IconFactory.getIconDrawable("action/read_more", Color.WHITE);
		readMore.setBounds(0, 0, readMore.getIntrinsicWidth(), readMore.getIntrinsicHeight());
		mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, readMore, null);
		mMetadataBtn.setCompoundDrawablePadding((int)(10 * density));
		mMetadataBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMetadata(true);
			}
		});
	}

	/**
	 * Opens the details dialog with the photo's metadata dictionary. When the dialog closes, it
	 * compares that dictionary with a fresh copy read from the quads file. Only when they differ
	 * does it write the dialog's dictionary back, refresh the text and confirm.
	 */
	void editMetadata()
	{
		final BaseActivity activity = (BaseActivity)getContext();
		final NSDictionary meta1 = mAllPhotos.get(mPhotoIndex).getMetadata();
		PhotoDetailsController controller = new PhotoDetailsController();
		controller.show(activity.getSupportFragmentManager(), PhotoDetailsController.DETAILS_FRAGMENT_TAG);
		controller.setModel(meta1, false);
		controller.setPhoto(activity, mPhoto);
		controller.setAfterPopupListener(new BaseController.AfterPopListener() {
			@Override
			public void onAfterPop() {
				String path2 = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
				int photoNum2 = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
				try {
					String quadsPath = path2.replaceAll(".jpg", "_quads.txt");
					List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
					AnnotatedQuad.quadsFromFile(new File(quadsPath), quads, null);
					NSDictionary meta2 = quads.get(photoNum2).getMetadata();
					if (!MetadataUtils.isEqual(meta1, meta2)) {
						meta2 = meta1;

						quads.get(photoNum2).setMetadata(meta2);
						mAllPhotos.set(mPhotoIndex, quads.get(photoNum2));
						AnnotatedQuad.saveQuadsToFile(new File(quadsPath), quads);
						refreshMetadata(true);
						PopupMessageController.showAutoDisappearingMessage(activity, "main/done", "Details saved");
					}
				} catch (Exception ex) {
					Log.d("omer", ex.toString());
				}
			}
		});
	}

	/**
	 * Does nothing for negatives and slides. The text shows 2 lines collapsed or 200 expanded, and
	 * falls back to a prompt in the secondary colour when there is no metadata. Any exception
	 * leaves the button with empty text.
	 */
	void refreshMetadata(boolean expanded)
	{
		if  (mIsNegative || mIsSlide)
		{
			return;
		}

		try {
			NSDictionary meta = mAllPhotos.get(mPhotoIndex).getMetadata();
			mMetadataBtn.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			mMetadataBtn.setTextColor(Color.WHITE);
			mMetadataBtn.setAllCaps(false);
			mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mMetadataBtn.setSingleLine(false);
			final int maxLines = expanded? 200:2;
			mMetadataBtn.setMaxLines(maxLines);
			mMetadataBtn.setEllipsize(null);
			String metaStr = Formatter.formatMetadataForPhoto(meta, mAlbumDate);
			int color = Color.WHITE;
			if  (metaStr == null) {
				metaStr = StringsLocalizer.Localize("Give your photo a title");
				color = StyleGuide.COLOR.TEXT_SECONDARY;
			}
			Spannable metaSp = StyleGuide.formatString(getContext(), metaStr, color);

			final Drawable editDrawable = IconFactory.getIconDrawable("action/edit_album", Color.WHITE);
			editDrawable.setBounds(0, 0, editDrawable.getIntrinsicWidth(), editDrawable.getIntrinsicHeight());
			// The image span covers only the "a" at index 2, so the edit icon follows the text
			// after two spaces.
			Spannable dummyEditIcon = new SpannableString("  a");
			ImageSpan span = new ImageSpan(editDrawable, ImageSpan.ALIGN_BASELINE);
			dummyEditIcon.setSpan(span, 2, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			mMetadataBtn.setText(TextUtils.concat(metaSp, dummyEditIcon));
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshReadMoreIcon();
				}
			}, 50);

			mMetadataBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editMetadata();
				}
			});
		}catch (Exception ex) {
			mMetadataBtn.setText(StyleGuide.formatString(getContext(), "", Color.WHITE));
		}
	}

	/**
	 * Detection runs on a worker thread and the result is posted back. A result of 1 shows the
	 * colorize button and may trigger a tooltip.
	 */
	void checkBW(final Bitmap bmp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final int isBW = AutoDetectBW.detectIsBW(bmp);
					mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							mColorizeBtn.setVisibility(isBW == 1? VISIBLE : INVISIBLE);
							if  (isBW == 1)
								EventLogger.logEvent("COLORIZE_SHOW_ICON");
							animateTooltip(isBW);
						}
					});
				} catch (Exception ex){};
			}}).start();
	}

	/**
	 * Loads the current thumbnail, resets mFullResPhoto so the loader fetches the full-resolution
	 * version, and reloads the neighbours' thumbnails, recycling the old ones.
	 */
	void loadPhoto()
	{

		mPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex).getExtractedThumbFile());
		refreshMetadata(false);

		// On a failed load, a 10×10 placeholder keeps dispatchDraw supplied with a bitmap while
		// the controller is popped.
		if  (mPhoto == null)
		{
			mPhoto = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			if  (mParentController != null) {
				ControllerStack cs = mParentController.getControllerStack();
				if (cs != null)
					cs.pop();
			}
			return;
		}

		clearToolTip();
		checkBW(mPhoto);

		mFullResPhoto = null;
		createReloadingThread();



		mPhotoWidth = mPhoto.getWidth();
		mPhotoHeight = mPhoto.getHeight();
		if (mPrevPhoto != null) {
			mPrevPhoto.recycle();
			mPrevPhoto = null;
		}
		if  (mNextPhoto != null)
		{
			mNextPhoto.recycle();
			mNextPhoto = null;
		}
		if  (mPhotoIndex > 0)
			mPrevPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex - 1).getExtractedThumbFile());
		if  (mPhotoIndex < mAllPhotos.size() - 1)
			mNextPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex + 1).getExtractedThumbFile());
	}

	public void recropAllPhotos() {
		if (mScannedPhotoView != null)
			mScannedPhotoView.recropAllPhotos();
	}

	public boolean needToReloadAlbum() {
		return mNeedToReloadAlbum;
	}

	public void setBlowAnimListener(Runnable _afterAnim) {
		mAfterAnimListener = _afterAnim;
	}

	/**
	 * The synchronized wrapper is a view backed by the caller's list, so edits here also show up
	 * there, and worker threads use the same wrapper. The toolbar slides up 60 dp and fades in
	 * while the back button fades in.
	 */
	public void setPhotos(List<AnnotatedQuad> _photos, int _photoIndex, RectF _blowFrom, String albumDate)
	{
		mAllPhotos = _photos != null ? Collections.synchronizedList(_photos) : _photos;
		mPhotoIndex = _photoIndex;
		mBlowFrom = _blowFrom;
		mAlbumDate = albumDate;
		float density = getResources().getDisplayMetrics().density;
		mToolbar.setTranslationY((int)(60 * density));
		mToolbar.setAlpha(0);
		mToolbar.animate().translationY(0).alpha(1).setDuration(200).start();

		mBackBtn.setAlpha(0);
		mBackBtn.animate().alpha(1).setDuration(200).start();

		loadPhoto();
		invalidate();
	}

	/**
	 * Fits the photo to a target rectangle along its short side. A portrait photo takes the
	 * rectangle's width, and a landscape photo takes its height. For a 1000×2000 photo and a
	 * 200×200 cell, the photo comes out 200×400, centred and overflowing vertically; the shrink
	 * clipping in dispatchDraw trims that overflow.
	 */
	private Matrix findMatrixForRect(RectF _r) {
		float photoW = mPhotoHeight > mPhotoWidth? _r.width() : _r.height() * (float)mPhotoWidth / (float)mPhotoHeight;
		float photoH = mPhotoHeight > mPhotoWidth? _r.width() * (float)mPhotoHeight / (float)mPhotoWidth : _r.height();

		_r = new RectF(_r.centerX() - photoW / 2, _r.centerY() - photoH / 2, _r.centerX() + photoW / 2, _r.centerY() + photoH / 2);
		float[] src = new float[8];
		src[0] = 0;
		src[1] = 0;
		src[2] = mPhotoWidth;
		src[3] = 0;
		src[4] = mPhotoWidth;
		src[5] = mPhotoHeight;
		src[6] = 0;
		src[7] = mPhotoHeight;

		float photoWidth = Math.max(distance2D(src[0], src[1], src[2], src[3]), distance2D(src[4], src[5], src[6], src[7]));
		float photoHeight = Math.max(distance2D(src[2], src[3], src[4], src[5]), distance2D(src[0], src[1], src[6], src[7]));
		float scale = Math.min(_r.width() / photoWidth, _r.height() / photoHeight);
		photoWidth *= scale;
		photoHeight *= scale;

		float[] dst = new float[8];
		dst[0] = _r.centerX() - photoWidth / 2;
		dst[1] = _r.centerY() - photoHeight / 2;
		dst[2] = _r.centerX() + photoWidth / 2;
		dst[3] = _r.centerY() - photoHeight / 2;
		dst[4] = _r.centerX() + photoWidth / 2;
		dst[5] = _r.centerY() + photoHeight / 2;
		dst[6] = _r.centerX() - photoWidth / 2;
		dst[7] = _r.centerY() + photoHeight / 2;

		Matrix actualMatrix = new Matrix();
		actualMatrix.setPolyToPoly(src, 0, dst, 0, 4);
		return actualMatrix;
	}

	/**
	 * If no draw has set the matrix yet, it requests one and retries on the next loop turn.
	 * Setting mIsZombie stops the loader, and the chrome fades out while the photo zooms toward
	 * the target over 200 ms.
	 */
	public void performShrinkAnim(final RectF _to)
	{
		clearToolTip();
		if (mPhotoMatrix == null)
		{
			postInvalidate();
			post(new Runnable() {
				@Override
				public void run() {
					performShrinkAnim(_to);
				}
			});
			return;
		}
		mIsZombie = true;

		mToolbar.animate().translationY(mToolbar.getHeight() - mWindowLayout.getNavigationHeight()).alpha(0).setDuration(200).start();
		mBackBtn.animate().alpha(0).setDuration(200).start();
		mMetadataBtn.animate().alpha(0).setDuration(200).start();

		this.mPhotoMatrix.getValues(mAnimStartVals);
		Matrix m = findMatrixForRect(_to);
		m.getValues(mAnimEndVals);
		this.mAnimStartTime = System.currentTimeMillis();
		this.mAnimEndTime = this.mAnimStartTime + 200;
		mDoingShrinkAnim = true;

		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Nothing is drawn, not even the children, until a usable bitmap exists.
		if  (mPhoto == null)
			return;
		if  (mPhoto.isRecycled())
			return;

		// While the editor is attached, only the children are drawn. A pending removal detaches
		// the editor and then continues with the normal photo drawing.
		if  (mScannedPhotoView.getParent() != null)
		{
			// while the scanned photo view is shown and not pending removal, only draw the children
			if  (!mNeedToRemoveScannedPhotoView)
			{
				super.dispatchDraw(canvas);
				return;
			}
			else
			{
				removeView(mScannedPhotoView);
				mNeedToRemoveScannedPhotoView = false;
				super.dispatchDraw(canvas);
			}
		}

		// On the first draw, the photo either starts at mBlowFrom and animates to fit, or is
		// fitted immediately.
		if  (mPhotoMatrix == null)
		{

			if  (mBlowFrom != null)
			{
				mPhotoMatrixInvert = new Matrix();
				mPhotoMatrix = findMatrixForRect(mBlowFrom);
				mPhotoMatrix.invert(mPhotoMatrixInvert);
				mBlowFrom = null;
				mDoingBlowAnim = true;
				mDoingShrinkAnim = false;
				mShowingFullImage = true;
				zoomToImage(200, 0, false);
			}
			else
				zoomToImage(0, 0, false);
		}

		// The thumbnail is swapped for the full-resolution bitmap only when no animation runs. If
		// the user has zoomed, the photo is first animated back to fit and the swap happens on a
		// later frame. Because the swap changes mPhotoWidth and mPhotoHeight, the matrix is
		// refitted at once.
		if  (mAnimEndTime == 0 && mFullResPhoto != mPhoto && mFullResPhoto != null)
		{
			if  (!mShowingFullImage)
				zoomToImage(200, 0, false);
			else {
				mPhoto = mFullResPhoto;
				mPhotoWidth = mPhoto.getWidth();
				mPhotoHeight = mPhoto.getHeight();
				zoomToImage(0, 0, false);
			}
		}



		long currentTime = System.currentTimeMillis();
		float stage = 0;
		if (mAnimEndTime > 0)
		{
			// The stage is the elapsed fraction, capped at 1; for example, start 1000, end 1200
			// and now 1150 give 0.75.
			stage = (currentTime - mAnimStartTime) / (float)(mAnimEndTime - mAnimStartTime);
			if (stage > 1)
				stage = 1;

			// A nonzero start value selects the neighbour slide; otherwise the matrix values are
			// interpolated.
			if  (mAnimStartNextPhotoVal != 0)
				mNextPhotoAnimStage = mAnimStartNextPhotoVal + (mAnimEndNextPhotoVal - mAnimStartNextPhotoVal) * stage;
			else
			{
				for (int i = 0; i < 9; i++)
					mAnimMidVals[i] = mAnimStartVals[i] + (mAnimEndVals[i] - mAnimStartVals[i]) * stage;
				if (mPhotoMatrix == null) {
					mPhotoMatrix = new Matrix();
				}
				if  (mPhotoMatrixInvert == null)
					mPhotoMatrixInvert = new Matrix();
				mPhotoMatrix.setValues(mAnimMidVals);
				mPhotoMatrix.invert(mPhotoMatrixInvert);
			}
			// At the end, the animation state is cleared, the listener runs once, and the
			// background becomes opaque black unless the view is shrinking. An end value of ±1
			// moves to the existing neighbour, loads it and fits it immediately.
			if (stage == 1)
			{
				boolean next = mAnimEndNextPhotoVal == 1;
				boolean prev = mAnimEndNextPhotoVal == -1;
				mAnimEndTime = 0;
				mNextPhotoAnimStage = 0;
				mAnimStartNextPhotoVal = 0;
				mAnimEndNextPhotoVal = 0;
				if  (mAfterAnimListener != null)
				{
					mAfterAnimListener.run();
					mAfterAnimListener = null;
				}
				mDoingBlowAnim = false;
				if  (!mDoingShrinkAnim)
					mBgPaint.setARGB(255, 0, 0, 0);
				if(next && mPhotoIndex < mAllPhotos.size() - 1 && !mDoingShrinkAnim)
				{
					mPhotoIndex++;
					loadPhoto();
					zoomToImage(0, 0, false);
				}
				if (prev && mPhotoIndex > 0 && !mDoingShrinkAnim)
				{
					mPhotoIndex--;
					loadPhoto();
					zoomToImage(0, 0, false);
				}
			}
			else
			{
				// The background alpha follows the stage, for example 127 at stage 0.5.
				// postInvalidate keeps frames coming until the stage reaches 1.
				if  (mDoingBlowAnim)
					mBgPaint.setARGB((int)(255 * stage), 0, 0, 0);
				if  (mDoingShrinkAnim)
					mBgPaint.setARGB((int)(255 * (1 - stage)), 0, 0, 0);
				postInvalidate();
			}
		}

		canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);

		canvas.save();
		canvas.concat(mPhotoMatrix);

		// The current photo shrinks toward 80% and fades around its own centre as the stage grows.
		// When there is no neighbour in that direction and the slide is animating, the effect is
		// inverted. For example, stage 0.9 gives 0.1, so the photo ends at full size instead of
		// vanishing.
		if (mNextPhotoAnimStage != 0)
		{
			float scaleStage = Math.abs(mNextPhotoAnimStage);
			if  (mNextPhotoAnimStage < 0 && mAnimEndNextPhotoVal != 0 && mPrevPhoto == null)
				scaleStage = 1 - scaleStage;
			if  (mNextPhotoAnimStage > 0 && mAnimEndNextPhotoVal != 0 && mNextPhoto == null)
				scaleStage = 1 - scaleStage;
			float effectScale = 1 - 0.2f * scaleStage;
			canvas.translate(mPhotoWidth / 2, mPhotoHeight / 2);
			canvas.scale(effectScale, effectScale);
			canvas.translate(-mPhotoWidth / 2, -mPhotoHeight / 2);

			mAlphaPaint.setAlpha((int)(255 - 255 * scaleStage));
			canvas.drawBitmap(mPhoto, 0, 0, mAlphaPaint);
		}
		else
		{
			// The longer side is clipped symmetrically by half the size difference times the
			// stage. A 1000×2000 photo at stage 1 is clipped to rows 500–1500, a centred square.
			if  (mDoingShrinkAnim)
			{
				int delta = (int)((mPhoto.getHeight() - mPhoto.getWidth()) / 2 * stage);
				if  (delta >= 0)
					canvas.clipRect(0, delta, mPhoto.getWidth(), mPhoto.getHeight() - delta);
				else
					canvas.clipRect(-delta, 0, mPhoto.getWidth() + delta, mPhoto.getHeight());
			}

			canvas.drawBitmap(mPhoto, 0, 0, null);
		}
		// While a full-resolution bitmap waits to be swapped in, redraws keep being scheduled so
		// the swap at the top runs without any other trigger.
		if (mAnimEndTime == 0 && mFullResPhoto != null && mFullResPhoto != mPhoto)
			postInvalidate();

		canvas.restore();


		// The neighbour is fitted to the client frame in screen coordinates. It slides from the
		// right edge (next) or from fully off the left (previous) to the centred position as
		// |stage| reaches 1. For a 1080 px frame and an 800 px photo, the next photo sits at 1080
		// + (140 − 1080) × 0.5 = 610 at stage 0.5.
		if (mNextPhotoAnimStage != 0 && !mDoingShrinkAnim) {
			Bitmap p = mNextPhotoAnimStage > 0 ? mNextPhoto : mPrevPhoto;
			if (p != null) {
				float[] src = new float[8];
				src[0] = 0;
				src[1] = 0;
				src[2] = p.getWidth();
				src[3] = 0;
				src[4] = p.getWidth();
				src[5] = p.getHeight();
				src[6] = 0;
				src[7] = p.getHeight();

				RectF clientFrame = getClientFrame();

				float photoWidth = Math.max(distance2D(src[0], src[1], src[2], src[3]), distance2D(src[4], src[5], src[6], src[7]));
				float photoHeight = Math.max(distance2D(src[2], src[3], src[4], src[5]), distance2D(src[0], src[1], src[6], src[7]));
				float scale = Math.min(clientFrame.width() / photoWidth, clientFrame.height() / photoHeight);
				photoWidth *= scale;
				photoHeight *= scale;
				float x1 = clientFrame.centerX() - photoWidth / 2;
				float x2 = clientFrame.right;
				if  (mNextPhotoAnimStage < 0)
					x2 = -photoWidth;
				float photoX = x2 + (x1 - x2) * Math.abs(mNextPhotoAnimStage);

				float[] dst = new float[8];
				dst[0] = photoX;
				dst[1] = clientFrame.centerY() - photoHeight / 2;
				dst[2] = photoX + photoWidth;
				dst[3] = clientFrame.centerY() - photoHeight / 2;
				dst[4] = photoX + photoWidth;
				dst[5] = clientFrame.centerY() + photoHeight / 2;
				dst[6] = photoX;
				dst[7] = clientFrame.centerY() + photoHeight / 2;

				mNextPhotoMatrix.setPolyToPoly(src, 0, dst, 0, 4);
				canvas.save();
				canvas.concat(mNextPhotoMatrix);
				canvas.drawBitmap(p, 0, 0, null);
				canvas.restore();
			}
		}

		// The gradient runs from 70% of the height minus the metadata button's height down to the
		// bottom padding.
		mToolbarBg.setBounds(0, (int) (getHeight() * 0.7f) - getPaddingBottom() - mMetadataBtn.getHeight(), getWidth(), getHeight() - getPaddingBottom());

		if  (!mDoingShrinkAnim && !mGuiIsHidden)
			mToolbarBg.draw(canvas);

		// Children are drawn last so the buttons sit above the photo.
		super.dispatchDraw(canvas);
	}

	/**
	 * Starts the same slide to the next index that a finished left swipe produces; the 0.01 start
	 * keeps dispatchDraw on the neighbour branch.
	 */
	@Override
	public void onColorizationDone() {
		mAnimStartTime = System.currentTimeMillis();
		mAnimEndTime = mAnimStartTime + 200;
		mAnimStartNextPhotoVal = 0.01f;
		mAnimEndNextPhotoVal = 1;
		postInvalidate();
	}
}
