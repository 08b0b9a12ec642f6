/*
 * Shows the photo-website screen as a dialog fragment. createPhotosite builds an instance holding
 * the given CloudUploader and shows it under FAMILY_FRAGMENT_TAG, and onCreateView passes that
 * uploader to a new FamilyView. FamilyView's close button finds this fragment by that tag to
 * dismiss it.
 */
package com.dordanor.Family;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;

public class FamilyController extends DordanorDialogFragment {
    public final static String FAMILY_FRAGMENT_TAG = "FAMILY";
    CloudUploader mCloudUploader = null;

    /**
     * The framework recreates fragments through a public no-argument constructor; an instance
     * built this way hands a null uploader to its view.
     */
    public FamilyController()
    {
    }

    public FamilyController(CloudUploader cloudUploader)
    {
        mCloudUploader = cloudUploader;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by onResume, so its window's status bar can be recolored here.
        Window window =  getDialog().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(StyleGuide.COLOR.PRIMARY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FamilyView(getContext(), mCloudUploader);
    }

    public static void createPhotosite(AppCompatActivity activity, CloudUploader cloudUploader){
        FamilyController lFamilyController = new FamilyController(cloudUploader);
        lFamilyController.show(activity.getSupportFragmentManager(), FamilyController.FAMILY_FRAGMENT_TAG);
    }
}
