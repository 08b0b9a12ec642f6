/*
 * Shows one shot's thumbnail with the crop quads stored beside it. The user can pan and pinch-zoom
 * the photo, tap a quad or an empty spot to edit it, drag its corners or sides under a magnifier,
 * and swipe sideways to a neighbouring shot. setShot loads the thumbnail and quads and resets
 * state; the first dispatchDraw after it builds mPhotoMatrix (thumbnail pixels to screen) and its
 * inverse, which every hit test, drag and draw goes through. Zooms and transitions store start and
 * end matrix values plus an end time, and dispatchDraw interpolates them each frame; a non-zero
 * mAnimEndTime also works as a busy flag that most actions refuse to run under. Edits go to a
 * clone in mAnchorsQuad and are copied into mQuads on save; results reach the host through the two
 * listener interfaces, and the resave and recrop methods write the quads file and crop from the
 * full-resolution JPEG.
 */
package com.dordanor.SingleShot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;

import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.Quad;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.WindowLayout;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Of the gesture callbacks only onSingleTapUp does any work; dragging, pinching and swiping are
 * handled in the touch listener set in sharedConstructing, which passes each event to the detector
 * before handling the movement itself.
 */
public class ScannedPhotoView extends LinearLayout implements GestureDetector.OnGestureListener {

    /////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////// Constructing //
    
    public ScannedPhotoView(Context context, WindowLayout windowLayout) {
        // All setup happens in sharedConstructing. Nothing is drawn until setShot has supplied a
        // thumbnail, because dispatchDraw returns early while mThumbPhoto is null.
        super(context);
        
        sharedConstructing(context, windowLayout);
    }
    
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////// Public API //
    
    // after quad edit done - call back into the editing activity
    OnEditDoneListener mEditDoneListener;
    /**
     * afterQuadEditDone is called from three places: with (false, mDidSomething) when a shrink
     * animation ends, as one posted call with (saved, false) after a save or cancel animation, and
     * directly from onBack with (true, true) when quads changed in whole-photo mode.
     */
    public void setEditDoneListener(OnEditDoneListener listener) { mEditDoneListener = listener; }
    public interface OnEditDoneListener {
        void afterQuadEditDone(boolean wasDone, boolean didSomething);
    }

    /**
     * Called once, when a completed swipe animation ends. It passes -1 for the previous shot or 1
     * for the next, plus the rectangle the neighbouring thumbnail then fills, fitted and centred
     * in the client frame.
     */
    OnJumpToPrevNextListener mJumpToPrevNextListener;
    public void setJumpToPrevNextListener(OnJumpToPrevNextListener listener) { mJumpToPrevNextListener = listener; }
    public interface OnJumpToPrevNextListener {
        void afterJumpToPrevNext(int direction, RectF targetRect);
    }

    /**
     * Returns a copy, so the caller can't change mQuads through it. mEditJustOne must be a valid
     * index, since List.get throws on a negative one.
     */
    public AnnotatedQuad getEditedQuad() { return mQuads.get(mEditJustOne).clone(); }
    /**
     * Decodes the full-resolution JPEG at most once per shot. setShot recycles and clears it only
     * when switching to a different file, so repeated saves of the same shot reuse it.
     */
    public void loadFullResIfNeeded() {
        if (mFullResPhoto == null) {
            Application.gc();
            mFullResPhoto = TurboJpeg.decodeFile(mShotPath);
            // Stays 0 when the EXIF tag is missing or unreadable: getAttribute returns null for an
            // absent tag, parseInt then throws, and the empty catch keeps the default.
            mFullResJpegOrientation = 0;
            try {
                ExifInterface ei = new ExifInterface(mShotPath);
                int orientation = Integer.parseInt(ei.getAttribute(ExifInterface.TAG_ORIENTATION));
                mFullResJpegOrientation = orientation;
            } catch (Exception e) {}
        }
    }
    /**
     * Writes the quads file first, then crops the edited quad out of the full-resolution photo and
     * returns the bitmap cropAndSaveAllSizes gives back. The rotation passed is mAddedRotation,
     * which setShot seeded with this quad's stored rotation in single-quad mode. mEditJustOne must
     * be a valid index.
     */
    public Bitmap resaveExtractedPhoto() {
        resaveQuadsFile();
        AnnotatedQuad editedQuad = getEditedQuad();
        String quadFilePath = editedQuad.getExtractedThumbFile();
        int rotation = mAddedRotation;
        loadFullResIfNeeded();
        Bitmap thumbPhoto = editedQuad.cropAndSaveAllSizes(mFullResPhoto, mFullResJpegOrientation, editedQuad.getColorAdjuster(), rotation, quadFilePath, true, mIsNegative);
        Application.gc();
        return thumbPhoto;
    }
    public boolean didSomething() { return mDidSomething; }
    public void resaveQuadsFile()
    {
        // Uses the same path derivation as setShot does when reading, so the file written here is
        // the one loaded next time.
        String quadsPath = mShotPath.replaceAll(".jpg", "_quads.txt");
        File quadsFile = new File(quadsPath);
        AnnotatedQuad.saveQuadsToFile(quadsFile, mQuads);
    }

    // this loads a photo file and its quads + color-deviation, and begins pan/zoom to the specified quad
    public void setShot(String shotPath, final int editJustOne, final int startZoomedTo, int bottom, String nextShotPath, String prevShotPath) {

        // May be called from any thread. The thumbnail decode and quads parse run on the caller's
        // thread, and the state the drawing code reads is swapped in on the main thread while the
        // caller waits. If the new path equals the current one, ignoring case, the loaded
        // thumbnail and full-resolution bitmaps are kept.
        mDidSomething = false;

        // Drops any swipe state left from the previous shot, so the first frame of this one isn't
        // drawn shifted or scaled.
        mDoingNextPhotoAnim = false;
        mAnimToPrevPhoto = false;
        mNextPhotoCancelMode = false;
        mNextPhotoAnimStage = 0;
        
        // memorize which of next/prev photos to shift to when pan-horizontals
        mBottom = bottom;
        // Either neighbour path may be null; tryLoadNextPrevPhoto then has nothing to load for
        // that direction.
        mNextShotPath = nextShotPath;
        mPrevShotPath = prevShotPath;
        
        // memorize paths and load the thumbnail photo
        final boolean differentPhotoFile = !(mShotPath != null && mShotPath.equalsIgnoreCase(shotPath));
        // Null when the file is unchanged; the runnable below then keeps the current thumbnail
        // instead of replacing it.
        final Bitmap newThumbPhoto = differentPhotoFile ? TurboJpeg.decodeFile(shotPath.replaceAll(".jpg", "_thumb.jpg")) : null;
        mShotPath = shotPath;
        // Forces dispatchDraw to rebuild the clip path from the newly loaded quads.
        mMaskClip = null;
        
        // load quads and color deviation, if any
        try {
            // Quads are read from a text file next to the shot, named by replacing .jpg with
            // _quads.txt. Their coordinates are thumbnail pixels, the same space the thumbnail is
            // drawn in under mPhotoMatrix.
            String quadsPath = shotPath.replaceAll(".jpg", "_quads.txt");
            ArrayList<AnnotatedQuad> prevQuads = new ArrayList<AnnotatedQuad>();
            mColorDeviation = new ColorAdjuster.RGBAColor();
            // quadsFromFile does not throw: on a parse or read failure mQuads gets the quads read
            // before it, and mColorDeviation has already been replaced with a fresh value.
            AnnotatedQuad.quadsFromFile(new File(quadsPath), prevQuads, mColorDeviation);
            mQuads = prevQuads;
        }
        catch (Exception e)
        {
            Log.d("dev", e.toString() );
        }

        // do the rest in the UI thread
        final Semaphore sem = new Semaphore(0);
        final ScannedPhotoView view = this;
        // The semaphore starts with no permits, so the caller's acquire below blocks until this
        // runnable releases it as its last step.
        Runnable runnable = new Runnable() { @Override public void run() {
            
            // release any old extra photos
            if (mNextPrevPhoto != null) { mNextPrevPhoto.recycle(); mNextPrevPhoto = null; }
            // A null matrix makes the next dispatchDraw treat its frame as a first frame and
            // compute the initial zoom.
            mPhotoMatrix = null;
            // Only a new file replaces the bitmaps. The old full-resolution photo is dropped so
            // loadFullResIfNeeded decodes the new one, and the old thumbnail is recycled before
            // the new one takes its place.
            if (differentPhotoFile) {
                if (mFullResPhoto != null) { mFullResPhoto.recycle(); mFullResPhoto = null; }
                if (mThumbPhoto != null) { mThumbPhoto.recycle(); }
                mThumbPhoto = newThumbPhoto;
            }
            
            // determine photo dimensions
            view.mPhotoWidth = view.mThumbPhoto.getWidth();
            // Quad geometry, the candidate-quad size and every fitted zoom are based on these
            // thumbnail dimensions.
            view.mPhotoHeight = view.mThumbPhoto.getHeight();
            mEditJustOne = editJustOne;
            mStartZoomedTo = startZoomedTo;
            mAddedRotation = 0;
            // Asks dispatchDraw for the second-stage zoom on a frame after the one that sets up
            // the matrix; see the mNeedToZoomNow branch there.
            if (editJustOne >= 0 || startZoomedTo >= 0) mNeedToZoomNow = true;
            
            // create toolbar
            mToolbar.removeAllToolbarButtons();
            // Whole-photo mode gets Done and Delete, hidden until showAlterQuad selects a quad.
            // Single-quad mode gets Cancel and Done, and the photo starts turned by that quad's
            // stored rotation.
            if (mEditJustOne < 0) {
                View buttonDone = mToolbar.addButtonToToolbar("action/done_photo");
                View buttonDelete = mToolbar.addButtonToToolbar("action/delete_photo");
                buttonDone.setOnClickListener(new OnClickListener() {public void onClick(View v) { onSaveQuad(); } });
                buttonDelete.setOnClickListener(new OnClickListener() {public void onClick(View v) { onDeleteQuad(); } });
                mToolbar.setVisibility(View.INVISIBLE);
            }
            else {
                View buttonCancel = mToolbar.addButtonToToolbar("action/cancel_photo");
                buttonCancel.setOnClickListener(new OnClickListener() {public void onClick(View v) { onBack(); } });
                View buttonDone = mToolbar.addButtonToToolbar("action/done_photo");
                buttonDone.setOnClickListener(new OnClickListener() {public void onClick(View v) { onSaveQuad(); } });
                int rotation = mQuads.get(mEditJustOne).getIntRotation();
                // mAddedRotation was zeroed just above, so this sets it to the quad's rotation.
                mAddedRotation += rotation;
            }
            
            // release values and resume outside thread
            view.mPhotoMatrixInvert = null;
            // mPhotoMatrixInvert is recomputed from mPhotoMatrix during drawing. A stale inverse
            // would map taps and drags through the previous shot's transform.
            view.mPhotoMatrix = null;
            sem.release();
            
        }};
        Handler uiHandler = new Handler(Looper.getMainLooper());
        Looper uiLooper = uiHandler.getLooper();
        // On the main thread the runnable runs inline. Posting it and then blocking in acquire
        // would stop the main looper from ever running it.
        if (Looper.myLooper() == uiLooper) {
            runnable.run();
        }
        else {
            uiHandler.post(runnable);
            // An interrupt while waiting is swallowed, and setShot then returns before the
            // main-thread part has finished.
            try { sem.acquire(); } catch (Exception e) {}
        }
    }
    
    /////////////////////////////////////////////////////////////
    //////////////////////////////////////// State and drawing //
    
    Context context;
    /**
     * Supplies the status bar height for the top of the client frame and the navigation height for
     * the toolbar.
     */
    WindowLayout mWindowLayout;
    GestureDetectorCompat mDetector;

    // screen density
    float mScreenDensity;
    
    // the current photo and it's corner-quads
    boolean mIsNegative;
    /**
     * Full path of the shot's JPEG. The thumbnail and quads file paths are derived from it by
     * replacing .jpg.
     */
    String mShotPath;
    /**
     * Decoded on demand by loadFullResIfNeeded and used only for cropping; drawing uses
     * mThumbPhoto.
     */
    Bitmap mFullResPhoto;
    Bitmap mThumbPhoto;
    /**
     * Thumbnail of the neighbouring shot shown during a horizontal swipe. tryLoadNextPrevPhoto
     * loads it on a worker thread. It is recycled by setShot, and when an animation ends unless a
     * swipe just completed.
     */
    Bitmap mNextPrevPhoto;
    /**
     * Raw EXIF orientation tag of the full-resolution file, passed through to cropping; 0 when it
     * couldn't be read.
     */
    int mFullResJpegOrientation;
    /**
     * Read together with the quads, and attached to each quad that createCandidateQuad makes.
     */
    ColorAdjuster.RGBAColor mColorDeviation;
    /**
     * Corner positions in thumbnail pixels, ordered x1..x4 around each quad. mEditJustOne,
     * mStartZoomedTo and mEditedQuadIndex hold indices into this list.
     */
    List<AnnotatedQuad> mQuads;
    String mNextShotPath;
    String mPrevShotPath;
    /**
     * Bottom edge of the client frame in view coordinates, given by setShot. The frame runs from
     * below the status bar down to here.
     */
    int mBottom;
    int mPhotoWidth;
    int mPhotoHeight;
    Path mMaskClip;                 // precalculated path for clipping drawn image to masked quads positions

