/*
 * Runs a four-page onboarding flow inside one controller: an intro video page (0), a guided camera
 * demo (1), an account/benefits page (2) and a GDPR consent page (3). Pages are built fresh by
 * switchToPage on each move and slid in over the previous one, while onNextTapped and onBack
 * decide which page comes next and when the flow ends through close. The benefits and GDPR pages
 * can be skipped based on stored preferences and GDPR needs. A ten-second timer reveals a Skip
 * button on pages that hide it. Video and camera resources are released on each page switch and on
 * every exit path.
 */
package com.dordanor.OnBoarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.facebook.CallbackManager;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.GDPRForms;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.WebViewController;
import com.dordanor.base.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingController extends Controller {
	/**
	 * Recreated on each demo or benefits page; the skip timer and activity-result handling reveal
	 * it later.
	 */
	private Label mSkipBtn;
	private AccountView mAccountView;
	private FrameLayout mPageView;
	/**
	 * Index of the page now on screen (0 to 3), set only at the end of switchToPage; createView
	 * starts it at -1 so the first switch has no previous page to animate out.
	 */
	private int mActivePage; // -1 means no page
	private CallbackManager mFbCallbackManager;
	private VideoView mVideoView;
	private NataliTaliMemo mCameraDemoMemo;
	/**
	 * Index into the "tips" array of the texts JSON; the camera demo steps it from 0 to 2, and
	 * each value picks a memo and a demo video.
	 */
	private int mCameraDemoStage;
	/**
	 * When set before createView, the flow opens on the demo page and close pops back instead of
	 * replacing the whole stack.
	 */
	private boolean 		mStartWithDemo;
	private CloudUploader   mCloud;
	private Timer           mSkipBtnTimer;
	private CameraController mCameraController;
	/**
	 * Stays true after the first intro run, so a later visit to page 0 shows the logo and buttons
	 * at once instead of replaying the entrance animation.
	 */
	private boolean 		mVideoAlreadyPlayed;
	/**
	 * Set to 2 in createView; onNextTapped and onBack compare page numbers against it to step over
	 * the benefits page.
	 */
	private int             mBenefitsPageIndex;
	private JSONObject      mTextsJson;

	private static final String KEY_TIPS = "tips";
	private static final String KEY_ICON = "Icon";
	private static final String KEY_TITLE = "Title";
	private static final String KEY_TEXT = "Text";
	private static final String KEY_BUTTON = "Button";
	private static final String KEY_TAGLINE = "tagLine";

	public OnBoardingController(BaseActivity activity, CallbackManager fbCallbackManager) {
		super(activity);

		setStatusBarColor(0);
		setToolbarVisible(false);
		mCloud = CloudUploader.getInstance();
		mFbCallbackManager = fbCallbackManager;
		mSkipBtnTimer = null;

		// If parsing fails, an empty object is used, so the tagline is blank and playCameraVideo
		// finds no tips and shows no memo.
		String textsJson = AssetsUtils.loadJsonFromAssets(activity, "onboarding_texts.json");
		try {
			mTextsJson = new JSONObject(textsJson);
		} catch (JSONException e) {
			mTextsJson = new JSONObject();
		}
	}

	private void markTutorialShown() {
		// Written and flushed immediately, so the finished flag survives even if the process ends
		// right after.
		Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
		Library.getDefaultUserPrefs().flush();
	}

	public void stopSkipTimer() {
		// Safe to call repeatedly; the timer is nulled after cancel so the next start creates a
		// new one.
		if (mSkipBtnTimer == null)
			return;
		try {
			mSkipBtnTimer.cancel();
		} catch (Exception e) {
		}
		mSkipBtnTimer = null;
	}

	public void startSkipTimer() {
		// Cancels any pending timer first, so only one reveal is ever scheduled.
		stopSkipTimer();
		mSkipBtnTimer = new Timer();
		mSkipBtnTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer callbacks run off the main thread, so the view change is posted to the UI
				// thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// While the camera's animation runs, the button stays hidden; the timer is
						// still cleared, so it is not retried.
						boolean isRunning = (mCameraController != null && mCameraController.isFancyAnimRunning());
						if (mSkipBtn != null && !isRunning)
							mSkipBtn.setVisibility(View.VISIBLE);
						stopSkipTimer();
					}
				});
			}
		}, 10000);
	}

	public void startWithDemo() {
		mStartWithDemo = true;
	}

	public void close() {
		// Release the players before leaving, whichever branch runs below.
		removeVideos();
		stopSkipTimer();
		if (mAccountView != null)
			mAccountView.onDestroy();
		if (mStartWithDemo) {
			getControllerStack().pop();
		}
		else {
			EventLogger.logEvent("ONBOARD_COMPLETED");
			setScreenOverlay(false);
			// Replaces the whole stack, so the user cannot go back into onboarding once it ends
			// normally.
			getControllerStack().replaceAll(((BaseMainActivity)getActivity()).getStartingController(), ControllerStack.fadeTransition());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for this request code that carry data are handled; the account view gets
		// them first.
		if (requestCode == 57005 && data != null) {
			if (mAccountView != null)
				mAccountView.onActivityResult(requestCode, resultCode, data);

			// A cancelled sign-in shows Skip at once so the user is not stuck on the account page.
			if (resultCode == Activity.RESULT_CANCELED) {
				if (mSkipBtn != null)
					mSkipBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean onNextTapped() {
		// Returning false lets skip() keep the Skip listener so a later tap can try again.
		if (mCameraController != null && mCameraController.isFancyAnimRunning())
			return false;

		stopSkipTimer();
		setStatusBarColor(0);

		// Example: from page 1 with benefits skipped, nextPage becomes 3; if no GDPR form is
		// needed it is treated as last, so close runs instead of a switch.
		boolean lastPage = mActivePage == 3;
		int nextPage = mActivePage + 1;
		if (shouldSkipOnBoardBenefits()) {
			if (nextPage == mBenefitsPageIndex)
				nextPage += 1;
		}

		// In demo-only mode, the flow ends after the demo page.
		if (mActivePage == 1 && mStartWithDemo)
			lastPage = true;

		// No GDPR form needed, so the GDPR page is skipped and onboarding ends
		if (!GDPRForms.needToShowGDPRForm(mCloud) && nextPage == 3)
			lastPage = true;

		if (lastPage) {
			close();
		}
		else {
			switchToPage(nextPage, (FrameLayout)getView());
		}

		return true;
	}

	private void onTerms() {
		EventLogger.logEvent("ONBOARD_TERMS");
		Label button = new Label(getActivity());
		button.setText(StringsLocalizer.localize("I agree"));
		button.setColor(StyleGuide.COLOR.PRIMARY);
		WebViewController.showUrl(getActivity(), "https://app.example/terms-of-use", button, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passing null skips clearing a listener, since there is no page button here.
				onStartClicked(null);
			}
		});
	}

	@Override
	public boolean onBack() {
		// Back is swallowed during the camera animation so the page cannot change mid-animation.
		if (mCameraController != null && mCameraController.isFancyAnimRunning())
			return true;

		// Returning false on the first page lets the stack handle back normally.
		if (mActivePage == 0)
			return false;

		stopSkipTimer();
		setStatusBarColor(0);

		if (mActivePage == 1)
			EventLogger.logEvent("ONBOARD_BACK_STAGE_" + (mCameraDemoStage + 1));
		if (mActivePage == mBenefitsPageIndex)
			EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_BACK");

		// Example: on page 3 with benefits skipped, prevPage goes 2 then 1, back to the demo.
		int prevPage = mActivePage - 1;
		if (shouldSkipOnBoardBenefits()) {
			if (prevPage == mBenefitsPageIndex)
				prevPage -= 1;
		}

		// In demo-only mode there is no intro page to return to, so going back ends the flow.
		if (prevPage == 0 && mStartWithDemo) {
			close();
		}
		else {
			switchToPage(prevPage, (FrameLayout)getView());
		}
		return true;
	}

	private void goToLogin() {
		removeVideos();
		setScreenOverlay(false);
		// Marking the tutorial shown first means a later launch won't send the user back to
		// onboarding.
		markTutorialShown();
		((BaseMainActivity)getActivity()).gotoAccountController("TAB", false, null);
	}

	private void generateVideoPage(ViewGroup root, FrameLayout parent) {
		Context context = root.getContext();
		ConstraintLayout page1 = (ConstraintLayout)LayoutInflater.from(context).inflate(R.layout.onboarding_page1, root, false);
		mVideoView = (VideoView)page1.findViewById(R.id.video);
		// Delay in milliseconds before playback; the view starts in the primary color and turns
		// black when playback starts.
		mVideoView.setStartDelay(700);
		String path = FileUtils.pathForAsset("onboarding.mp4", getActivity());
		mVideoView.setup(Uri.parse("file://" + path), true);
		mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

		Label startBtn = (Label)page1.findViewById(R.id.start);
		startBtn.setText(StringsLocalizer.Localize("Quick start"));
		startBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Passing the button lets onStartClicked clear its listener so a double tap cannot
				// advance twice.
				onStartClicked(startBtn);
			}
		});
		int hPadding = UIUtils.dpToPxi(65, startBtn.getContext());
		int vPadding = startBtn.getPaddingTop();
		startBtn.setPadding(hPadding, vPadding, hPadding, vPadding);

		final Label tagLine = (Label)page1.findViewById(R.id.tagline);
		tagLine.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.localize(mTextsJson.optString(KEY_TAGLINE))));
		final Label appName = (Label)page1.findViewById(R.id.appname);
		appName.setText(Application.getLocalizedName());

		if (StyleGuide.isRTLLanguage()) {
			// For right-to-left languages the start button and app name are re-anchored to the end
			// edge of the page instead of the start.
			ConstraintSet constraints = new ConstraintSet();
			constraints.clone(page1);

			constraints.clear(R.id.start, ConstraintSet.START);
			constraints.connect(R.id.start, ConstraintSet.END, page1.getId(), ConstraintSet.END);

			constraints.clear(R.id.appname, ConstraintSet.START);
			constraints.connect(R.id.appname, ConstraintSet.END, page1.getId(), ConstraintSet.END);

			constraints.applyTo(page1);
		}

		TextView footer = page1.findViewById(R.id.footer_text);
		footer.setText(StyleGuide.formatString(context,
				StringsLocalizer.localize("By entering I agree to the <u>terms of use</u> and acknowledge the use of some diagnostic information anonymously"),
				"s", -1));
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTerms();
			}
		});

		// Bottom padding keeps the footer above the system navigation bar.
		page1.findViewById(R.id.footer).setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

		String LOGO = "elements/onboarding1";
		boolean isTablet = UIUtils.isTablet(getActivity());
		if (isTablet)
			LOGO = "elements/onboarding_tablet";
		int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

		final DrawableView logo = (DrawableView)page1.findViewById(R.id.logo);
		ConstraintLayout.LayoutParams logoParams = new ConstraintLayout.LayoutParams(-2, -2);
		logo.setDrawable(IconFactory.getIconDrawable(LOGO, -1));
		logo.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Integer division runs before the float conversion; e.g. a 1920 px tall screen gives
		// -640, moving the logo up a third of the screen.
		final float logoEndTranslate = -screenHeight / 3;

		// Mini-app builds hide the logo entirely.
		logo.setVisibility(Application.get().isMiniApp() ? View.GONE : View.VISIBLE);

		root.addView(page1, -1, -1);

		// Repeat visit: the video background is black right away and the logo already sits at its
		// final position.
		if (mVideoAlreadyPlayed) {
			mVideoView.setBackgroundColor(Color.BLACK);
			logo.setTranslationY(logoEndTranslate);
		}

		if (!mVideoAlreadyPlayed) {
			mVideoView.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
			mVideoView.setStartRunnable(new Runnable() {
				@Override
				public void run() {
					mVideoView.setBackgroundColor(Color.BLACK);
				}
			});
		}

		// Runs 300 ms later; the null check covers a page switch in that time, since removeVideos
		// clears the field.
		Promise.runLater(300, new Runnable() {
			@Override
			public void run() {
				if (mVideoView == null)
					return;
				mVideoView.resume();
				if (mVideoAlreadyPlayed) {
					startBtn.animate().alpha(1.f).setDuration(0).setStartDelay(0);
					tagLine.animate().alpha(1.f).setDuration(0).setStartDelay(0);
					appName.animate().alpha(1.f).setDuration(0).setStartDelay(0);
					mVideoView.setBackgroundColor(Color.BLACK);
				}
				else {
					// First visit: the logo shrinks from 1.2x while rising over 1000 ms, then the
					// tagline and name fade in at 1000 ms and the button at 1700 ms (1200 plus
					// 500).
					logo.setScaleX(1.2f);
					logo.setScaleY(1.2f);
					logo.animate().scaleX(1.f).scaleY(1.f).translationY(logoEndTranslate).setDuration(1000).start();

					tagLine.animate().setDuration(400).setStartDelay(1000).alpha(1.f).start();
					appName.animate().setDuration(400).setStartDelay(1000).alpha(1.f).start();

					Promise.runLater(1200, new Runnable() {
						@Override
						public void run() {
							startBtn.animate().alpha(1.f).setDuration(1000).setStartDelay(500);
						}
					});
				}

				// Set after the first run so later rebuilds of page 0 take the instant branch.
				mVideoAlreadyPlayed = true;
			}
		});

	}

	private void onStartClicked(View button) {
		// Detaching the listener makes the start action one-shot.
		if (button != null)
			button.setOnClickListener(null);
		EventLogger.logEvent("ONBOARD_QUICK_START");

		String attr = mCloud.getInstallAttribution();
		boolean isLanding = false;
		// A null attribution counts as not from a landing page.
		if (attr != null)
			isLanding = attr.contains("landing-page");

		if (isLanding)
			goToLogin();
		else
			onNextTapped();
	}

	private void playCameraVideo(final ViewGroup root, final CameraController controller) {
		JSONObject tip = null;
		try {
			// A missing array or an out-of-range stage logs and leaves tip null, which ends the
			// demo sequence here.
			JSONArray tips = mTextsJson.getJSONArray(KEY_TIPS);
			tip = tips.getJSONObject(mCameraDemoStage);
		} catch (JSONException e) {
			Log.e("OnBoarding", "Unable to load onboarding tips " + e.getMessage());
		}
		if (tip == null)
			return;

		// The timer stops while a memo is up; dismissing the memo for stages 0 and 1 restarts it.
		stopSkipTimer();
		String memoJson = AssetsUtils.loadJsonFromAssets(
				getActivity(), "memos/onboard_overlay.json",
				tip.optString(KEY_ICON), tip.optString(KEY_TITLE),
				AssetsUtils.extractStringArrFromJson(tip, KEY_TEXT), tip.optString(KEY_BUTTON));

		mCameraDemoMemo = new NataliTaliMemo(getActivity(), memoJson, new NataliTaliMemo.OnActionListener()
		{
			public void onAction(String action) {
				// The controller is told which stage the user confirmed before the video plays.
				controller.setDemoStage(mCameraDemoStage);
				setStatusBarColor(0);

				// The last stage's button leaves the demo page instead of playing another video.
				if (mCameraDemoStage == 2) {
					onNextTapped();
				}
				else {
					EventLogger.logEvent("ONBOARD_SHOW_ME_STAGE_" + (mCameraDemoStage + 1));
					root.removeView(mCameraDemoMemo);
					startSkipTimer();
					mCameraDemoMemo = null;
					controller.playDemoVideo();
				}
			}
		});

		int margin = (int)getActivity().getResources().getDimension(R.dimen.default_margin);
		mCameraDemoMemo.setPadding(margin, 0, margin, 0);
		mCameraDemoMemo.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
		// Index 1 places the memo just above the camera view and below any Skip and back buttons
		// added later.
		root.addView(mCameraDemoMemo, 1);
		setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);

		// Stage 0 uses the first demo video, stage 1 the second; stage 2 prepares the second video
		// again with no completion callback.
		String videoName = "DemoPhone.mp4";
		if (mCameraDemoStage == 1) {
			EventLogger.logEvent("ONBOARD_DEMO_STAGE_2");
			videoName = "DemoPhone2.mp4";
		}
		if (mCameraDemoStage == 2) {
			EventLogger.logEvent("ONBOARD_DEMO_STAGE_3");
			controller.prepareDemoVideo("DemoPhone2.mp4", null);
		}
		else
			controller.prepareDemoVideo(videoName, new Runnable()
			{
				public void run() {
					// When a stage's video finishes, the stage advances and the next memo is shown
					// after 100 ms, chaining stages 0 to 2.
					mCameraDemoStage += 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							playCameraVideo(root, controller);
						}
					}, 100);
				}
			});
	}

	private void generateDemoPage(final ViewGroup root) {
		// Demo photos go to a folder in the app cache, kept apart from the user's real album.
		CameraController controller = new CameraController(getActivity(), true);

		File albumDemoPath = new File(getActivity().getCacheDir().getAbsolutePath() + "/album_demo/");
		albumDemoPath.mkdirs();
		controller.setAlbumFile(albumDemoPath);

		mCameraController = controller;
		mCameraDemoStage = 0;
		root.addView(controller.getView());
		controller.getView().setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

		// init runs before onGrantedPermissions, then the first tip memo is shown.
		controller.init();
		controller.onGrantedPermissions(false);
		playCameraVideo(root, controller);
	}

	private void generateGDPRPage(final ViewGroup root) {
		final String json = GDPRForms.getGDPRForm();
		EventLogger.logEvent("ONBOARD_GDPR_SHOW");

		NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
			public void onAction(String action) {
				// Action names are compared without case; other actions do nothing.
				if (action.equalsIgnoreCase("MORE")) {
					GDPRForms.showGDPRInner(getActivity());
				}
				else if (action.equalsIgnoreCase("AGREE")) {
					// Consent is stored before moving on; onNextTapped from page 3 always closes
					// the flow.
					GDPRForms.markAccept();
					onNextTapped();
				}
			}
		});
		memo.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
		root.addView(memo);
	}

	private void generateBenefitsPage(ViewGroup root) {
		// The controller keeps this view so close can destroy it and activity results can reach
		// it.
		AccountView view = new AccountView(getActivity(), mCloud, mFbCallbackManager, true, null);
		view.setOrigin("ONBOARD", true, false);
		view.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
		root.addView(view);
		view.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		mAccountView = view;
		EventLogger.logEvent("ONBOARD_SHOW_BENEFITS");
	}

	private void removeVideos() {
		// Fields are nulled so later callbacks and lifecycle hooks see no player and skip their
		// work.
		if (mCameraController != null) {
			mCameraController.stopDemoVideo();
			mCameraController = null;
		}

		if (mVideoView != null) {
			mVideoView.teardown();
			mVideoView = null;
		}
	}

	public void skip() {
		// Captured so the listener cleared in the dialog callback is this page's button, even
		// after mSkipBtn is replaced.
		final Label skipBtn = mSkipBtn;
		// On the benefits page a dialog explains the free version; "Got it" advances, while the
		// other button only closes the dialog.
		if (mActivePage == 2) {
			EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_SKIP");
			String body = StringsLocalizer.localize("You are about to use the app’s free (basic) version.") + "\n\n"
				+ StringsLocalizer.localize("You can always subscribe later.");
			PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(),
				Application.get().getAssetsProvider().getMainAppIcon(),
				"Subscribing is optional", body,
				"Got it", "Upgrade now",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onNextTapped())
							skipBtn.setOnClickListener(null);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
		}
		else {
			if (mActivePage == 1)
				EventLogger.logEvent("ONBOARD_DEMO_SKIP");
			// The listener is removed only when the page actually changed, so a tap during the
			// camera animation can be retried.
			if (onNextTapped())
				skipBtn.setOnClickListener(null);
		}
	}

	private boolean shouldSkipOnBoardBenefits() {
		// Benefits are skipped if the user declined them before, the A/B flag is 1, or the user is
		// an affiliate; any one is enough.
		int skipSubscribe = Library.getABTestsPrefs().getInt("ONBOARD_SKIP_SUBSCRIBE", 0);
		boolean userSaidNoBackThen = (Library.getDefaultUserPrefs().getInt("NoShowBenefits", 0) == 1);
		if (userSaidNoBackThen)
			return true;
		if (skipSubscribe == 1)
			return true;
		if (AccountView.isAffiliateUser())
			return true;
		return false;
	}

	// Expects the same root ViewRoot all the time.
	private void switchToPage(final int page, final FrameLayout root) {
		// 15 scaled pixels of left margin for the back arrow, so it scales with font size.
		int leftArrowPadding = (int)(getActivity().getResources().getDisplayMetrics().scaledDensity * 15);
		// The previous page's players are released before the new page is built, so only one video
		// runs at a time.
		removeVideos();
		FrameLayout pageView = new FrameLayout(getActivity());
		pageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

		if (page == 0)
			generateVideoPage(pageView, pageView);
		if (page == 1) {
			EventLogger.logEvent("ONBOARD_DEMO");
			generateDemoPage(pageView);
		}
		if (page == 3)
			generateGDPRPage(pageView);
		if (page == 2)
			generateBenefitsPage(pageView);

		int touchAreaSize = UIUtils.dpToPxi(56, getActivity());
		int touchAreaPadding = UIUtils.dpToPxi(10, getActivity());
		// The icon fills the 56 dp touch area minus 10 dp padding on each side, so 36 dp.
		int iconSize = touchAreaSize - 2 * touchAreaPadding;

		// Skip button only on the demo and benefits pages.
		if (page == 1 || page == 2) {
			Label skip = new Label(getActivity());
			skip.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Skip"), "regular", -1));
			skip.setColor(-1);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, iconSize, Gravity.RIGHT | Gravity.TOP);
			params.setMargins(touchAreaPadding, UIUtils.getWindowTopMargin(getActivity()) + touchAreaPadding, touchAreaPadding, touchAreaPadding);
			skip.setLayoutParams(params);
			int padding = (int)getActivity().getResources().getDimension(R.dimen.big_space);
			skip.setPadding(padding, 0, padding, 0);
			skip.setGravity(Gravity.CENTER);
			Drawable circle = getActivity().getDrawable(R.drawable.rounded_rectangle);
			UIUtils.setColorToDrawable(circle, StyleGuide.COLOR.BLACK_TRANSPARENT);
			skip.setBackground(circle);
			skip.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					skip();
				}
			});
			mSkipBtn = skip;
			pageView.addView(skip);

			if (!mStartWithDemo) {
				// Page 2 hides Skip when the A/B flag is 1, unless the user is an HP affiliate;
				// page 1 hides it until the user has reached the third demo stage.
				int hideSkipButton = (page == 2) ? Library.getABTestsPrefs().getInt("ONBOARD_DISABLE_SKIP_SUBSCRIBE", 0) : 0;
				if (page == 2 && AccountView.isHPAffiliate())
					hideSkipButton = 0;
				if (page == 1)
					hideSkipButton = mCloud.eventOccuredToUser("ONBOARD_DEMO_STAGE_3") ? 0 : 1;
				// INVISIBLE keeps the button's layout slot; the skip timer or a cancelled activity
				// result can later make it visible.
				if (hideSkipButton == 1) {
					try {
						mSkipBtn.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
					}
				}
			}

		}
		// Every page except the intro gets a back arrow that behaves like the system back.
		if (page > 0) {
			DrawableView arrowView = new DrawableView(getActivity());
			arrowView.setDrawable(IconFactory.getIconDrawable("navigation/back_circle", -1));
			arrowView.setScaleType(UIUtils.ScaleType.Center);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.LEFT | Gravity.TOP);
			params.setMargins(touchAreaPadding, UIUtils.getWindowTopMargin(getActivity()) + touchAreaPadding, touchAreaPadding, touchAreaPadding);
			params.leftMargin = leftArrowPadding;
			arrowView.setLayoutParams(params);
			arrowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			pageView.addView(arrowView);
			arrowView.addCircleAround(StyleGuide.COLOR.BLACK_TRANSPARENT, 0);
		}

		root.addView(pageView);


		// Forward: the new page enters from the right edge and the old one moves a quarter width
		// left; backward: the old page is brought to the front and slides off right while the new
		// one comes from a quarter width left. Both take 300 ms and the old page is removed at the
		// end.
		if (mPageView != null) {
			if (page < mActivePage)
				root.bringChildToFront(mPageView);
			pageView.setTranslationX(page >= mActivePage ? root.getWidth() : - root.getWidth() / 4);
			final FrameLayout oldPage = mPageView;
			mPageView.animate().translationX((page >= mActivePage) ? -root.getWidth() / 4 : root.getWidth()).setDuration(300).withEndAction(new Runnable() {
				public void run() {
					root.removeView(oldPage);
				}
			}).start();
			pageView.animate().translationX(0).setDuration(300).start();
		}
		// Updated after the animation setup, which reads the old value to choose the direction.
		mActivePage = page;
		mPageView = pageView;
	}

	// Make this the root of the controller.
    @Override
    protected View createView() {
		FrameLayout root = new FrameLayout(getActivity());
		root.setPadding(0, 0, 0, 0);

		// Reset on each view creation so the first switch has no old page to animate.
		mBenefitsPageIndex = 2;
		mActivePage = -1; // none
		if (mStartWithDemo)
			switchToPage(1, root);
		else
			switchToPage(0, root);

		return root;
	}

	@Override
	public void beforePop() {
		super.beforePop();
		// Stop the demo and intro players before the controller leaves the stack.
		removeVideos();
	}

	@Override
	public void willDisappear() {
		super.willDisappear();
		// The intro video pauses while the controller is covered and resumes in didAppear.
		if (mVideoView != null)
			mVideoView.pause();
	}

	@Override
	public void didAppear() {
		super.didAppear();
		if (mVideoView != null)
			mVideoView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Activity pause and resume are mirrored the same way for the intro video.
		if (mVideoView != null)
			mVideoView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mVideoView != null)
			mVideoView.resume();
	}

	@Override
	public void afterPop() {
		super.afterPop();
		// Popping counts as finishing, so a demo-only run also records the tutorial as shown.
		markTutorialShown();
	}

	@Override
	public void onDestroy() {
		// Players are released before the base teardown runs.
		removeVideos();
		super.onDestroy();
	}

}
