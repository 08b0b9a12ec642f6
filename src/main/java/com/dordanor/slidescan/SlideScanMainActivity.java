/*
 * Main activity, which gives every album the slide-specific controller whatever file is passed in.
 */
package com.dordanor.slidescan;

import com.dordanor.Album.BaseAlbumController;
import com.dordanor.MiniAppMainActivity;

import java.io.File;

public class SlideScanMainActivity extends MiniAppMainActivity {

    @Override
    public BaseAlbumController createAlbumController(File file) {
        return new SlideScanAlbumController(this);
    }
}
