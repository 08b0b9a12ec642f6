/*
 * Shows a details card for an album or photo, built by filling a JSON template with the current
 * title, date, place and people from mData. The card is placed in an empty FrameLayout, with a
 * cover image and, for albums, a voice-recording view. Card actions ending in CLEAR remove keys
 * from mData, and field actions open an editor that shares the same mData. After either one,
 * recreateMemo builds a fresh card, so the display tracks the shared dictionary. recreateMemo
 * needs the view from onCreateView and runs on every onStart.
 */
package com.dordanor.Metadata.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dd.plist.NSDictionary;
import com.dordanor.Album.VoiceRecordingView;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.Set;

public class PhotoDetailsController extends BaseController implements VoiceRecordingView.VoiceRecordingCallback {

    /**
     * Tag under which the hosting dialog is looked up and dismissed on SAVE.
     */
    public final static String DETAILS_FRAGMENT_TAG = "DETAILS";
    private File                mPath;
    private Bitmap              mPhoto;
    /**
     * Set by scrollToBottom and read by every later rebuild; it is never reset.
     */
    private boolean mScrollToBottom;
    private Set<String>         mPeopleSuggestions;
    private VoiceRecordingView  mAudioRecordingView;

    /**
     * Card currently in the container, removed before a new one is added so only one is shown.
     */
    private NataliTaliMemo      mOldMemo;

    /**
     * Scales the photo to 80% of the display width, keeping its aspect ratio. A 2000x1500 photo on
     * a 1080 px display gives 864 wide and (864/2000)*1500 = 648 high. A null photo is stored as
     * is, and then no cover is added.
     */
    public void setPhoto(Activity context, Bitmap photo) {
        if (photo != null) {
            float targetSizePercentage = 0.8f;
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = (int)(targetSizePercentage * size.x);
            int height = (int)(((float)width/photo.getWidth())*photo.getHeight());

            photo = Algo.createScaledBitmap(photo, width, height, true);
        }
        mPhoto = photo;
    }

    /**
     * The path is later handed to the voice-recording view together with mData.
     */
    public void setModel(NSDictionary dict, boolean album, File path) {
        super.setModel(dict, album);
        mPath = path;
    }