    boolean mLoadingNextPrevPhoto;  // don't load more than one next photo at a time
    
    // temp structures for animation
    float[]  mAnimEndVals;
    /**
     * Nine values each, in Matrix.getValues order. dispatchDraw interpolates them element by
     * element from start to end into mAnimMidVals.
     */
    float[]  mAnimStartVals;
    float[]  mAnimMidVals;
    /**
     * mAnimEndTime is 0 when idle and the absolute end time in milliseconds while any animation
     * runs. Many actions and the touch handler return early while it is non-zero.
     */
    long     mAnimStartTime;
    long     mAnimEndTime;

    int     mAddedRotation;     // extra rotation of the displayed photo, in degrees
    
    // Animation related
    boolean mNextPhotoCancelMode;
    boolean mDoingNextPhotoAnim;    // animating next/prev photo anim
    boolean mAnimToPrevPhoto;       // true=loading previous, false=loading next
    float   mNextPhotoAnimStage;    // 0: at rest, otherwise the fraction of the horizontal swipe towards a neighbouring photo
    Matrix  mNextPhotoMatrix;       // placement of the next/prev photo on screen
    float[] mDensityPoints;     // backing ram for use of mapPoints
    
    // photo <-> quad edit related
    AnnotatedQuad mAnchorsQuad;         // quad attached to touch-points, that moves as long as it's dragged
    int mEditJustOne;                   // negative, or the index of the one quad to edit (selected quad can't change)
    /**
     * -1 when no quad is selected. showAlterQuad sets it and onCancelQuad resets it.
     */
    int mEditedQuadIndex;               // index of drag-able quad
    boolean mShowingFullImage;          // mode for opening w/o specific quad
    boolean mBackToCenterAnim;          // animating back into view after a pan/pinch
    int mStartZoomedTo;                 // negative, or the index of the quad to start zoomed to
    boolean mEditingNewQuad;            // instead of editing an existing quad
    boolean mNeedToZoomNow;             // wait until we know our screen size and bounds
    boolean mDoingBlowAnim;             // animating transition-to-edit-screen
    boolean mKeepBgInBlowAnim;          // keep the background opaque during the blow animation
    boolean mDoingShrinkAnim;           // animating transition-back-to-preview-screens
    boolean mDidSomething;              // quads were changed
    RectF mRectToZoomFrom;              // animate from this rectangle in the preview screen

    Matrix mPhotoMatrix;                // updated each frame. we track it's invert too.
    /**
     * Kept in step with mPhotoMatrix; maps screen points back to thumbnail pixels for taps, drags
     * and the magnifier.
     */
    Matrix mPhotoMatrixInvert;
    
    // pre-allocated graphic objects
    Path mQuadsOutlinePath;
    /**
     * Dashed, for unselected quads; the selected quad uses the solid mSelectedQuadPaint. drawQuad
     * resets the stroke widths every frame to suit the current zoom.
     */
    Paint mQuadsOutlinePaint;
    Paint mSelectedQuadPaint;
    Paint mHandlesPaint;
    Paint mGlassOutlinePaint;
    Paint mAnchorPaint;
    Paint mCrosshairPaint;
    /**
     * Null until a blow or shrink animation starts. It is never cleared afterwards, so later idle
     * frames draw a fully black background.
     */
    Paint mBgPaint;
    /**
     * Alpha for the dimmed full-photo pass; dispatchDraw sets it again on every frame.
     */
    Paint mAlphaPaint;
    /**
     * Gradient behind the toolbar. zoomFromRect makes it opaque and shrinkToRect hides it.
     */
    Drawable mToolbarBg;

    ButtonsBar mToolbar;
    
    // internal anchor position adjustments according to touch events
    // active can be 0-3 for anchors, 100-103 for quad sides, or negative for non-tracking
    PointF mAnchorOriginalTouchPos;
    /**
     * Screen positions, at touch-down, of the grabbed corner or of both ends of the grabbed side.
     * moveAnchor adds the finger's total travel to these on every move.
     */
    PointF mActiveAnchorOriginalCenter;
    PointF mActiveAnchorOriginalCenter2;
    int mActiveAnchor;
    /**
     * Start time of the magnifier's slide to the top of the screen. It is set only while
     * mDidGlassAnim is still false, so the slide plays on the first grab and later grabs show the
     * magnifier in its final place at once.
     */
    long mAnchorTapTime;
    boolean mDidGlassAnim;
    
    // pan, pinch-zoom, swipe photo
    int mNumberOfTouches;
    /**
     * Null until the first pinch or pan event of a gesture, which records the fingers' rectangle
     * in turned-photo space. Later events map this rectangle onto the fingers' current one.
     */
    RectF mPinchInitialRect;
    /**
     * 0 means no pan start has been recorded, so a touch that starts exactly at x 0 is treated as
     * unrecorded.
     */
    float mPanInitialX;
    float mPanInitialY;
    
    /**
     * Outcome to report once the running zoom animation ends. dispatchDraw posts it to
     * mEditDoneListener and resets it to NONE.
     */
    enum AfterAnimEvent {
        NONE,
        QUAD_SAVED,
        QUAD_CANCELLED,
    }
    
    AfterAnimEvent mAfterAnimEvent = AfterAnimEvent.NONE;

    /////////////////////////////
    ////////  helper functions //
    
    float sign(float p1x, float p1y, float p2x, float p2y,float p3x, float p3y) {
        // Twice the signed area of triangle p1, p2, p3. Its sign says which side of the directed
        // line from p2 to p3 the point p1 lies on; it is 0 when the three points are collinear.
        return (p1x - p3x) * (p2y - p3y) - (p2x - p3x) * (p1y - p3y);
    }
    
    // runs on the UI thread
    public void shrinkToRect(RectF rect) {
        // Plays the zoom in reverse over 200 ms, from the fitted whole photo down into rect, and
        // fades the background out. When the animation ends, dispatchDraw calls
        // afterQuadEditDone(false, mDidSomething).
        doZoomFromRect(200, rect, true);
        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mToolbarBg.setAlpha(0);
        mDoingShrinkAnim = true;
    }

    // runs on the UI thread
    public void zoomFromRect(RectF rect, boolean keepBgInBlowAnim) {
        // Only records the start rectangle. The blow animation starts on the first dispatchDraw
        // after setShot, while mPhotoMatrix is still null, so this must be called before that
        // frame.
        mRectToZoomFrom = rect;
        mKeepBgInBlowAnim = keepBgInBlowAnim;
        mToolbarBg.setAlpha(255);
        mDoingShrinkAnim = false;
    }
    /**
     * Sets up an animation between two placements of the photo: fitted into the client frame, and
     * shrunk into rect. Forward, it starts in rect and ends fitted; reverse swaps the two and
     * starts from the fitted matrix. mPhotoMatrixInvert is left for dispatchDraw's interpolation
     * to fill.
     */
    private void doZoomFromRect(int animDuration, RectF rect, boolean reverse) {
        
        // ignore while another animation is running
        if (mAnimEndTime > 0) return;
        
        // calculate the quad of the all-camera rect (on screen), with a small margin around the photo
        final int QUAD_EXTRA = 2;
        float[] quad = new float[8];
        Matrix imageMatrix = calcImageMatrix();
        // Mapping the margin box through the inverse lists the photo's corners in the order turned
        // by mAddedRotation, so fitting them to an upright rectangle displays the photo turned.
        imageMatrix.invert(imageMatrix);
        quad[0] = -1; quad[1] = -1;
        quad[2] = mPhotoWidth+QUAD_EXTRA; quad[3] = -1;
        quad[4] = mPhotoWidth+QUAD_EXTRA; quad[5] = mPhotoHeight+QUAD_EXTRA;
        quad[6] = -1; quad[7] = mPhotoHeight+QUAD_EXTRA;
        imageMatrix.mapPoints(quad);

        // calculate image zoom-polyToPoly
        RectF clientFrame = getClientFrame();
        // At 90 or 270 degrees the first mapped edge runs along the photo's height, so width and
        // height trade places: an 800 by 600 thumbnail measures about 602 wide and 804 tall here.
        float quadWidth = Math.max(distance2D(quad[0], quad[1], quad[2], quad[3] ), distance2D(quad[4], quad[5], quad[6], quad[7] ));
        float quadHeight = Math.max(distance2D(quad[2], quad[3], quad[4], quad[5] ), distance2D(quad[0], quad[1], quad[6], quad[7] ));
        // Fits without cropping. For example, an 803 by 603 quad in a 1080 by 1600 frame gives
        // min(1.345, 2.653) = 1.345, so it fills the width and is centred vertically.
        float scale = Math.min(clientFrame.width() / quadWidth, clientFrame.height() / quadHeight);
        float[] quad2 = new float[8];
        quad2[0] = clientFrame.centerX() - quadWidth*scale/2; quad2[1] = clientFrame.centerY() - quadHeight*scale/2;
        quad2[2] = clientFrame.centerX() + quadWidth*scale/2; quad2[3] = clientFrame.centerY() - quadHeight*scale/2;
        quad2[4] = clientFrame.centerX() + quadWidth*scale/2; quad2[5] = clientFrame.centerY() + quadHeight*scale/2;
        quad2[6] = clientFrame.centerX() - quadWidth*scale/2; quad2[7] = clientFrame.centerY() + quadHeight*scale/2;
        Matrix zoomMatrix = new Matrix();
        // Four point pairs define a full perspective map; between these rectangles it reduces to
        // scale, translation and the corner reordering.
        zoomMatrix.setPolyToPoly(quad, 0, quad2, 0, 4);
        
        // second quad to zoom backwards to
        scale = rect.width() / quadWidth;
        // The rect end takes its scale from rect's width alone and keeps the photo's aspect, so
        // its height may differ from rect's; it is centred on rect.
        float[] zoomBackQuad = new float[8];
        zoomBackQuad[0] = rect.centerX() - quadWidth*scale/2; zoomBackQuad[1] = rect.centerY() - quadHeight*scale/2;
        zoomBackQuad[2] = rect.centerX() + quadWidth*scale/2; zoomBackQuad[3] = rect.centerY() - quadHeight*scale/2;
        zoomBackQuad[4] = rect.centerX() + quadWidth*scale/2; zoomBackQuad[5] = rect.centerY() + quadHeight*scale/2;
        zoomBackQuad[6] = rect.centerX() - quadWidth*scale/2; zoomBackQuad[7] = rect.centerY() + quadHeight*scale/2;
        
        if (mPhotoMatrix == null) mPhotoMatrix = new Matrix();
        // The forward animation starts at the rect placement, so its first frame already shows the
        // photo inside rect.
        mPhotoMatrix.setPolyToPoly(quad, 0, zoomBackQuad, 0, 4);
        if (mPhotoMatrixInvert == null) mPhotoMatrixInvert = new Matrix();
        mPhotoMatrix.getValues(mAnimStartVals);
        zoomMatrix.getValues(mAnimEndVals);
        
        // reverse?
        if (reverse) {
            // Reverse swaps the endpoints and makes the fitted matrix current, so the frame before
            // the first interpolation matches where the shrink begins.
            mPhotoMatrix.getValues(mAnimEndVals);
            zoomMatrix.getValues(mAnimStartVals);
            mPhotoMatrix = zoomMatrix;
        }
        
        mAnimStartTime = System.currentTimeMillis();
        // Setting the end time starts the animation: dispatchDraw sees it above 0 and keeps
        // posting redraws until the phase passes 1.
        mAnimEndTime = mAnimStartTime + animDuration;
        
        // kick an animation refresh run even if we're not changing anything
        postInvalidate();
    }
    
