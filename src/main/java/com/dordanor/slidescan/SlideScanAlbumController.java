/*
 * Shows an auto-disappearing "Slides saved!" message on the activity 300 ms after an album is
 * saved, posted through a Handler on the calling thread's looper; the fromOCR flag is ignored.
 */
package com.dordanor.slidescan;

import android.os.Handler;

import com.dordanor.Album.MiniAppAlbumController;
import com.dordanor.BaseActivity;
import com.dordanor.Views.PopupMessageDialogFragment;

public class SlideScanAlbumController extends MiniAppAlbumController {

  public SlideScanAlbumController(BaseActivity activity) {
    super(activity);
  }

  @Override
  public void showAlbumSavedPopup(boolean fromOCR) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Slides saved!");
      }
    }, 300);
  }
}
