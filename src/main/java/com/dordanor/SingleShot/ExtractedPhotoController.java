/*
 * Shows a list of extracted photos full screen in an ExtractedPhotoView that opens out of a
 * rectangle on the previous screen and closes back into it. show sets the start index and origin
 * before setPhotos, because setPhotos hands both to the view, and only then pushes the controller
 * with its own transition. That transition completes entry when the view's blow animation reports
 * done. On exit it either shrinks the view back into the origin, telling the listener which photo
 * is showing, or, if the view needs an album reload, fades it out, recrops all photos on a worker
 * thread behind a loading screen and then calls onReloadAlbum.
 */
package com.dordanor.SingleShot;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Utilities.Formatter;

import java.util.List;

public class ExtractedPhotoController extends Controller {

    /**
     * Rectangle the photo grows out of and shrinks back into; show copies the caller's rect into
     * it rather than keeping the caller's object.
     */
    private RectF mVisualOrigin = new RectF();
    private int mStartIndex = 0;
    private Album mAlbum;
    private BackListener mBackListener;

    public interface BackListener {
        public void onReloadAlbum();
        public void onBack(int photoIndex, RectF startRect);
    }

    @Override
    protected View createView() {
        return new ExtractedPhotoView(getActivity(), this);
    }

    public ExtractedPhotoController(BaseActivity activity, Album album) {
        super(activity);
        mAlbum = album;

        // Half-transparent black status bar, with a fully transparent navigation bar.
        setStatusBarColor(Color.argb(127, 0, 0, 0));
        setNavigationBarColor(Color.TRANSPARENT);
    }

    public void setPhotos(List<AnnotatedQuad> photos) {
        String dateRange = "";
        // A date range is shown only when the album's from-year is above zero; otherwise the view
        // gets an empty string.
        if (mAlbum.fromYear() > 0) {
            dateRange = Formatter.formatDateRange(mAlbum.metadata());
        }

        ((ExtractedPhotoView) getView()).setPhotos(photos, mStartIndex, mVisualOrigin, dateRange);
    }

    public void setBackListener(BackListener listener) {
        mBackListener = listener;
    }

    public RectF getVisualOrigin() {
        return mVisualOrigin;
    }

    public void setVisualOrigin(RectF visualOrigin) {
        mVisualOrigin = visualOrigin;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    @Override
    public void afterPop() {
        // Recycles the view's large bitmaps once this controller has left the stack.
        super.afterPop();

        // Free all the large bitmaps
        Log.d("devlog", "pop ExtractedPhotoController");
        ((ExtractedPhotoView) getView()).recycleAll();
    }

    @Override
    public boolean onBack() {
        // The view gets the first chance to handle back, and its answer is returned unchanged.
        if (((ExtractedPhotoView) getView()).onBack()) {
            return true;
        }

        return false;
    }

    private MyTransition getTransition() {
        return new MyTransition(mBackListener);
    }

    /**
     * Holds its own listener, captured when getTransition runs, which in show comes after
     * setBackListener; later setBackListener calls do not reach it.
     */
    private class MyTransition extends ControllerStack.Transition {

        private BackListener mBackListener;

        private MyTransition(BackListener listener) {
            mBackListener = listener;
        }

        @Override
        public void animateIn(final View oldView, final View newView, final ControllerStack.TransitionCallbacks callbacks) {
            ((ExtractedPhotoView) newView).setBlowAnimListener(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            });
        }

        @Override
        public void animateOut(final View oldView, final View newView, final ControllerStack.TransitionCallbacks callbacks) {
            final ExtractedPhotoView extractedPhotoView = (ExtractedPhotoView) newView;

            if (extractedPhotoView.needToReloadAlbum()) {
                // Slides down a quarter of its height while fading out over 150 ms; the transition
                // completes before the loading screen is pushed, and recropping then runs off the
                // UI thread.
                newView.animate().translationY(newView.getHeight() / 4).alpha(0.0f).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete();

                        final LoadingController loading = new LoadingController(getActivity());
                        loading.setFullScreen(true);
                        loading.setBackDisabled(true);
                        getControllerStack().push(loading, ControllerStack.fadeTransition());

                        final ControllerStack stack = getControllerStack();
                        final Handler mainThread = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ((ExtractedPhotoView) newView).recropAllPhotos();

                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mBackListener != null) {
                                            mBackListener.onReloadAlbum();
                                        }
                                        // Runs on the main thread after recropping: the listener
                                        // reloads first, then the top controller, which is the
                                        // loading screen pushed above, is popped.
                                        stack.pop();
                                    }
                                });
                            }
                        }).start();
                    }
                });
            } else {

                // Completion waits for the shrink animation to report done through the blow
                // listener.
                extractedPhotoView.setBlowAnimListener(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete();
                    }
                });

                // The listener and the shrink animation get a copy, so changes they make leave
                // mVisualOrigin intact.
                RectF origin = new RectF(mVisualOrigin);
                if (mBackListener != null) {
                    mBackListener.onBack(((ExtractedPhotoView) getView()).getPhotoIndex(), origin);
                }

                ((ExtractedPhotoView) getView()).performShrinkAnim(origin);
            }
        }
    }

    static public ExtractedPhotoController show(BaseActivity activity, Album album, List<AnnotatedQuad> photos, int startIndex, RectF origin, BackListener backListener) {
        ExtractedPhotoController controller = new ExtractedPhotoController(activity, album);
        controller.setStartIndex(startIndex);
        controller.getVisualOrigin().set(origin);
        controller.setPhotos(photos);
        controller.setBackListener(backListener);

        activity.getControllerStack().push(controller, controller.getTransition());

        return controller;
    }

    @Override
    public String[] requiredPermissions() {
        // No runtime permissions are needed.
        return new String[0];
    }
}