    // zooms in / out to the requested quad centered on screen / the whole photo view, animating from the current value
    public void zoomToImage(AnnotatedQuad optionalQuadToFitInScreen, int optAnimDuration, AnnotatedQuad quadToMake100percent) {
        
        // can't programatically change zoom while animating to a zoom
        if (mAnimEndTime > 0) return;

        // A call made during a running animation is dropped by the guard above, not queued.
        // Clearing the swipe stage and pan tracking makes the touch handler start a fresh pan
        // after the zoom.
        mNextPhotoAnimStage = 0;
        
        // stop any pan interpreting animations, since we're zooming now
        mNumberOfTouches = 0;
        mPanInitialX = 0;
        mPanInitialY = 0;
        
        // zoom to full image
        mShowingFullImage = (optionalQuadToFitInScreen == null);
        
        // Durations are stretched by half, so 150 becomes 225 ms and 250 becomes 375 ms. A
        // duration of 0 jumps straight to the target.
        int animDuration = (int)(optAnimDuration * 1.5);

        // photo bounds with a small margin (also used as temp storage)
        float[] quad1 = new float[8];
        // quad1 starts as the photo box with a small margin and is reused as scratch space for
        // whichever target is chosen below.
        int halo = 2;
        quad1[0] = -1; quad1[1] = -1;
        quad1[2] = mPhotoWidth+halo; quad1[3] = -1;
        quad1[4] = mPhotoWidth+halo; quad1[5] = mPhotoHeight+halo;
        quad1[6] = -1; quad1[7] = mPhotoHeight+halo;
        Matrix imageMatrix = calcImageMatrix();
        imageMatrix.invert(imageMatrix);
        
        // quad to zoom to
        if (optionalQuadToFitInScreen != null) {
            
            // if the current transform isn't affine, measure against a fitted full-photo transform instead
            Matrix transform = mPhotoMatrix;
            // A 100% zoom leaves a perspective transform. In that case the quad is measured
            // against the whole photo fitted into the frame, built the same way as the whole-photo
            // target.
            Matrix inv = mPhotoMatrixInvert;
            if (!transform.isAffine()) {
                RectF clientFrame = getClientFrame();
                imageMatrix.mapPoints(quad1);
                float quadWidth = Math.max(distance2D(quad1[0], quad1[1], quad1[2], quad1[3] ), distance2D(quad1[4], quad1[5], quad1[6], quad1[7] ));
                float quadHeight = Math.max(distance2D(quad1[2], quad1[3], quad1[4], quad1[5] ), distance2D(quad1[0], quad1[1], quad1[6], quad1[7] ));
                float scale = Math.min(clientFrame.width() / quadWidth, clientFrame.height() / quadHeight);
                float[] quad2b = new float[8];
                quad2b[0] = clientFrame.centerX() - quadWidth*scale/2; quad2b[1] = clientFrame.centerY() - quadHeight*scale/2;
                quad2b[2] = clientFrame.centerX() + quadWidth*scale/2; quad2b[3] = clientFrame.centerY() - quadHeight*scale/2;
                quad2b[4] = clientFrame.centerX() + quadWidth*scale/2; quad2b[5] = clientFrame.centerY() + quadHeight*scale/2;
                quad2b[6] = clientFrame.centerX() - quadWidth*scale/2; quad2b[7] = clientFrame.centerY() + quadHeight*scale/2;
                transform = new Matrix();
                transform.setPolyToPoly(quad1, 0, quad2b, 0, 4);
                inv = new Matrix();
                transform.invert(inv);
            }
            
            // The corners get the same cyclic shift by mAddedRotation that getQuadPoints applies.
            Quad intQuad = optionalQuadToFitInScreen;
            quad1[0] = intQuad.x1; quad1[1] = intQuad.y1;
            quad1[2] = intQuad.x2; quad1[3] = intQuad.y2;
            quad1[4] = intQuad.x3; quad1[5] = intQuad.y3;
            quad1[6] = intQuad.x4; quad1[7] = intQuad.y4;
            if (mAddedRotation == 90) {
                float[] oldQuad1 = quad1;
                quad1 = new float[8];
                quad1[0] = oldQuad1[2]; quad1[1] = oldQuad1[3]; quad1[2] = oldQuad1[4]; quad1[3] = oldQuad1[5];
                quad1[4] = oldQuad1[6]; quad1[5] = oldQuad1[7]; quad1[6] = oldQuad1[0]; quad1[7] = oldQuad1[1];
            }
            else if (mAddedRotation == 180) {
                float[] oldQuad1 = quad1;
                quad1 = new float[8];
                quad1[0] = oldQuad1[4]; quad1[1] = oldQuad1[5]; quad1[2] = oldQuad1[6]; quad1[3] = oldQuad1[7];
                quad1[4] = oldQuad1[0]; quad1[5] = oldQuad1[1]; quad1[6] = oldQuad1[2]; quad1[7] = oldQuad1[3];
            }
            else if (mAddedRotation == 270) {
                float[] oldQuad1 = quad1;
                quad1 = new float[8];
                quad1[0] = oldQuad1[6]; quad1[1] = oldQuad1[7]; quad1[2] = oldQuad1[0]; quad1[3] = oldQuad1[1];
                quad1[4] = oldQuad1[2]; quad1[5] = oldQuad1[3]; quad1[6] = oldQuad1[4]; quad1[7] = oldQuad1[5];
            }
            // From here on quad1 is in screen pixels.
            transform.mapPoints(quad1);
            
            // surround the quad with a rectangle margin, with extra room above it
            int sideOff = (int)(50*mScreenDensity);
            // Replaces quad1 with an axis-aligned screen box around the quad: 50 dp past the
            // smallest and largest x, and twice that above the smallest y (150 and 300 pixels at
            // density 3). It is then mapped back to thumbnail pixels for the fit below.
            float minX = Math.min(Math.min(quad1[0], quad1[2]), Math.min(quad1[4], quad1[6]));
            float sideOffF = sideOff;
            quad1[0] = minX - sideOffF;
            quad1[1] = Math.min(Math.min(quad1[1], quad1[3]), Math.min(quad1[5], quad1[7])) - sideOff*2;
            quad1[2] = Math.max(Math.max(quad1[0], quad1[2]), Math.max(quad1[4], quad1[6])) + sideOffF;
            quad1[3] = quad1[1];
            quad1[4] = quad1[2];
            quad1[5] = Math.max(Math.max(quad1[1], quad1[3]), Math.max(quad1[5], quad1[7])) + sideOff;
            quad1[6] = quad1[0];
            quad1[7] = quad1[5];
            
            // convert back
            inv.mapPoints(quad1);
        }
        else if (quadToMake100percent != null) {

            // 100% mode
            quad1 = getQuadPoints(quadToMake100percent);
        }
        else {
            // Whole-photo target: the photo box corners in turned order, as in doZoomFromRect.
            imageMatrix.mapPoints(quad1);
        }

        // prepare margin from screen edges for UI
        RectF clientFrame = getClientFrame();
        
        // calculate image zoom-polyToPoly
        float quadWidth = Math.max(distance2D(quad1[0], quad1[1], quad1[2], quad1[3] ), distance2D(quad1[4], quad1[5], quad1[6], quad1[7] ));
        float quadHeight = Math.max(distance2D(quad1[2], quad1[3], quad1[4], quad1[5] ), distance2D(quad1[0], quad1[1], quad1[6], quad1[7] ));
        if (quadToMake100percent != null) {
            // For the 100% target, the fitted rectangle takes the proportions
            // perspectiveCorrectedSize reports instead of the raw edge lengths. Mapping the quad's
            // four corners onto that rectangle straightens the quad to fill the frame.
            Quad.Size correctedSize = quadToMake100percent.perspectiveCorrectedSize(mPhotoWidth, mPhotoHeight, mAddedRotation);
            quadWidth = correctedSize.width;
            quadHeight = correctedSize.height;
        }
        float scale = Math.min(clientFrame.width() / quadWidth, clientFrame.height() / quadHeight);
        float[] quad3 = new float[8];
        quad3[0] = clientFrame.centerX() - quadWidth*scale/2; quad3[1] = clientFrame.centerY() - quadHeight*scale/2;
        quad3[2] = clientFrame.centerX() + quadWidth*scale/2; quad3[3] = clientFrame.centerY() - quadHeight*scale/2;
        quad3[4] = clientFrame.centerX() + quadWidth*scale/2; quad3[5] = clientFrame.centerY() + quadHeight*scale/2;
        quad3[6] = clientFrame.centerX() - quadWidth*scale/2; quad3[7] = clientFrame.centerY() + quadHeight*scale/2;
        
        Matrix zoomMatrix = new Matrix();
        zoomMatrix.setPolyToPoly(quad1, 0, quad3, 0, 4);
        
        // jump there directly, or animate from the current matrix
        if (mPhotoMatrixInvert == null) mPhotoMatrixInvert = new Matrix();
        // A jump computes the inverse here, since nothing else will. An animated call reads the
        // current mPhotoMatrix as its start, so that matrix must already exist.
        if (animDuration == 0) {
            mPhotoMatrix = zoomMatrix;
            zoomMatrix.invert(mPhotoMatrixInvert);
        }
        else {
            mPhotoMatrix.getValues(mAnimStartVals);
            zoomMatrix.getValues(mAnimEndVals);
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + animDuration;
        }
        
        // kick an animation refresh run even if we're not changing anything
        postInvalidate();
    }

    /**
     * Runs when a finger lifts or the gesture is cancelled. A pending horizontal swipe is finished
     * or sprung back first. Otherwise the view zooms back to the fitted photo if the photo no
     * longer covers the frame; while a quad is edited, the quad is kept in view instead.
     */
    protected void afterPanPinch() {
        
        // finish (or cancel) a started swipe to the neighbouring photo
        mDoingNextPhotoAnim = false;
        if (mNextPhotoAnimStage != 0) {
            mDoingNextPhotoAnim = true;
            // Springs back when the swipe went less than 30% of the view width either way, or when
            // no neighbour bitmap has loaded.
            mNextPhotoCancelMode = ((mNextPhotoAnimStage > -0.3f) && (mNextPhotoAnimStage < 0.3f)) || (mNextPrevPhoto == null);
            mAnimToPrevPhoto = (mNextPhotoAnimStage < 0);
            // The start time is back-dated so the animation continues from where the finger
            // stopped. Springing back draws offset 1 - phase, so stage 0.2 needs phase 0.8: start
            // 160 ms ago, 40 ms left. Completing draws offset phase, so stage 0.5 starts 100 ms
            // ago with 100 ms left.
            if (mNextPhotoCancelMode) mAnimStartTime = System.currentTimeMillis() - (int)(200*(1 - Math.abs(mNextPhotoAnimStage)));
            else                      mAnimStartTime = System.currentTimeMillis() - (int)(200*(Math.abs(mNextPhotoAnimStage)));
            mAnimEndTime = mAnimStartTime + 200;
            // The stage is cleared because the offset now comes from the animation phase.
            mNextPhotoAnimStage = 0;
            postInvalidate();
            return;
        }

        // if it's out of bounds - scroll it into place
        if (!isPhotoFullyVisible()) {
            // mBackToCenterAnim holds dispatchDraw's dim alpha at its steady value during this
            // zoom.
            mBackToCenterAnim = true;
            zoomToImage(null, 150, null);
        }
        else {
            // isPhotoFullyVisible reports true whenever a quad is being edited, so that case
            // always ends up here.
            if (mAnchorsQuad != null) {
                makeSureQuadIsVisible(mAnchorsQuad);
            }
        }
    }
    
