package com.dordanor;

import com.dordanor.Album.BaseAlbumController;

/**
 * Mini App main entry class.
 */
public abstract class MiniAppMainActivity extends BaseMainActivity
{
    private BaseAlbumController mAlbumController;

    @Override
    public Controller getStartingController()
    {
        // The album controller is created on the first request and returned again on later calls.
        if(mAlbumController == null)
        {
            mAlbumController = createAlbumController(null);
        }
        return mAlbumController;
    }
}
