/*
 * Turns the multi-photo share selection screen into one for a single photo file. createView builds
 * the inherited layout with an empty quad list, swaps the grid for a DrawableView showing the
 * decoded photo, and adds a back button. Selection queries always report one item: index 0 and a
 * LocalQuad wrapping the file. The controller is its own share provider, sending the file through
 * an ACTION_SEND intent and saving it through PhotoUtils. The tag prefixes the names of the logged
 * events.
 */
package com.dordanor.SingleShot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.LocalQuad;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Modified sharing selection controller - only one photo.
 */
public class ShareSinglePhotoController extends ShareSelectionController implements ShareUtils.ShareProvider {

    private String mPhotoFilename;
    private String mTag;
    private String mTitle;
    /**
     * Holds only 0, so the base class always sees exactly one selected item.
     */
    private final Set<Integer> mDummySet = new HashSet<Integer>(1);

    private Bitmap mPhoto;

    public ShareSinglePhotoController(BaseActivity activity, String photoFilename, String tag, String title) {
        super(activity, null);
        mPhotoFilename = photoFilename;
        mTag = tag;
        mTitle = title;

        setTitle(StringsLocalizer.Localize("Share photo"));
        mDummySet.add(0);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Event names are built from the tag; for example, the tag "EDIT" logs "EDIT_SHOW_SHARE".
        EventLogger.logEvent(mTag + "_SHOW_SHARE");
    }

    @Override
    protected View createView() {
        // The quad list is emptied before super.createView, so the base layout is built with no
        // grid items.
        setQuads(new LinkedList<AnnotatedQuad>(), null);
        ViewGroup ret = (ViewGroup)super.createView();
        if (ret == null) {
            return null;
        }
        // The grid's layout params are captured before the grid is removed, so the photo takes its
        // place; index 0 puts the photo first in the content layout.
        ViewGroup.LayoutParams photoViewLayoutParams = getGridView().getLayoutParams();
        getContentLayout().removeView(getGridView());
        DrawableView photoView = new DrawableView(getActivity());
        photoView.setPadding(StyleGuide.SIZEI.PADDING_EDGE, StyleGuide.SIZEI.PADDING_EDGE, StyleGuide.SIZEI.PADDING_EDGE, StyleGuide.SIZEI.PADDING_EDGE);
        photoView.setLayoutParams(photoViewLayoutParams);
        // The photo is decoded from the file each time the view is created.
        mPhoto = BitmapFactory.decodeFile(mPhotoFilename);
        photoView.setBitmap(mPhoto);
        photoView.setScaleType(UIUtils.ScaleType.AspectFillTop);
        getContentLayout().addView(photoView, 0);
        DrawableView backButton = DrawableView.createBackButton(getActivity(), true);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        getToolbar().setLeftView(backButton);
        ret.setBackgroundColor(Color.WHITE);
        return ret;
    }

    @Override
    public Set<Integer> getSelectedIndexes() {
        return mDummySet;
    }

    @Override
    public String getShareTitle(int shareType) {
        // A title supplied by the caller overrides the default for the share type.
        if (mTitle != null) {
            return mTitle;
        }
        return ShareUtils.getShareTitle(shareType);
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        List<AnnotatedQuad> list = new ArrayList<AnnotatedQuad>(1);
        // Each call wraps the file path in a new LocalQuad.
        list.add(new LocalQuad(mPhotoFilename));
        return list;
    }

    @Override
    protected ShareUtils.ShareProvider getShareProvider() {
        return ShareSinglePhotoController.this;
    }

    @Override
    public boolean isSaveAllowed() {
        return true;
    }

    @Override
    protected boolean isSelectAllEnabled() {
        return false;
    }

    @Override
    public void shareToApp(String packageName, boolean saveFileLocally,
                           String optionalText, String optionalSubject) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // With no package name, the intent is not restricted to one app.
        if (packageName != null)
        {
            // The value "send_as_email" builds an email-style intent instead of targeting a
            // package.
            if (packageName.equalsIgnoreCase("send_as_email"))
            {
                shareIntent.setData(Uri.parse("mailto:"));
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { } );
                shareIntent.setType("message/rfc822");
            }
            else
            {
                shareIntent.setPackage(packageName);
            }
        }

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("image/*");

        // Passes the photo as a file URI with read permission granted to the receiving app.
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(mPhotoFilename)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Reset the VM policy so the file URI can be handed to another app
        try
        {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        catch (Exception e) {}

        // The event is logged before the activity is launched.
        EventLogger.logEvent(mTag + "_SHARED");
        getActivity().startActivity(shareIntent);
    }

    @Override
    public void save(List<AnnotatedQuad> photosToSave) {
        // The list argument is not used: the single photo file is always the one saved.
        PhotoUtils.savePhoto(getActivity(), mPhotoFilename);
    }

    @Override
    protected long getShareGridAnimationDelay() {
        return 1250;
    }
}