    /**
     * Hit-tests a touch-down against the edited quad on screen. The nearest corner within 25 dp
     * wins; failing that, the nearest side within 25 dp becomes 100 plus its index, where side i
     * runs from corner i to corner i+1. It records the touch and the grabbed points for
     * moveAnchor, or leaves mActiveAnchor at -1.
     */
    void checkMoveAnchors(float x, float y) {
        
        if (mAnchorsQuad == null) return;
        
        // touched an anchor to drag it?
        float[] drawnQuadPoints = new float[8];
        drawnQuadPoints[0] = mAnchorsQuad.x1; drawnQuadPoints[1] = mAnchorsQuad.y1;
        drawnQuadPoints[2] = mAnchorsQuad.x2; drawnQuadPoints[3] = mAnchorsQuad.y2;
        drawnQuadPoints[4] = mAnchorsQuad.x3; drawnQuadPoints[5] = mAnchorsQuad.y3;
        drawnQuadPoints[6] = mAnchorsQuad.x4; drawnQuadPoints[7] = mAnchorsQuad.y4;
        mPhotoMatrix.mapPoints(drawnQuadPoints);
        
        // 25 dp is 75 pixels at density 3. The limit shrinks to the best distance found so far, so
        // the closest candidate wins.
        float minDist = 25*mScreenDensity;
        
        // find closest corner (below some minimal distance) and memorize
        int newActive = -1;
        for (int i=0; i<4; i++) {
            float dist = distance2D(x, y, drawnQuadPoints[i*2 + 0], drawnQuadPoints[i*2 + 1]);
            if (dist < minDist) {
                minDist = dist;
                newActive = i;
                mAnchorOriginalTouchPos.set(x, y);
            }
        }
        mActiveAnchor = newActive;
        
        // no anchors within range - try for sides
        if (mActiveAnchor < 0) {
            newActive = -1;
            minDist = 25*mScreenDensity;
            for (int i=0; i<4; i++) {
                float x1 = drawnQuadPoints[i*2 + 0]; float y1 = drawnQuadPoints[i*2 + 1];
                float x2 = drawnQuadPoints[((i+1)%4)*2 + 0]; float y2 = drawnQuadPoints[((i+1)%4)*2 + 1];
                // Clamped to the segment, so a touch beyond a side's end isn't matched by that
                // side's extended line.
                float dist = getDistanceFromLine(x1,y1, x2,y2, x, y, true, null);

                if (dist < minDist) {
                    minDist = dist;
                    newActive = i;
                    mAnchorOriginalTouchPos.set(x, y);
                }
            }
            if (newActive >= 0) {
                mActiveAnchor = 100 + newActive;
            }
        }
        
        if (mActiveAnchor >= 0) {
            // Only the first grab animates the magnifier in; see mAnchorTapTime.
            if (!mDidGlassAnim) mAnchorTapTime = System.currentTimeMillis();

            if (mActiveAnchor < 100) {
                mActiveAnchorOriginalCenter.set(drawnQuadPoints[mActiveAnchor*2], drawnQuadPoints[mActiveAnchor*2 + 1]);
            }
            else {
                // For a side, both of its end corners are recorded; the second index wraps from
                // corner 3 back to 0.
                mActiveAnchorOriginalCenter.set(drawnQuadPoints[(mActiveAnchor - 100) * 2], drawnQuadPoints[(mActiveAnchor - 100) * 2 + 1]);
                mActiveAnchorOriginalCenter2.set(drawnQuadPoints[((mActiveAnchor - 100 + 1) % 4) * 2], drawnQuadPoints[((mActiveAnchor - 100 + 1) % 4) * 2 + 1]);
            }
        }
    }
    /**
     * Moves the grabbed corner, or the grabbed side, by the finger's travel since touch-down. The
     * work is done in screen pixels and the result is converted back to rounded thumbnail pixels.
     */
    void moveAnchor(float x, float y) {
        
        float dx = x - mAnchorOriginalTouchPos.x;
        float dy = y - mAnchorOriginalTouchPos.y;
        float newX = mActiveAnchorOriginalCenter.x + dx;
        float newY = mActiveAnchorOriginalCenter.y + dy;
        
        float[] quadCoords = new float[8];
        quadCoords[0] = mAnchorsQuad.x1; quadCoords[1] = mAnchorsQuad.y1;
        quadCoords[2] = mAnchorsQuad.x2; quadCoords[3] = mAnchorsQuad.y2;
        quadCoords[4] = mAnchorsQuad.x3; quadCoords[5] = mAnchorsQuad.y3;
        quadCoords[6] = mAnchorsQuad.x4; quadCoords[7] = mAnchorsQuad.y4;
        // The other corners are taken from the quad's current screen position, so they stay put
        // while the grabbed ones move.
        mPhotoMatrix.mapPoints(quadCoords);
        
        if (mActiveAnchor < 100) {
            quadCoords[mActiveAnchor*2 + 0] = newX;
            quadCoords[mActiveAnchor*2 + 1] = newY;
        }
        else {
            
            // A side can only slide towards or away from the opposite side: the finger's travel is
            // projected onto the unclamped line from this side's midpoint to the opposite side's
            // midpoint. With midpoints (100,0) and (100,200) and travel (30,40), only (0,40)
            // remains, so both ends move straight down by 40.
            float ox = (mActiveAnchorOriginalCenter.x + mActiveAnchorOriginalCenter2.x)/2;
            float oy = (mActiveAnchorOriginalCenter.y + mActiveAnchorOriginalCenter2.y)/2;

            // The opposite side runs from corner i+2 to corner i+3, modulo 4.
            int oppositeSideI = (mActiveAnchor - 100 + 2) % 4;
            int oppositeSide2I = (mActiveAnchor - 100 + 3) % 4;
            float ox2 = (quadCoords[oppositeSideI*2 + 0] + quadCoords[oppositeSide2I*2 + 0])/2;
            float oy2 = (quadCoords[oppositeSideI*2 + 1] + quadCoords[oppositeSide2I*2 + 1])/2;
            PointF closestOnLine = new PointF();
            getDistanceFromLine(ox, oy, ox2,oy2, ox + dx,oy + dy, false, closestOnLine);
            float newDx = closestOnLine.x - ox;
            float newDy = closestOnLine.y - oy;

            quadCoords[(mActiveAnchor - 100)*2 + 0] = mActiveAnchorOriginalCenter.x + newDx;
            quadCoords[(mActiveAnchor - 100)*2 + 1] = mActiveAnchorOriginalCenter.y + newDy;
            quadCoords[((mActiveAnchor - 100 + 1) % 4)*2 + 0] = mActiveAnchorOriginalCenter2.x + newDx;
            quadCoords[((mActiveAnchor - 100 + 1) % 4)*2 + 1] = mActiveAnchorOriginalCenter2.y + newDy;
        }
        
        // Back to thumbnail pixels, rounded to whole pixels. Clearing mMaskClip makes the bright
        // clip follow the new shape on the next frame.
        mPhotoMatrixInvert.mapPoints(quadCoords);
        mAnchorsQuad.x1 = Math.round(quadCoords[0]); mAnchorsQuad.y1 = Math.round(quadCoords[1]);
        mAnchorsQuad.x2 = Math.round(quadCoords[2]); mAnchorsQuad.y2 = Math.round(quadCoords[3]);
        mAnchorsQuad.x3 = Math.round(quadCoords[4]); mAnchorsQuad.y3 = Math.round(quadCoords[5]);
        mAnchorsQuad.x4 = Math.round(quadCoords[6]); mAnchorsQuad.y4 = Math.round(quadCoords[7]);
        mMaskClip = null;
        
        postInvalidate();
    }
    