    protected void recreateMemo() {
        String json = loadMemoJson();
        // Created on the calling thread, so posted rebuilds run on that thread.
        final Handler handler = new Handler();
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json,
                new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String action) {
                        // The case-sensitive contains test picks clear actions first. The rebuild
                        // is posted rather than called directly, so the old card's listener
                        // finishes before that card is removed.
                        if (action.contains("CLEAR")) {
                            if (action.equalsIgnoreCase("TITLE_CLEAR")) {
                                clearField("Title");
                            }
                            if (action.equalsIgnoreCase("DATE_CLEAR")) {
                                // A date may be a range, so all six start and end keys are removed
                                // together.
                                clearField("Year");
                                clearField("ToYear");
                                clearField("Month");
                                clearField("ToMonth");
                                clearField("Day");
                                clearField("ToDay");
                            }
                            if (action.equalsIgnoreCase("LOCATION_CLEAR")) {
                                clearField("Place");
                            }
                            if (action.equalsIgnoreCase("NAMES_CLEAR")) {
                                clearField("Friends");
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recreateMemo();
                                }
                            });
                            return;
                        }

                        // Open the editor for the selected field
                        BaseController controller = null;
                        // At most one of these branches matches, since each compares the whole
                        // action string.
                        if (action.equalsIgnoreCase("TITLE")) {
                            PhotoDescriptionController c = new PhotoDescriptionController();
                            c.setTitle(StringsLocalizer.Localize(mIsAlbum ? "Add a title" : "Add a description"));
                            controller = c;

                            EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_ADD_TITLE" : "METADATA_PHOTO_ADD_TITLE");
                        }
                        if (action.equalsIgnoreCase("DATE")) {
                            controller = new AlbumDateController();

                            EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAG_DATE" : "METADATA_PHOTO_TAG_DATE");
                        }
                        if (action.equalsIgnoreCase("LOCATION")) {
                            controller = new PlacePickerController();

                            EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAG_PLACE" : "METADATA_PHOTO_TAG_PLACE");
                        }
                        if (action.equalsIgnoreCase("NAMES")) {
                            controller = new PeoplePickerController();

                            EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAGGED_PEOPLE" : "METADATA_PHOTO_TAGGED_PEOPLE");
                        }
                        if (action.equalsIgnoreCase("SAVE")) {
                            // Closes the dialog tagged DETAILS_FRAGMENT_TAG without opening an
                            // editor.
                            DialogFragment df = (DialogFragment)(getActivity().getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG));
                            df.dismiss();
                            return;
                        }
                        if (controller != null) {
                            // The editor gets this same mData, so its saved values land directly
                            // in this model. When it pops, the card is rebuilt to show them. The
                            // action string doubles as the fragment tag.
                            controller.setModel(mData, mIsAlbum);
                            controller.setAfterPopupListener(new AfterPopListener() {
                                @Override
                                public void onAfterPop() {
                                    recreateMemo();
                                }
                            });
                            controller.show(getActivity().getSupportFragmentManager(), action);
                        }
                    }
                });

        if (mIsAlbum) {
            mAudioRecordingView = new VoiceRecordingView((BaseActivity)getActivity(), false);
            mAudioRecordingView.setModel(mPath, mData);
            mAudioRecordingView.setCallback(this);
            // Only albums get the recording view, with a height of 200 dp converted to pixels.
            memo.addCustomView(mAudioRecordingView, false, false, UIUtils.dpToPxi(200, getActivity()), true, true);
        }

        addCoverToMemo(memo);

        // Relies on onCreateView having returned a FrameLayout; getView is null before that.
        FrameLayout container = (FrameLayout)getView();
        if (mOldMemo != null) {
            container.removeView(mOldMemo);
        }

        // Scroll down if requested
        if (mScrollToBottom) {
            memo.scrollToBottom();
        }
        container.addView(memo);
        mOldMemo = memo;
    }

    private String loadMemoJson() {
        // The template is filled positionally with eight arguments in this fixed order, so the
        // order must match its placeholders. The subheader is passed without safeString. If the
        // asset cannot be loaded, null is returned unchanged.
        String json = AssetsUtils.loadJsonFromAssets(getActivity(), "memos/details_container.json");
        if (json != null) {
            json = String.format(json, NataliTaliMemo.safeString(getTitle()),
                    NataliTaliMemo.safeString(getHeader()),
                    getSubHeader(),
                    mIsAlbum ? "Add a title" : "Add a description",
                    NataliTaliMemo.safeString(getDescription()),
                    NataliTaliMemo.safeString(getDate()),
                    NataliTaliMemo.safeString(getLocation()),
                    NataliTaliMemo.safeString(getPeople()));
        }

        return json;
    }

    protected String getTitle() {
        return mIsAlbum ? "Album details" : "Photo details";
    }

    protected String getHeader() {
        String content = mIsAlbum ? "album" : "photo";
        return String.format("What is the story of this %s?", content);
    }

    protected String getSubHeader() {
        return "";
    }

    protected String getLocation() {
        return MetadataUtils.getLocation(mData);
    }

    protected String getPeople() {
        return peopleSetToString(MetadataUtils.getPeople(mData));
    }

    /**
     * Joins names with ", " and drops the final separator: {Ann, Bob} gives "Ann, Bob, ", then
     * "Ann, Bob". An empty set gives "" and a null set gives null.
     */
    static String peopleSetToString(Set<String> set) {
        if (set == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (String name : set) {
            builder.append(name);
            builder.append(", ");
        }

        if (builder.length() > 1) {
            builder.delete(builder.length() - 2, builder.length());
        }
        return builder.toString();
    }

    protected String getDescription() {
        return getDescription(mData);
    }

    static String getDescription(NSDictionary data) {
        String s = null;
        if (data.containsKey("Title")) {
            // Returns null when "Title" is absent.
            s = (String)data.get("Title").toJavaObject();
        }
        return s;
    }

    protected String getDate() {
        return getDate(mData);
    }

    protected String getDate(NSDictionary data) {
        return Formatter.formatDateRangeAndReturnNullIfEmpty(data);
    }

    protected void clearField(String field) {
        mData.remove(field);
    }

    protected void addCoverToMemo(NataliTaliMemo memo) {
        if (mPhoto != null) {

            // The cover height is the photo's height scaled to screen width, capped at a quarter
            // of the screen height. For a 4:3 photo on a 1080x2340 screen, 0.75*1080 = 810 against
            // 2340/4 = 585, so 585 is used.
            float ratio = (float)mPhoto.getHeight()/mPhoto.getWidth();
            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(mPhoto);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setClipToOutline(true);
            memo.addCustomView(imageView, true, true, Math.min((int)(ratio*screenWidth), screenHeight/4), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Left empty; recreateMemo adds the card once the fragment starts.
        FrameLayout layout = new FrameLayout(getActivity());
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilding on every start shows values changed while the fragment was stopped.
        recreateMemo();

        // Hide keyboard
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public Set<String> getPeopleSuggestions() {
        return mPeopleSuggestions;
    }

    public void setPeopleSuggestions(Set<String> suggestions) {
        mPeopleSuggestions = suggestions;
    }

    public void scrollToBottom() {
        mScrollToBottom = true;
    }

    @Override
    public void onRecordingChanged() {
        if (mAudioRecordingView != null) {
            mAudioRecordingView.refreshContent();
        }
    }

    @Override
    public boolean onBack() {
        // The recording view sees the back press first, but true is returned whatever it reports.
        if(mAudioRecordingView != null && (mAudioRecordingView.onBackPressed())){

        }
        return true;
    }
}
