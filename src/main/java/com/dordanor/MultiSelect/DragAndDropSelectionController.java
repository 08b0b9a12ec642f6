/*
 * Turns the multi-select grid into a reorder screen. A long press starts a drag, touch moves feed
 * the drag, and lifting the finger drops the items and enables Save in a bottom bar. The adapter's
 * moveItems rearranges its quad list, and Save hands that list to the callback and then closes the
 * screen. Select-all is turned off, and each selection change rescales the grid items.
 */
package com.dordanor.MultiSelect;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.GridView;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.List;

public class DragAndDropSelectionController extends BaseMultiSelectController {
    public interface Callback {
        void onPhotosDropped(List<AnnotatedQuad> photos);
    }

    private ConfirmBar mConfirmBar;
    private Callback mCallback;

    public DragAndDropSelectionController(@NonNull BaseActivity activity) {
        super(activity);

        // Set before the view exists, so the toolbar built in createView shows this title.
        setTitle(StringsLocalizer.Localize("Reorder photos"));
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private class DragAndDropAdapter extends BaseMultiSelectController.Adapter {
        DragAndDropAdapter(List<AnnotatedQuad> quads) {
            super(quads);
        }

        /**
         * Pulls out the items at the given positions in order, then inserts them as one block at
         * to, which counts positions in the shortened list. Each removal shifts later items left
         * by one, and offset corrects for that, so where must be ascending. For example,
         * [A,B,C,D,E] with where [1,3] removes B, then D at 3-1=2, leaving [A,C,E]; a to of 1 then
         * gives [A,B,D,C,E].
         */
        @Override
        public void moveItems(List<Integer> where, int to) {
            List<AnnotatedQuad> list = this.getQuads();
            List<AnnotatedQuad> tmp = new ArrayList<>(where.size());

            int offset = 0;
            for (Integer idx : where) {
                tmp.add(list.remove(idx - offset++));
            }

            list.addAll(to, tmp);
        }
    }

    @NonNull
    @Override
    protected SimpleGridViewAdapter<ThumbView> createAdapter(List<AnnotatedQuad> quads) {
        return new DragAndDropAdapter(quads);
    }

    @Nullable
    @Override
    protected View createView() {
        ViewGroup root = (ViewGroup) super.createView();
        if (root == null)
            return null;

        final Context context = getActivity();
        final GridView gridView = getGridView();

        // A long press hands its event to the grid to start dragging.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                Log.d("Reorder", "Drag started " + e);
                gridView.startDrag(e);
            }
        });
        gestureDetector.setIsLongpressEnabled(true);
        gridView.setGestureDetector(gestureDetector);
        gridView.setScalingOnSelection(true);

        // Outside a drag the listener returns false, so the grid's own touch handling runs as
        // usual.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!gridView.isDragActive()) {
                    return false;
                }

                switch (event.getAction()) {
                    // Lifting the finger finishes the drag and unlocks saving.
                    case MotionEvent.ACTION_UP: {
                        if (gridView.isDragActive()) {
                            gridView.endDrag(event);
                            showSaveButton();
                            return true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Returning true keeps each move during a drag away from the grid's own
                        // touch handling.
                        if (gridView.isDragActive()) {
                            gridView.setDragMovement(event);
                            return true;
                        }
                        break;
                    }
                }
                return false;
            }
        });

        mConfirmBar = new ConfirmBar(context);

        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the adapter's current, reordered list, then leaves the screen.
                if (mCallback != null)
                    mCallback.onPhotosDropped(getAdapter().getQuads());
                performBack();
            }
        };

        mConfirmBar.setProvider(new ConfirmBar.ConfirmActionProvider(confirmListener) {
            @Override
            public String getEmptyText(int selected) {
                return StringsLocalizer.localize("Select photos, long tap & drag");
            }

            @Override
            public String getConfirmText(int selected) {
                return StringsLocalizer.localize("Save");
            }

            @Override
            public boolean isActive(int selected) {
                // Ignores the count and reads isSaveEnabled, which only a completed drop sets.
                return isSaveEnabled;
            }
        });

        int bottomBarHeight = (int) context.getResources().getDimension(R.dimen.bottom_bar_height);
        FrameLayout.LayoutParams paramsConfirm = new FrameLayout.LayoutParams(-1, bottomBarHeight);
        paramsConfirm.gravity = Gravity.BOTTOM;
        mConfirmBar.setLayoutParams(paramsConfirm);
        mConfirmBar.setConfirmHorizontalPadding(UIUtils.dpToPxi(80, context));

        // Starts inactive, because isSaveEnabled is still false.
        mConfirmBar.update(0);
        UIUtils.bounceAnimationFromBottom(mConfirmBar, bottomBarHeight, 750);
        root.addView(mConfirmBar);

        // Adds the bar height as extra grid padding to match the bar laid over the bottom.
        gridView.setExtraPadding(bottomBarHeight);
        return root;
    }

    /**
     * Once set to true it stays true; no code here clears it.
     */
    private boolean isSaveEnabled = false;

    private void showSaveButton() {
        isSaveEnabled = true;
        // The 1 is not a selection count; isActive ignores it and now returns true.
        mConfirmBar.update(1);
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();

        GridView gridView = getGridView();
        // Rescales grid items after every selection change.
        gridView.scaleOnSelection();
    }

    @Override
    protected boolean isSelectAllEnabled() {
        return false;
    }

}