    /**
     * True when the point lies on the same side of all three edges. A zero sign counts as
     * positive, so a point on an edge counts as inside for one winding direction only. For
     * example, (2,2) in triangle (0,0),(10,0),(0,10) gives signs 20, 60 and 20, all positive, so
     * it is inside.
     */
    boolean pointInTriangle (float px, float py, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {

        int b1, b2, b3;

        b1 = sign(px,py, p1x,p1y, p2x,p2y) < 0.0f ? -1 : 1;
        b2 = sign(px,py, p2x,p2y, p3x,p3y) < 0.0f ? -1 : 1;
        b3 = sign(px,py, p3x, p3y, p1x, p1y) < 0.0f ? -1 : 1;

        return ((b1 == b2) && (b2 == b3));
    }
    /**
     * Returns the index of every quad containing the point (in thumbnail pixels), in list order.
     * Each quad is split along its 1-3 diagonal into two triangles, which cover its area exactly
     * when the quad is convex. The list is empty when the only quad is the whole photo.
     */
    List<Integer> findTappedInnerPhoto(float x, float y) {
        
        List<Integer> quadIndices = new ArrayList<Integer>();
        
        // don't allow tapping to edit the whole-photo quad
        if (fullPhotoQuad()) return quadIndices;

        // find matching quad
        for (int i=0; i<mQuads.size(); i++)
        {
            AnnotatedQuad quad = mQuads.get(i);
            float[] points = new float[8];
            points[0] = quad.x1; points[1] = quad.y1;
            points[2] = quad.x2; points[3] = quad.y2;
            points[4] = quad.x3; points[5] = quad.y3;
            points[6] = quad.x4; points[7] = quad.y4;
            if (pointInTriangle(x,y, points[0],points[1], points[2],points[3], points[4],points[5])) {
                quadIndices.add(i);
            }
            else if (pointInTriangle(x,y, points[4],points[5], points[6],points[7], points[0],points[1])) {
                quadIndices.add(i);
            }
        }
        
        return quadIndices;
    }
    
    void addQuadToMask(Quad quad, Path maskClip) {
        // The rotation shift only changes which corner comes first, so the polygon added is the
        // quad itself.
        float[] quadCoords = getQuadPoints(quad);
        maskClip.moveTo(quadCoords[0], quadCoords[1]);
        maskClip.lineTo(quadCoords[2], quadCoords[3]);
        maskClip.lineTo(quadCoords[4], quadCoords[5]);
        maskClip.lineTo(quadCoords[6], quadCoords[7]);
        maskClip.close();
    }

    RectF getClientFrame() {
        RectF clientFrame = new RectF();
        // Full view width, from below the status bar down to mBottom. Each call returns a new
        // RectF, so callers may modify it.
        clientFrame.set(0, mWindowLayout.getStatusBarHeight(), getWidth(), mBottom);
        return clientFrame;
    }
    /**
     * True when the photo's screen bounding box covers the whole client frame. It is always true
     * while a quad is edited, which makes afterPanPinch keep the quad visible instead.
     */
    boolean isPhotoFullyVisible() {
        if (mAnchorsQuad != null) return true;
        // Uses the unturned thumbnail box; the turn is already part of mPhotoMatrix.
        float[] quad1 = new float[]{0,0, mThumbPhoto.getWidth(),0, mThumbPhoto.getWidth(),mThumbPhoto.getHeight(), 0,mThumbPhoto.getHeight()};
        mPhotoMatrix.mapPoints(quad1);
        float minX = Math.min(Math.min(quad1[0], quad1[2]), Math.min(quad1[4], quad1[6]));
        float minY = Math.min(Math.min(quad1[1], quad1[3]), Math.min(quad1[5], quad1[7]));
        float maxX = Math.max(Math.max(quad1[0], quad1[2]), Math.max(quad1[4], quad1[6]));
        float maxY = Math.max(Math.max(quad1[1], quad1[3]), Math.max(quad1[5], quad1[7]));
        RectF clientFrame = getClientFrame();
        return (clientFrame.left >= minX) && (clientFrame.right <= maxX) && (clientFrame.top >= minY) && (clientFrame.bottom <= maxY);
    }
    
    /**
     * Zooms to the quad over 225 ms when its screen bounding box isn't inside the client frame
     * inset by 50 dp on every side. It also zooms when the box covers under 40,000 square pixels,
     * for example 150 by 250.
     */
    void makeSureQuadIsVisible(AnnotatedQuad quad) {
        float[] quadCoords = new float[8];
        quadCoords[0] = quad.x1; quadCoords[1] = quad.y1;
        quadCoords[2] = quad.x2; quadCoords[3] = quad.y2;
        quadCoords[4] = quad.x3; quadCoords[5] = quad.y3;
        quadCoords[6] = quad.x4; quadCoords[7] = quad.y4;
        mPhotoMatrix.mapPoints(quadCoords);
        RectF r = new RectF();
        r.top = Math.min(Math.min(quadCoords[1], quadCoords[3]), Math.min(quadCoords[5], quadCoords[7]));
        r.bottom = Math.max(Math.max(quadCoords[1], quadCoords[3]), Math.max(quadCoords[5], quadCoords[7]));
        r.left = Math.min(Math.min(quadCoords[0], quadCoords[2]), Math.min(quadCoords[4], quadCoords[6]));
        r.right = Math.max(Math.max(quadCoords[0], quadCoords[2]), Math.max(quadCoords[4], quadCoords[6]));
        
        // if not fully visible -> scroll it here
        RectF clientFrame = getClientFrame(); clientFrame.inset(50*mScreenDensity, 50*mScreenDensity);
        boolean isTooSmall = (r.width()*r.height() < 200*200);
        if ((!clientFrame.contains(r)) || isTooSmall) {
            mBackToCenterAnim = true;
            zoomToImage(quad, 150, null);
        }
    }

    // pinch to zoom / pan the image
    protected void performPanPinch(PointF point1, PointF point2) {

        // Turns a two-point gesture into a new photo matrix. The first call records the fingers'
        // rectangle in turned-photo space. Each later call maps that rectangle onto one of the
        // same aspect around the fingers' current centre, so the photo point under the starting
        // centre follows the fingers and the zoom follows their spread. A pan passes a second
        // point at a fixed offset, so only translation results.
        Matrix imageMatrix = calcImageMatrix();

        if (mPinchInitialRect == null) {
            // Screen points become thumbnail pixels, then move into the turned space of
            // calcImageMatrix.
            applyTransformToPoint(mPhotoMatrixInvert, point1);
            applyTransformToPoint(mPhotoMatrixInvert, point2);
            float pivotOrigWidth = mPhotoWidth;
            float pivotOrigHeight = mPhotoHeight;
            applyTransformToPoint(imageMatrix, point1);
            applyTransformToPoint(imageMatrix, point2);
            
            PointF pinchCenter = new PointF((point1.x+point2.x)/2, (point1.y+point2.y)/2);
            float pinchWidth = Math.abs(point2.x-point1.x);
            float pinchHeight = Math.abs(point2.y-point1.y);
            // Only the larger extent of the fingers counts; the other comes from the photo's
            // aspect. Fingers 400 wide and 100 tall on an 800 by 600 photo give a 400 by 300
            // rectangle.
            if (pinchWidth > pinchHeight) pinchHeight = pivotOrigHeight*pinchWidth/pivotOrigWidth;
            else pinchWidth = pivotOrigWidth*pinchHeight/pivotOrigHeight;
            
            mPinchInitialRect = new RectF(pinchCenter.x - pinchWidth/2, pinchCenter.y - pinchHeight/2, pinchCenter.x + pinchWidth/2, pinchCenter.y + pinchHeight/2);
        }
        else {
            
            // show zoomed image transformation fully
            mShowingFullImage = false;
            
            float[] initialRectCoords = new float[8];
            initialRectCoords[0] = mPinchInitialRect.left; initialRectCoords[1] = mPinchInitialRect.top;
            initialRectCoords[2] = mPinchInitialRect.right; initialRectCoords[3] = mPinchInitialRect.top;
            initialRectCoords[4] = mPinchInitialRect.right; initialRectCoords[5] = mPinchInitialRect.bottom;
            initialRectCoords[6] = mPinchInitialRect.left; initialRectCoords[7] = mPinchInitialRect.bottom;
            // The target rectangle sits around the fingers' current centre and is again sized from
            // the larger extent.
            float newPinchCenterX =  (point1.x+point2.x)/2;
            float newPinchCenterY =  (point1.y+point2.y)/2;
            float newPinchWidth =  Math.abs(point2.x-point1.x);
            float newPinchHeight =  Math.abs(point2.y-point1.y);
            
            // calculate the quad the pinch-rect needs to move to (keeping aspect ratio)
            imageMatrix.invert(imageMatrix);
            imageMatrix.mapPoints(initialRectCoords);   // <- actual image pos and size on screen
            // The inverse turning matrix brings the recorded rectangle back to thumbnail pixels,
            // so the resulting matrix maps thumbnail pixels to screen like every other
            // mPhotoMatrix.
            float origPinchWidth = mPhotoWidth;
            float origPinchHeight = mPhotoHeight;

            // At 90 or 270 degrees the shown photo lies on its side, so the aspect used for the
            // target swaps width and height.
            float rotPinchWidth = origPinchWidth;
            float rotPinchHeight = origPinchHeight;
            if ((mAddedRotation == 90) || (mAddedRotation == 270)) {
                rotPinchWidth = origPinchHeight;
                rotPinchHeight = origPinchWidth;
            }
            
            if (newPinchWidth > newPinchHeight) newPinchHeight = rotPinchHeight*newPinchWidth/rotPinchWidth;
            else newPinchWidth = rotPinchWidth*newPinchHeight/rotPinchHeight;
            
            float[] pinchQuad2 = new float[8];
            pinchQuad2[0] = newPinchCenterX - newPinchWidth/2; pinchQuad2[1] = newPinchCenterY - newPinchHeight/2;
            pinchQuad2[2] = newPinchCenterX + newPinchWidth/2; pinchQuad2[3] = newPinchCenterY - newPinchHeight/2;
            pinchQuad2[4] = newPinchCenterX + newPinchWidth/2; pinchQuad2[5] = newPinchCenterY + newPinchHeight/2;
            pinchQuad2[6] = newPinchCenterX - newPinchWidth/2; pinchQuad2[7] = newPinchCenterY + newPinchHeight/2;
            
            // mPhotoMatrix and its inverse are updated in place, so both must already exist; the
            // first dispatchDraw creates them.
            mPhotoMatrix.setPolyToPoly(initialRectCoords, 0, pinchQuad2, 0, 4);
          
            mPhotoMatrix.invert(mPhotoMatrixInvert);
            
            invalidate();
        }
    }

    // helper method
    protected void applyTransformToPoint(Matrix transform, PointF point) {
        // Maps a single point through the matrix, in place.
        float[] pointData = new float[2];
        pointData[0] = point.x; pointData[1] = point.y;
        transform.mapPoints(pointData);
        point.x = pointData[0]; point.y = pointData[1];
    }
/**
 * The detector's other callbacks do nothing; it is used here for single-tap recognition.
 */
@Override
public void onShowPress(MotionEvent e) {
}

/**
 * The touch listener ignores the detector's result and returns true itself, so returning false
 * here doesn't stop later events.
 */
@Override
public boolean onDown(MotionEvent e) {
    return false;
}

/**
 * Draws each frame and drives every animation. The first frame after setShot sets the initial
 * matrix. While animating, the phase (0 to 1) updates the matrix or the swipe offset, and the
 * animation ends once the phase passes 1. Then background, dimmed photo, bright clipped quads,
 * outlines, magnifier, toolbar gradient, neighbour thumbnail and children are drawn in that order,
 * and any pending edit outcome is posted.
 */
@Override
protected void dispatchDraw(Canvas canvas) {
    
    if (mThumbPhoto == null) return;
    
    // if we have a quad to zoom to already known on first draw - zoom to it immediately
    if (mPhotoMatrix == null) {
        // Starts the blow animation, which sets mAnimEndTime. The zoomToImage calls just below
        // therefore return at their guard, and the blow animation's end placement wins.
        if (mRectToZoomFrom != null) {
            doZoomFromRect(200, mRectToZoomFrom, false);
            mBgPaint = new Paint();
            mBgPaint.setStyle(Paint.Style.FILL);
            mDoingBlowAnim = true;
            mRectToZoomFrom = null;
            mShowingFullImage = true;
        }
        if (mStartZoomedTo >= 0) {
            if (mEditJustOne < 0) {
                // In whole-photo mode the quad's rotation applies only while the 100% zoom onto
                // the starting quad is computed, then it is reset; the computed matrix keeps the
                // turned view.
                mAddedRotation = mQuads.get(mStartZoomedTo).getIntRotation();
            }
            // Zero duration: this first frame shows the starting quad straightened and filling the
            // frame.
            zoomToImage(null, 0, mQuads.get(mStartZoomedTo));
            if (mEditJustOne < 0) {
                mAddedRotation = 0;
            }
        }
        else {
            zoomToImage(null, 0, null); // <- zoom to full image from rect
        }
    }
    else if (mNeedToZoomNow && ((mEditJustOne >= 0) || (mStartZoomedTo >= 0)) ) {
        // Second stage, on a later frame. Single-quad mode selects its quad (a 375 ms zoom);
        // otherwise the view animates out from the starting quad to the whole photo over 300 ms.
        mNeedToZoomNow = false;
        if (mEditJustOne >= 0) {
            int quadIndex = mEditJustOne;
            showAlterQuad(quadIndex);
        }
        else {
            zoomToImage(null, 200, null);   // <- zoom to full image
        }
    }
    
    // calculate phase of animation if animating
    long timeNow = System.currentTimeMillis();
    // -1 means no animation this frame; the alpha code below treats that value specially.
    float phase = -1;
    boolean postAnimEvent = false;
    if (mAnimEndTime > 0)
    {
        // calculate animation phase 0.0-1.0
        phase = ((float)(timeNow - mAnimStartTime)) / (mAnimEndTime - mAnimStartTime);
        // Clamped to 1 so the last frame lands exactly on the end values.
        if (phase > 1)
        {
            mAnimEndTime = 0;
            phase = 1;
            postAnimEvent = true;
            // The neighbour bitmap survives only a completed swipe; it is still needed below for
            // the rectangle passed to the listener.
            if (mNextPrevPhoto != null && (!mDoingNextPhotoAnim || mNextPhotoCancelMode)) {
                mNextPrevPhoto.recycle();
                mNextPrevPhoto = null;
            }
            mBackToCenterAnim = false;
            mDoingBlowAnim = false;
            // After a completed swipe mDoingNextPhotoAnim stays set, which keeps later frames from
            // interpolating the matrix until setShot clears it.
            if (mDoingNextPhotoAnim && (mNextPrevPhoto == null)) mDoingNextPhotoAnim = false;
            mNextPhotoAnimStage = 0;
            if (mDoingShrinkAnim) {
                if (mEditDoneListener != null) mEditDoneListener.afterQuadEditDone(false, mDidSomething);
            }
            // Two corners are enough, since mNextPhotoMatrix maps one upright rectangle onto
            // another and has no rotation.
            if (mDoingNextPhotoAnim && (mJumpToPrevNextListener != null)) {
                // rect of the next/prev photo on screen
                float[] pinchQuad2 = new float[4];
                pinchQuad2[0] = 0; pinchQuad2[1] = 0;
                pinchQuad2[2] = mNextPrevPhoto.getWidth(); pinchQuad2[3] = mNextPrevPhoto.getHeight();
                updateNextPrevPhotoMatrix(mNextPrevPhoto, 1.0f);
                mNextPhotoMatrix.mapPoints(pinchQuad2);
                mJumpToPrevNextListener.afterJumpToPrevNext(mAnimToPrevPhoto ? -1 : 1, new RectF(pinchQuad2[0],pinchQuad2[1], pinchQuad2[2],pinchQuad2[3]));
            }
        }
        else
        {
            // Each animated frame posts the next redraw; this is the animation loop.
            postInvalidate();
        }
        
        // During a swipe the photo matrix stays fixed; the swipe is drawn with canvas scaling and
        // the neighbour thumbnail.
        if (!mDoingNextPhotoAnim) {

            // update matrix on force push/pull animation
            for (int i=0; i<9; i++)
            {
                // Each of the nine values, the perspective terms included, is interpolated
                // linearly.
                mAnimMidVals[i] = mAnimStartVals[i] + (mAnimEndVals[i] - mAnimStartVals[i]) * phase;
            }
            if (mPhotoMatrix == null) mPhotoMatrix = new Matrix();
            if (mPhotoMatrixInvert == null) mPhotoMatrixInvert = new Matrix();
            mPhotoMatrix.setValues(mAnimMidVals);
            mPhotoMatrix.invert(mPhotoMatrixInvert);
        }
    }
    
    // white/black background
    if (mBgPaint != null) {
        // fullscreen background
        int darkness = 255;
        // Blow fades the black in over the phase and shrink fades it out; in a shrink, phase 0.25
        // gives alpha 192. On idle frames the phase is -1 and the background is opaque.
        if (phase >= 0 && mDoingBlowAnim && !mKeepBgInBlowAnim) darkness = (int)(phase*255);
        mBgPaint.setARGB(darkness, 0, 0, 0);
        if (mDoingShrinkAnim) {
            mBgPaint.setARGB(255 - (int)(phase*255), 0, 0, 0);
        }
        canvas.drawRect(0,0, getWidth(),getHeight(), mBgPaint);
    }
    
    // set transform
    canvas.save();
    // From here until the matching restore, drawing is in thumbnail pixels.
    canvas.concat(mPhotoMatrix);

    // allow translate/scale when it's scrolling to prev/next photo
    float offsetTranslate = mNextPhotoAnimStage;
    // offsetTranslate is the signed swipe fraction: the drag stage while a finger moves, or
    // derived from the phase while the swipe animates (1 - phase when springing back). The photo
    // shrinks about its centre by up to 20%, so offset 0.5 scales it to 0.9.
    if ((offsetTranslate != 0) || mDoingNextPhotoAnim) {
        if (mDoingNextPhotoAnim) {
            if (mNextPhotoCancelMode) offsetTranslate = 1 - phase;
            else offsetTranslate = phase;
        }
        float phaseScale = 1 - Math.abs(offsetTranslate)*0.2f;
        canvas.translate(mPhotoWidth/2, mPhotoHeight/2);
        canvas.scale(phaseScale, phaseScale);
        canvas.translate(-mPhotoWidth/2, -mPhotoHeight/2);
        int alpha = (int)(255 - 255*Math.abs(offsetTranslate));
        mAlphaPaint.setAlpha(alpha);
        
        // For a swipe to the previous shot the offset is made negative, so the neighbour enters
        // from the left.
        if (mDoingNextPhotoAnim) {
            if (mAnimToPrevPhoto) {
                if (mNextPhotoCancelMode) offsetTranslate = -(1 - phase);
                else offsetTranslate = -phase;
            }
        }
    }

    
    // This inner save lets the quad clip be removed before the outlines are drawn.
    canvas.save();
    
    // prepare the clip-to-quad path for real photo (since the unused parts should mask, not highlight)
    if (mMaskClip == null) {
        // Rebuilt only after being cleared. It holds the edited clone if there is one, else the
        // single quad, else every quad.
        mMaskClip = new Path();
        if (mAnchorsQuad != null) {
            addQuadToMask(mAnchorsQuad, mMaskClip);
        }
        else if (mEditJustOne >= 0) {
            addQuadToMask(mQuads.get(mEditJustOne), mMaskClip);
        }
        else {
            for (int i=0; i<mQuads.size(); i++) {
                addQuadToMask(mQuads.get(i), mMaskClip);
            }
        }
    }

    // set phase (by animation or not)
    if ((mEditJustOne >= 0) && (mEditedQuadIndex < 0) && !mBackToCenterAnim) {
        // Single-quad mode with nothing selected: the dimmed surround fades from 128 to 0 (64 at
        // phase 0.5). It stays at 0 when idle, because a missing phase counts as 1.
        if (phase == -1) phase = 1;
        mAlphaPaint.setAlpha((int)((128) - phase*128));    // FULL photo mode
    }
    else if ((mEditJustOne >= 0) && (mEditedQuadIndex >= 0) && (phase >= 0) && !mBackToCenterAnim) {
        // Selecting a quad in single-quad mode fades the surround back in, from 0 to 128.
        mAlphaPaint.setAlpha((int)(128 * phase));    // inside edit a quad (or starting to switch)
    }
    else {
        mAlphaPaint.setAlpha(128);           // already was editing a quad and not changing
    }
    // During blow and shrink the photo area is first filled opaque black, and the dimmed photo's
    // alpha runs between 255 and 128: from full to dimmed in a blow, back again in a shrink.
    if (mBgPaint != null) {
        mBgPaint.setARGB(255, 0, 0, 0);
        if (mDoingBlowAnim) {
	        mAlphaPaint.setAlpha((int)((1 - phase)*127) + 128);
        }
        if (mDoingShrinkAnim) {
	        mAlphaPaint.setAlpha((int)((phase)*127) + 128);
        }
        canvas.drawRect(0,0, mPhotoWidth,mPhotoHeight, mBgPaint);
    }
    
    // draw photo
    canvas.drawBitmap(mThumbPhoto, 0,0, mAlphaPaint);

    // draw clipped fully visible
    canvas.clipPath(mMaskClip);
    // Second pass inside the quad clip at full opacity, so the quad areas stand out against the
    // dimmed rest.
    canvas.drawBitmap(mThumbPhoto, 0,0, null);

    // done with the clipped version, or whole image - in that order
    canvas.restore();
    
    // prepare quads outline path (draw everything that's not the one single editable there)
    if (mAnchorsQuad != null) {
        // The edited clone gets the solid outline with grips and corner dots. Other quads get
        // dashed outlines, hidden during blow and shrink.
        drawQuad(canvas, mAnchorsQuad, true);
    }
    else if (mEditJustOne >= 0) {
        // can't have other quads to edit
    }
    else {
        // draw all quads as untouchable normal ones
        if (!mDoingShrinkAnim && !mDoingBlowAnim) {
            for (int i=0; i<mQuads.size(); i++) {
                drawQuad(canvas, mQuads.get(i), false);
            }
        }
    }

    // Back to screen pixels for the magnifier and overlays.
    canvas.restore();
    
    // while dragging anchors, a nice glass preview helps make precision easier
    if (mActiveAnchor >= 0) {
        
        // create a glass thing
        float glassRadius = getWidth()/7.0f;
        // Magnifier shown while a corner or side is held: a circle with radius one seventh of the
        // view width. Its top edge starts half a radius above the touch point. Over 300 ms it
        // slides to the horizontal centre, with its top edge 25 dp from the top of the view.
        canvas.save();
        float cx = mAnchorOriginalTouchPos.x;
        float cy = mAnchorOriginalTouchPos.y - glassRadius/2;
        float toX = getWidth()/2;
        float toY = 25*mScreenDensity;
        float glassT = (float)(timeNow - mAnchorTapTime) / 300;
        // Once the slide finishes, mDidGlassAnim stays true for this view, so later grabs start
        // with the slide already complete.
        if (glassT > 1) { mDidGlassAnim = true; glassT = 1; }
        else postInvalidate();
        cx += (toX - cx)*glassT;
        cy += (toY - cy)*glassT;
        // mQuadsOutlinePath is reused: first as the circle clip, then stroked as the magnifier's
        // rim.
        mQuadsOutlinePath.reset();
        mQuadsOutlinePath.addCircle(cx, cy + glassRadius, glassRadius, Path.Direction.CCW);
        mQuadsOutlinePath.close();
        canvas.clipPath(mQuadsOutlinePath);
        
        // remap the image so the area around the dragged anchor fills the glass circle
        float[] srcPoints = new float[8];
        srcPoints[0] = mAnchorsQuad.x1; srcPoints[1] = mAnchorsQuad.y1;
        srcPoints[2] = mAnchorsQuad.x2; srcPoints[3] = mAnchorsQuad.y2;
        srcPoints[4] = mAnchorsQuad.x3; srcPoints[5] = mAnchorsQuad.y3;
        srcPoints[6] = mAnchorsQuad.x4; srcPoints[7] = mAnchorsQuad.y4;
        float sx, sy;
        // The point of interest is the grabbed corner, or the midpoint of the grabbed side, taken
        // from the quad as already moved.
        if (mActiveAnchor < 100) {
            sx = srcPoints[mActiveAnchor*2 + 0];
            sy = srcPoints[mActiveAnchor*2 + 1];
        }
        else {
            sx = (srcPoints[(mActiveAnchor - 100)*2 + 0] + srcPoints[((mActiveAnchor - 100 + 1) % 4)*2 + 0]) / 2;
            sy = (srcPoints[(mActiveAnchor - 100)*2 + 1] + srcPoints[((mActiveAnchor - 100 + 1) % 4)*2 + 1]) / 2;
        }
        float[] sxSyFloat = new float[]{sx,sy};
        mPhotoMatrix.mapPoints(sxSyFloat);
        sx = sxSyFloat[0];
        sy = sxSyFloat[1];
        // A 100 dp square on screen around that point, mapped back to thumbnail pixels, is drawn
        // into the circle's bounding square. That places the grabbed point under the crosshair.
        // The magnification is 2r over 100 dp, about 308/300 on a 1080-pixel-wide view at density
        // 3.
        float delta = 50 * mScreenDensity;
        float[] quad1 = new float[8];
        quad1[0] = sx - delta; quad1[1] = sy - delta;
        quad1[2] = sx + delta; quad1[3] = sy - delta;
        quad1[4] = sx + delta; quad1[5] = sy + delta;
        quad1[6] = sx - delta; quad1[7] = sy + delta;
        mPhotoMatrixInvert.mapPoints(quad1);
        float[] quad2 = new float[8];
        quad2[0] = cx - glassRadius; quad2[1] = cy;
        quad2[2] = cx + glassRadius; quad2[3] = cy;
        quad2[4] = cx + glassRadius; quad2[5] = cy + glassRadius*2;
        quad2[6] = cx - glassRadius; quad2[7] = cy + glassRadius*2;
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(quad1, 0, quad2, 0, 4);
        canvas.concat(matrix);
        
        // draw photo and quad matching within canvas (clipped to circle)
        canvas.drawBitmap(mThumbPhoto, 0,0, null);

        canvas.restore();
        canvas.drawPath(mQuadsOutlinePath, mGlassOutlinePaint);
        
        // cross-hairs at the center of the glass
        float crossSize = glassRadius/2;
        // The crosshair sits at the circle's centre, where the source square's centre lands.
        float crossY = cy + glassRadius;
        canvas.drawLine(cx, crossY - crossSize, cx, crossY + crossSize, mCrosshairPaint);
        canvas.drawLine(cx - crossSize, crossY, cx + crossSize, crossY, mCrosshairPaint);
    }

    // draw semi-transparent drawer
    mToolbarBg.setBounds(0, (int)(getHeight()*0.7f), getWidth(), getHeight());
    // Gradient behind the toolbar, covering the bottom 30% of the view.
    mToolbarBg.draw(canvas);
    
    // prev/next transition
    if (offsetTranslate != 0) {
        if (mNextPrevPhoto != null) {
            // The neighbour thumbnail is drawn in screen space on top of the current photo, placed
            // by the signed offset.
            updateNextPrevPhotoMatrix(mNextPrevPhoto, offsetTranslate);

            canvas.save();
            canvas.concat(mNextPhotoMatrix);
            canvas.drawBitmap(mNextPrevPhoto, 0,0, null);
            canvas.restore();
        }
    }

    // Draws the child views, the toolbar among them, above everything else.
    super.dispatchDraw(canvas);
    
    // Posted, so the listener runs after this draw pass rather than inside it. It reports whether
    // the outcome was a save, with didSomething false.
    if (postAnimEvent && (mAfterAnimEvent != AfterAnimEvent.NONE)) {
        final boolean saved = (mAfterAnimEvent == AfterAnimEvent.QUAD_SAVED);
        mAfterAnimEvent = AfterAnimEvent.NONE;
        post(new Runnable() { public void run() { if (mEditDoneListener != null) mEditDoneListener.afterQuadEditDone(saved, false); } });
    }
}

/**
 * Fits the neighbour thumbnail into the client frame and slides it horizontally: from just past
 * the right edge for a positive offset, or past the left for a negative one, to centred at
 * magnitude 1. In a frame 1080 wide with the neighbour fitted 1080 wide, offset 0.5 puts its left
 * edge at 1080 + (0 - 1080) x 0.5 = 540.
 */
private void updateNextPrevPhotoMatrix(Bitmap nextPrevPhoto, float offsetTranslate) {
    // from left/right
    float[] sourceQuad = new float[8];
    sourceQuad[0] = 0; sourceQuad[1] = 0;
    sourceQuad[2] = nextPrevPhoto.getWidth(); sourceQuad[3] = 0;
    sourceQuad[4] = nextPrevPhoto.getWidth(); sourceQuad[5] = nextPrevPhoto.getHeight();
    sourceQuad[6] = 0; sourceQuad[7] = nextPrevPhoto.getHeight();
    RectF clientFrame = getClientFrame();
    
    float logicalWidth = Math.max(distance2D(sourceQuad[0], sourceQuad[1], sourceQuad[2], sourceQuad[3] ), distance2D(sourceQuad[4], sourceQuad[5], sourceQuad[6], sourceQuad[7] ));
    float logicalHeight = Math.max(distance2D(sourceQuad[2], sourceQuad[3], sourceQuad[4], sourceQuad[5] ), distance2D(sourceQuad[0], sourceQuad[1], sourceQuad[6], sourceQuad[7] ));
    float scale = Math.min(clientFrame.width() / logicalWidth, clientFrame.height() / logicalHeight);
    float[] destQuad = new float[8];
    float centeredX = clientFrame.centerX() - logicalWidth*scale/2;
    float startX = clientFrame.right;
    if (offsetTranslate < 0) startX = -logicalWidth*scale;
    float x = startX + (centeredX - startX) * Math.abs(offsetTranslate);
    destQuad[0] = x; destQuad[1] = clientFrame.centerY() - logicalHeight*scale/2;
    destQuad[2] = x + logicalWidth*scale; destQuad[3] = clientFrame.centerY() - logicalHeight*scale/2;
    destQuad[4] = x + logicalWidth*scale; destQuad[5] = clientFrame.centerY() + logicalHeight*scale/2;
    destQuad[6] = x; destQuad[7] = clientFrame.centerY() + logicalHeight*scale/2;
    mNextPhotoMatrix.setPolyToPoly(sourceQuad, 0, destQuad, 0, 4);
}

/**
 * Flings are handled in the touch listener instead.
 */
@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
}

@Override
public void onLongPress(MotionEvent e) {
}

/**
 * Scrolls are handled in the touch listener instead.
 */
@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
}

/**
 * Builds a square quad, in thumbnail pixels, centred on the tap. Its side is a third of the
 * photo's shorter side, and it is shifted to stay inside the photo; a tap outside the photo
 * returns null. A 1200 by 900 thumbnail gives side 300, and a tap at (50, 400) moves to x 150,
 * giving corners from (0, 250) to (300, 550).
 */
AnnotatedQuad createCandidateQuad(float tapOnPhotoX, float tapOnPhotoY) {
    
    // tap must be inside photo in order to create a new quad
    if ((tapOnPhotoX < 0) || (tapOnPhotoX > mPhotoWidth)
     || (tapOnPhotoY < 0) || (tapOnPhotoY > mPhotoHeight))
    {
         return null;   // outside of photo, refuse creation
    }
    
    // create a quad centered around the tap-position
    AnnotatedQuad quad = new AnnotatedQuad();
    
    // Integer division comes first, then halving in float, so w and h are half the side.
    int minWidth = Math.min(mPhotoWidth / 3, mPhotoHeight / 3);
    
    // quad dimensions
    float w = minWidth/2.0f;
    float h = minWidth/2.0f;
    float x = tapOnPhotoX;
    float y = tapOnPhotoY;
    
    // keep the quad inside the photo
    if (x < w) x = w;
    if (x > mPhotoWidth - w) x = mPhotoWidth - w;
    if (y < h) y = h;
    if (y > mPhotoHeight - h) y = mPhotoHeight - h;
    
    // build the quad around the center point
    quad.x1 = (int)(x - w); quad.y1 = (int)(y - h);
    quad.x2 = (int)(x + w); quad.y2 = (int)(y - h);
    quad.x3 = (int)(x + w); quad.y3 = (int)(y + h);
    quad.x4 = (int)(x - w); quad.y4 = (int)(y + h);
    
    // link the quad to the current filename and color-adjustment
    quad.setShotFile(new File(mShotPath));
    // The new quad records this shot's file and the colour deviation read with the quads.
    quad.setColorDeviation(mColorDeviation);
    
    return quad;
}


/**
 * Enters edit mode on a quad. Drags go to the clone in mAnchorsQuad, so mQuads changes only on
 * save and a cancel leaves it untouched. The view zooms to the quad over 375 ms and the toolbar is
 * shown.
 */
void showAlterQuad(int quadIndex) {

    // we now use a modified clone of the memorized quad, so that drags and quality adjust will work properly
    AnnotatedQuad quad = mQuads.get(quadIndex).clone();
    mAnchorsQuad = quad;
    mMaskClip = null;
    zoomToImage(quad, 250, null);

    // mark the new edited quad-index
    mEditedQuadIndex = quadIndex;
    // setAlpha(1) undoes the fade that onSaveQuad starts in single-quad mode.
    mToolbar.setVisibility(View.VISIBLE);
    mToolbar.setAlpha(1);
}

/**
 * True only when the single stored quad is exactly the thumbnail rectangle, with corners ordered
 * top-left, top-right, bottom-right, bottom-left. findTappedInnerPhoto then matches nothing, so a
 * tap creates a new quad instead of selecting this one.
 */
boolean fullPhotoQuad() {
    if (mQuads.size() != 1) return false;
    AnnotatedQuad quad = mQuads.get(0);
    if ((quad.x1 != 0) || (quad.y1 != 0)) return false;
    if ((quad.x2 != mThumbPhoto.getWidth()) || (quad.y2 != 0)) return false;
    if ((quad.x3 != mThumbPhoto.getWidth()) || (quad.y3 != mThumbPhoto.getHeight())) return false;
    if ((quad.x4 != 0) || (quad.y4 != mThumbPhoto.getHeight())) return false;
    return true;
}

// helper method for processing quad, including rotation from fine-tune
float[] getQuadPoints(Quad quad) {
    // Returns the corners cyclically shifted by mAddedRotation: 90 starts from corner 2, 180 from
    // corner 3, 270 from corner 4. Any other value leaves the order unchanged.
    float[] quadCoords = new float[8];
    quadCoords[0] = quad.x1; quadCoords[1] = quad.y1;
    quadCoords[2] = quad.x2; quadCoords[3] = quad.y2;
    quadCoords[4] = quad.x3; quadCoords[5] = quad.y3;
    quadCoords[6] = quad.x4; quadCoords[7] = quad.y4;
    
    if (mAddedRotation == 90) {
        float temp0 = quadCoords[0];
        float temp1 = quadCoords[1];
        quadCoords[0] = quadCoords[2]; quadCoords[1] = quadCoords[3];
        quadCoords[2] = quadCoords[4]; quadCoords[3] = quadCoords[5];
        quadCoords[4] = quadCoords[6]; quadCoords[5] = quadCoords[7];
        quadCoords[6] = temp0; quadCoords[7] = temp1;
    }
    else if (mAddedRotation == 180) {
        float temp0 = quadCoords[0];
        float temp1 = quadCoords[1];
        float temp2 = quadCoords[2];
        float temp3 = quadCoords[3];
        quadCoords[0] = quadCoords[4]; quadCoords[1] = quadCoords[5];
        quadCoords[2] = quadCoords[6]; quadCoords[3] = quadCoords[7];
        quadCoords[4] = temp0; quadCoords[5] = temp1;
        quadCoords[6] = temp2; quadCoords[7] = temp3;
    }
    else if (mAddedRotation == 270) {
        float temp0 = quadCoords[0];
        float temp1 = quadCoords[1];
        float temp2 = quadCoords[2];
        float temp3 = quadCoords[3];
        float temp4 = quadCoords[4];
        float temp5 = quadCoords[5];
        quadCoords[0] = quadCoords[6]; quadCoords[1] = quadCoords[7];
        quadCoords[2] = temp0; quadCoords[3] = temp1;
        quadCoords[4] = temp2; quadCoords[5] = temp3;
        quadCoords[6] = temp4; quadCoords[7] = temp5;
    }
    return quadCoords;
}

/**
 * Screen pixels of the quad's corners under the current matrix, in the shifted order; mPhotoMatrix
 * must already exist.
 */
public float[] getInnerQuadPointsOnScreen(final AnnotatedQuad quad) {
    float[] points = getQuadPoints(quad);
    mPhotoMatrix.mapPoints(points);
    return points;
}

/**
 * Copies the edited clone into mQuads, marks the shot as changed, and leaves edit mode through
 * onCancelQuad. Nothing happens during an animation or when no quad is selected.
 */
void onSaveQuad() {
    if (mAnimEndTime != 0) return;  // refuse while doing an animation
    
    if (mEditedQuadIndex < 0) return;
    
    if (mEditingNewQuad) EventLogger.logEvent("MANUAL_ADD");
    else EventLogger.logEvent("MANUAL_CROP");
    mDidSomething = true;
    
    // replace active quad data in drawn quads array
    mQuads.set(mEditedQuadIndex, mAnchorsQuad);

    if (mEditJustOne >= 0) {
        // In single-quad mode the outcome waits for the zoom-out. onCancelQuad keeps this value,
        // because it sets QUAD_CANCELLED only when no event is pending.
        mAfterAnimEvent = AfterAnimEvent.QUAD_SAVED;
        mToolbar.animate().setDuration(140).alpha(0).start();
    }
    
    // onCancelQuad's own animation guard passes, since nothing here has started an animation.
    onCancelQuad();
}

/**
 * Removes the selected quad and leaves edit mode. Removing a quad just created by a tap doesn't
 * count as a change. With no selection the index is -1, so List.remove throws and the catch
 * ignores it.
 */
void onDeleteQuad() {
    if (mAnimEndTime != 0) return;  // refuse while doing an animation
    
    // memorize if we need to refresh previous screen after closing
    if (!mEditingNewQuad) mDidSomething = true;

    // delete active quad data from drawn quads array
    EventLogger.logEvent("DELETE_QUAD");
    try {
        mQuads.remove(mEditedQuadIndex);
    }
    catch (Exception e) {}
    
    // return to full image display (and not save changes)
    onCancelQuad();
}

/**
 * Writes the quads file, then re-extracts every quad from the full-resolution photo. Each crop
 * uses that quad's own stored rotation, not the view's mAddedRotation.
 */
public void recropAllPhotos() {
    resaveQuadsFile();
    loadFullResIfNeeded();
    for (int i=0; i<mQuads.size(); i++) {
        AnnotatedQuad editedQuad = mQuads.get(i);
        String quadFilePath = editedQuad.getExtractedThumbFile();
        int rotation = editedQuad.getIntRotation();
        editedQuad.cropAndSaveAllSizes(mFullResPhoto, mFullResJpegOrientation, editedQuad.getColorAdjuster(), rotation, quadFilePath, false, mIsNegative);
    }
}

public boolean isDoingShrinkOrBlowAnim() {
    return mDoingShrinkAnim || mDoingBlowAnim;
}

public boolean isEditingQuad() { return mAnchorsQuad != null; }

/**
 * Returns true when the back press was handled here. It is refused while animating. While a quad
 * is being edited, a just-created quad is deleted and an existing one cancelled.
 */
public boolean onBack() {
    if (mAnimEndTime != 0) return true;  // refuse while doing an animation
    
    if (mAnchorsQuad != null) {
        if (mEditingNewQuad) onDeleteQuad();
        else onCancelQuad();
        return true;
    }

    // nothing changed - zoom back to the quad we started on
    if ((mEditJustOne < 0) && !mDidSomething) {
        // Whole-photo mode with no changes: zooms back into the starting quad at 100% with its
        // rotation over 225 ms, and reports the cancel when that ends. mStartZoomedTo must be a
        // valid index here.
        postInvalidate();
        mToolbar.setVisibility(View.INVISIBLE);
        mAfterAnimEvent = AfterAnimEvent.QUAD_CANCELLED;
        mAddedRotation = mQuads.get(mStartZoomedTo).getIntRotation();
        zoomToImage(null, 150, mQuads.get(mStartZoomedTo));
        return true;
    }
    else if ((mEditJustOne < 0) && mDidSomething) {
        // something changed - report it to the listener
        if (mEditDoneListener != null) mEditDoneListener.afterQuadEditDone(true, true);
        // Whole-photo mode with changes is reported at once, with no animation.
        return true;
    }
        
    // Single-quad mode with no quad selected leaves the back press to the system.
    return false;   // let system process back
}

/**
 * Leaves edit mode without touching mQuads and zooms out over 225 ms: in single-quad mode back to
 * that quad at 100%, otherwise to the whole photo.
 */
void onCancelQuad() {
    if (mAnimEndTime != 0) return;  // refuse while doing an animation
    
    // set no active quad
    mEditingNewQuad = false;
    mAnchorsQuad = null;
    mEditedQuadIndex = -1;
    postInvalidate();
    // Single-quad mode keeps its Cancel and Done toolbar visible.
    if (mEditJustOne < 0) mToolbar.setVisibility(View.INVISIBLE);
    
    // editing a single quad - report the cancellation once the animation ends
    if ((mAfterAnimEvent == AfterAnimEvent.NONE) && (mEditJustOne >= 0)) mAfterAnimEvent = AfterAnimEvent.QUAD_CANCELLED;
    
    // return to full photo view
    mMaskClip = null;
    if (mEditJustOne >= 0) zoomToImage(null, 150, mQuads.get(mEditJustOne));
    else zoomToImage(null, 150, null);
}

/**
 * A tap selects the first quad under it; failing that, it creates a new quad there and selects it.
 * Taps are ignored while a quad is edited or any animation runs.
 */
@Override
public boolean onSingleTapUp(MotionEvent e) {
    
    if (mAnchorsQuad != null) return true;
    if (mDoingBlowAnim || mDoingShrinkAnim) return true;
    if (mAnimEndTime > 0) return true;  // refuse while doing an animation
    
    mNextPhotoAnimStage = 0;
    
    // if we weren't just dragging a quad anchor - then let's interpret the tap as a quad operation
    mPinchInitialRect = null;
    float[] tappedPoint = new float[2];
    tappedPoint[0] = e.getX(); tappedPoint[1] = e.getY();
    // The screen tap is converted to thumbnail pixels.
    mPhotoMatrixInvert.mapPoints(tappedPoint);

    // find tapped quad index
    List<Integer> tappedQuadIndices = findTappedInnerPhoto(tappedPoint[0], tappedPoint[1]);
    if (tappedQuadIndices.size() > 0) {
        showAlterQuad(tappedQuadIndices.get(0));
    }
    
    else {
        // no quad was found - check if an in-bounds quad should be created
        AnnotatedQuad quad = createCandidateQuad(tappedPoint[0], tappedPoint[1]);
        if (quad != null) {
            mQuads.add(quad);
            // Marks the quad as new, so back and Delete remove it from the list instead of keeping
            // it.
            mEditingNewQuad = true;
            showAlterQuad(mQuads.size()-1);
        }
    }
    
    return true;
}

/**
 * Distance from the point to the line through the two ends, or to the segment when clamping; the
 * closest point is also written to closestPoint when one is given. The fraction t locates the
 * projection: a (0,0), b (10,0) and point (15,5) give t 1.5. Clamped to 1, the closest point is
 * (10,0) at about 7.07; unclamped, it is (15,0) at 5. If both ends coincide, t is 0/0 = NaN and
 * every comparison on the result fails.
 */
float getDistanceFromLine(float x1,float y1, float x2,float y2, float pointX, float pointY, boolean clampToSegmentOrNot, PointF closestPoint) {

    // projection of the point onto the line, as a fraction of the segment
    float scale = ((pointX - x1) * (x2 - x1) + (pointY - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    if (clampToSegmentOrNot) {
        if (scale < 0) scale = 0;
        else if (scale > 1) scale = 1;
    }
    float closestX = x1 + scale * (x2 - x1);
    float closestY = y1 + scale * (y2 - y1);
    
    if (closestPoint != null) closestPoint.set(closestX, closestY);
    
    return distance2D(closestX, closestY, pointX, pointY);
}

float distance2D(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    return (float)Math.sqrt(dx*dx + dy*dy);
}

/**
 * Maps the thumbnail rectangle onto itself with its corners shifted by mAddedRotation, turning the
 * picture inside the same box; it is the identity for 0 or any other value. Its dst list shifts
 * the opposite way to getQuadPoints, because it says where each corner goes. Callers invert it to
 * get the turned corner order.
 */
protected Matrix calcImageMatrix() {

    float[] src = new float[]{0,0, mThumbPhoto.getWidth(),0, mThumbPhoto.getWidth(),mThumbPhoto.getHeight(), 0,mThumbPhoto.getHeight()};
    
    Matrix imageMatrix = new Matrix();
    float[] dst = new float[]{0,0, mThumbPhoto.getWidth(),0, mThumbPhoto.getWidth(),mThumbPhoto.getHeight(), 0,mThumbPhoto.getHeight()};
    if (mAddedRotation == 270) {
        float[] oldDst = dst;
        dst = new float[8];
        dst[0] = oldDst[2]; dst[1] = oldDst[3]; dst[2] = oldDst[4]; dst[3] = oldDst[5];
        dst[4] = oldDst[6]; dst[5] = oldDst[7]; dst[6] = oldDst[0]; dst[7] = oldDst[1];
    }
    else if (mAddedRotation == 180) {
        float[] oldDst = dst;
        dst = new float[8];
        dst[0] = oldDst[4]; dst[1] = oldDst[5]; dst[2] = oldDst[6]; dst[3] = oldDst[7];
        dst[4] = oldDst[0]; dst[5] = oldDst[1]; dst[6] = oldDst[2]; dst[7] = oldDst[3];
    }
    else if (mAddedRotation == 90) {
        float[] oldDst = dst;
        dst = new float[8];
        dst[0] = oldDst[6]; dst[1] = oldDst[7]; dst[2] = oldDst[0]; dst[3] = oldDst[1];
        dst[4] = oldDst[2]; dst[5] = oldDst[3]; dst[6] = oldDst[4]; dst[7] = oldDst[5];
    }
    imageMatrix.setPolyToPoly(src, 0, dst, 0, 4);
    
    return imageMatrix;
}

/**
 * Draws two short ticks parallel to an edge, 7 dp to either side of it, running from 45% to 55% of
 * its length. They are drawn in thumbnail pixels, so the screenDensity passed in already allows
 * for the zoom.
 */
void drawGripLines(Canvas canvas, float aX, float aY, float bX, float bY, float screenDensity) {
    // Find unit vector that is a*gapFromQuad away from quad line
    float dt = distance2D(aX, aY, bX, bY);
    float vecLineX = (bX - aX) / dt;
    float vecLineY = (bY - aY) / dt;
    float gapFromQuad = 7.0f * screenDensity;
    // The unit edge direction turned by a right angle, scaled to the gap.
    float vecGapX = vecLineY * gapFromQuad;
    float vecGapY = -vecLineX * gapFromQuad;

    float gripGapFromEnd = 0.45f;
    float gripLineGap = 0.10f;
    
    float lineX, lineY;
    
    // Top grip line
    lineX = aX + vecGapX + vecLineX * dt * gripGapFromEnd;
    lineY = aY + vecGapY + vecLineY * dt * gripGapFromEnd;
    canvas.drawLine(lineX, lineY,
            lineX + vecLineX * dt * gripLineGap, lineY + vecLineY * dt * gripLineGap, mHandlesPaint);

    // Bottom grip line
    lineX = aX - vecGapX + vecLineX * dt * gripGapFromEnd;
    lineY = aY - vecGapY + vecLineY * dt * gripGapFromEnd;
    canvas.drawLine(lineX, lineY,
            lineX + vecLineX * dt * gripLineGap, lineY + vecLineY * dt * gripLineGap, mHandlesPaint);
}

/**
 * Draws a quad in thumbnail pixels under the photo transform. To keep strokes and dots the same
 * size on screen, mScreenDensity is divided by the on-screen length of one thumbnail pixel. At 3
 * screen pixels per thumbnail pixel and density 3 the factor is 1, so a corner dot of radius 8
 * shows as 24 pixels, or 8 dp.
 */
void drawQuad(Canvas canvas, AnnotatedQuad quad, boolean alsoTapPoints) {
    if (mDensityPoints == null) { mDensityPoints = new float[4]; }
    mDensityPoints[0] = 0; mDensityPoints[1] = 0;
    mDensityPoints[2] = 1; mDensityPoints[3] = 0;
    
    mPhotoMatrix.mapPoints(mDensityPoints);

    float screenDensity = mScreenDensity / distance2D(mDensityPoints[0], mDensityPoints[1], mDensityPoints[2], mDensityPoints[3]);
    int circleRadius = (int)(8*screenDensity);
    mHandlesPaint.setStrokeWidth(1.0f * screenDensity);
    mQuadsOutlinePaint.setStrokeWidth(3 * screenDensity);
    // The shadow offset of 3 isn't scaled, so its on-screen size changes with the zoom.
    mQuadsOutlinePaint.setShadowLayer(2 * screenDensity, 3, 3, 0x80000000);
    mSelectedQuadPaint.setStrokeWidth(3 * screenDensity);
    
    float x1 = quad.x1;
    float y1 = quad.y1;
    float x2 = quad.x2;
    float y2 = quad.y2;
    float x3 = quad.x3;
    float y3 = quad.y3;
    float x4 = quad.x4;
    float y4 = quad.y4;
    
    Paint pathPaint = (alsoTapPoints) ? mSelectedQuadPaint : mQuadsOutlinePaint;
    
    // Edges 1-2, 2-3, 3-4 and 1-4 close the quad.
    canvas.drawLine(x1,y1, x2,y2, pathPaint);
    canvas.drawLine(x2,y2, x3,y3, pathPaint);
    canvas.drawLine(x3,y3, x4,y4, pathPaint);
    canvas.drawLine(x1,y1, x4,y4, pathPaint);
    
    if (alsoTapPoints) {

        drawGripLines(canvas, x1, y1, x2, y2, screenDensity);
        drawGripLines(canvas, x2, y2, x3, y3, screenDensity);
        drawGripLines(canvas, x3, y3, x4, y4, screenDensity);
        drawGripLines(canvas, x1, y1, x4, y4, screenDensity);

        canvas.drawCircle(x1,y1, circleRadius, mAnchorPaint);
        canvas.drawCircle(x2,y2, circleRadius, mAnchorPaint);
        canvas.drawCircle(x3,y3, circleRadius, mAnchorPaint);
        canvas.drawCircle(x4,y4, circleRadius, mAnchorPaint);
    }
}

/**
 * Starts a background decode of the neighbour thumbnail for the swipe direction. Only one
 * neighbour bitmap is held and only one load runs at a time, and nothing happens when that
 * direction has no shot. The result is handed to the main thread, where the drawing code reads it.
 */
private void tryLoadNextPrevPhoto() {
    String fileToLoad;
    
    // A positive stage means the finger moved right-to-left, which loads the next shot; zero or
    // negative loads the previous one.
    if (mNextPhotoAnimStage > 0) fileToLoad = mNextShotPath;
    else fileToLoad = mPrevShotPath;
    if (fileToLoad == null) return;
    if (mNextPrevPhoto != null) return;
    if (mLoadingNextPrevPhoto) return;
    mLoadingNextPrevPhoto = true;
    // Bound to the calling thread's looper; the touch listener calls this on the main thread.
    final Handler mainThreadHandler = new Handler();
    
    new Thread(new Runnable() { public void run() {
        String _fileToLoad = fileToLoad;
        String thumbPath = _fileToLoad.replaceAll(".jpg", "_thumb.jpg");
        File thumbFile = new File(thumbPath);
        // A missing thumbnail file gives null, which makes afterPanPinch spring the swipe back.
        final Bitmap _newShot = (thumbFile.exists()) ? TurboJpeg.decodeFile(thumbPath) : null;
        
        mainThreadHandler.post(new Runnable() { public void run() {
            mNextPrevPhoto = _newShot;
            mLoadingNextPrevPhoto = false;
            postInvalidate();
        }});
    }}).start();
}

/**
 * One-time setup: the resource flag, density, gesture detector, toolbar and its gradient, reusable
 * buffers, paints and the touch listener.
 */
private void sharedConstructing(Context context, WindowLayout windowLayout) {
    // allows events
    super.setClickable(true);

    this.context = context;
    // Read once here and passed to every crop.
    mIsNegative = context.getResources().getBoolean(R.bool.shootingNegative);
    
    // screen density reference
    mScreenDensity = getResources().getDisplayMetrics().density;

    // corner-quad editor
    mDetector = new GestureDetectorCompat(context, this);
    
    // no drawn quads
    mEditedQuadIndex = -1;
    
    // remember the window layout
    mWindowLayout = windowLayout;
    
    // prepare resources
    mToolbarBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xb0000000,0x00000000});
    ((GradientDrawable)mToolbarBg).setShape(GradientDrawable.RECTANGLE);
    
    // create bottom anchored toolbar
    mToolbar = new ButtonsBar(getContext(), mWindowLayout.getNavigationHeight());
    // Added as a child, so super.dispatchDraw draws it on top of the photo.
    this.addView(mToolbar);
    
    // temp buffers for calculation
    mAnchorOriginalTouchPos = new PointF();
    mActiveAnchorOriginalCenter = new PointF();
    mActiveAnchorOriginalCenter2 = new PointF();
    // -1 means no corner or side is held.
    mActiveAnchor = -1;
    mAnimEndVals = new float[9];
    mAnimStartVals = new float[9];
    mAnimMidVals = new float[9];
    mNextPhotoMatrix = new Matrix();
    
    // paintbrushes helper
    mQuadsOutlinePaint = new Paint();
    mQuadsOutlinePaint.setColor(0xFFFFFFFF);
    mQuadsOutlinePaint.setStyle(Paint.Style.STROKE);
    // Dash lengths are in dp; drawQuad sets the stroke width itself on every frame.
    mQuadsOutlinePaint.setPathEffect(new DashPathEffect(new float[]{10*mScreenDensity, 10*mScreenDensity}, 0));
    mQuadsOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
    mSelectedQuadPaint = new Paint();
    mSelectedQuadPaint.setColor(0xFFFFFFFF);
    mSelectedQuadPaint.setStyle(Paint.Style.STROKE);
    mSelectedQuadPaint.setStrokeCap(Paint.Cap.ROUND);

    mHandlesPaint = new Paint();
    mHandlesPaint.setColor(0xFFFFFFFF);
    mHandlesPaint.setStyle(Paint.Style.STROKE);

    mGlassOutlinePaint = new Paint();
    mGlassOutlinePaint.setColor(0xFFFFFFFF);
    mGlassOutlinePaint.setStyle(Paint.Style.STROKE);
    mGlassOutlinePaint.setStrokeWidth(5*mScreenDensity);
    mAnchorPaint = new Paint();
    mAnchorPaint.setColor(0xFFFFFFFF);
    mAnchorPaint.setStyle(Paint.Style.FILL);
    mCrosshairPaint = new Paint();
    mCrosshairPaint.setColor(0xFFFFFFFF);
    mCrosshairPaint.setStyle(Paint.Style.FILL);
    mCrosshairPaint.setStrokeWidth(1*mScreenDensity);
    mAlphaPaint = new Paint();
    mQuadsOutlinePath = new Path();
    
    // capture all touch events for scale and pan, then invalidate
    this.setOnTouchListener(new View.OnTouchListener() {
        // Passes every event to the gesture detector first, so taps are recognised even when the
        // rest is skipped. Corner and side drags, two-finger pinch, one-finger pan and the
        // horizontal swipe between shots are handled here. Every path returns true, so the view
        // keeps receiving the gesture.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // get pointer position from the event object
            MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
            point.x = event.getX();
            point.y = event.getY();

            // allow gesture callbacks for tapping
            mDetector.onTouchEvent(event);
            
            // don't let swipes ruin animation
            if (mAnimEndTime != 0) return true;
            
            // In single-quad mode only taps are handled until a quad is selected.
            if ((mEditJustOne >= 0) && (mEditedQuadIndex == -1)) return true;
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                
                // A touch-down decides whether this gesture drags a corner or side; the same event
                // then falls through to the move handling.
                if (mAnchorsQuad != null) checkMoveAnchors(point.x, point.y);
            }

            // dragging
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Any lift ends the whole gesture: the swipe or the return into view is
                    // resolved first, then pinch, pan, drag and swipe state are reset.
                    afterPanPinch();
                    mPinchInitialRect = null;
                    mNumberOfTouches = 0;
                    mActiveAnchor = -1;
                    mPanInitialX = 0;
                    mPanInitialY = 0;
                    mNextPhotoAnimStage = 0;
                    postInvalidate();
                    return true;
                    
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    // A held corner or side takes priority; on the touch-down itself the travel is
                    // 0.
                    if (mActiveAnchor >= 0) {
                        moveAnchor(point.x, point.y);
                    }
                    else if ((event.getPointerCount() == 2) && (mNumberOfTouches >= 1)) {
                        // Going from one finger to two starts a fresh pinch rectangle instead of
                        // reusing the pan's. Two-finger events that come before any one-finger
                        // event (count 0) are ignored.
                        if (mNumberOfTouches == 1) mPinchInitialRect = null;
                        mNextPhotoAnimStage = 0;
                        PointF point1 = new PointF();
                        PointF point2 = new PointF();
                        point1.x = event.getX(0);
                        point1.y = event.getY(0);
                        point2.x = event.getX(1);
                        point2.y = event.getY(1);
                        performPanPinch(point1, point2);
                        mNumberOfTouches = 2;
                    }
                    else if ((event.getPointerCount() == 1) && (mNumberOfTouches < 2)) {
                        // One finger, and only if no pinch has happened in this gesture: a zoomed
                        // photo pans, and the fitted whole photo swipes.
                        PointF point1 = new PointF();
                        point1.x = event.getX(0);
                        point1.y = event.getY(0);
                        PointF emulatedPoint2 = new PointF();
                        // A fake second point at a constant offset: the spread never changes, so
                        // performPanPinch only translates.
                        emulatedPoint2.x = point1.x + mPhotoWidth;
                        emulatedPoint2.y = point1.y + mPhotoHeight;
                        
                        // Records where the pan started, on its first event.
                        if ((mPanInitialX == 0) || (mNumberOfTouches == 0)) {
                            mPanInitialX = point1.x;
                            mPanInitialY = point1.y;
                            mNextPhotoAnimStage = 0;
                        }
                        // When zoomed in, or when the start was recorded at 0, the finger pans the
                        // photo instead of swiping.
                        if (!mShowingFullImage || (mPanInitialX == 0) || (mPanInitialY == 0)) {
                            mNextPhotoAnimStage = 0;
                            if (!mShowingFullImage) performPanPinch(point1, emulatedPoint2);
                        }
                        else {
                            // Vertical movement is ignored for swipes.
                            point1.y = mPanInitialY;
                            // The swipe begins after 10 dp of leftward travel; once begun, every
                            // move updates it. The stage is travel divided by view width, positive
                            // when the finger moves left, which shows the next shot. Starting at
                            // 900 and now at 360 on a 1080-wide view gives 0.5.
                            if (point1.x - mPanInitialX < -mScreenDensity * 10 || mNextPhotoAnimStage != 0) {
                                mNextPhotoAnimStage = (mPanInitialX - point1.x) / getWidth();
                                tryLoadNextPrevPhoto();
                                postInvalidate();
                            }
                            // Rightward travel gives a negative stage, which shows the previous
                            // shot.
                            if (point1.x - mPanInitialX > mScreenDensity * 10 || mNextPhotoAnimStage != 0) {
                                mNextPhotoAnimStage = (mPanInitialX - point1.x) / getWidth();
                                tryLoadNextPrevPhoto();
                                postInvalidate();
                            }
                        }
                        // Counts as a one-finger gesture, so a second finger starts a fresh pinch.
                        mNumberOfTouches = 1;
                    }
                    break;
            }

            return true;
        }
    });
}
}
