/*
 * Base for onboarding screens that owns an optional background video and the shared terms and GDPR
 * steps. Page flow (start, next, skip, demo, close) is left to subclasses. The constructor makes
 * the status bar transparent and hides the toolbar. The video found on the first page is paused
 * when the controller disappears or the app pauses, and resumed when it reappears or resumes. It
 * is torn down on pop or destroy, and after the pop, completion is saved to user preferences.
 */
package com.dordanor.OnBoarding;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.GDPRForms;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.WebViewController;
import com.dordanor.base.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

/**
 * Base controller for the onboarding flow.
 */
public abstract class BaseOnBoardingController extends Controller {
	protected VideoView mVideoView;
	/**
	 * When true, the first page starts on a black background rather than on the primary color that
	 * waits for playback to begin.
	 */
	protected boolean mVideoAlreadyPlayed;

	public abstract void close();

	public BaseOnBoardingController(BaseActivity activity) {
		super(activity);
		setStatusBarColor(Color.TRANSPARENT);
		setToolbarVisible(false);
	}

	abstract protected void onStartOnboard();

	abstract protected boolean onNextTapped();

	abstract public void skip();
	abstract public void startWithDemo();

	/**
	 * Called from afterPop, so the flag is written on every pop of this controller, whether or not
	 * the subclass reached its last page.
	 */
	protected void markTutorialShown() {
		Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
		Library.getDefaultUserPrefs().flush();
	}

	protected void onTerms() {
		EventLogger.logEvent("ONBOARD_TERMS");
		Label button = new Label(getActivity());
		button.setText(StringsLocalizer.localize("I agree"));
		button.setColor(StyleGuide.COLOR.PRIMARY);

		// Tapping the agree label, which is styled in the primary color, calls the subclass's
		// onStartOnboard. The ONBOARD_TERMS event is logged before the page opens.
		WebViewController.showUrl(getActivity(), "https://company.example/terms-of-use", button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartOnboard();
			}
		});
	}

	protected void setupFirstPageBG(ViewGroup pageContent) {
		mVideoView = (VideoView)pageContent.findViewById(R.id.video);
		if (mVideoView != null) {
			// Combined start delay of 500 + 200 = 700.
			mVideoView.setStartDelay(500 + 200);

			String url = FileUtils.pathForAsset("onboarding.mp4", getActivity());
			mVideoView.setup(Uri.parse("file://" + url), true);
			// zoom to fill
			mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
			// The two checks are exclusive branches. Without a prior playback, the primary color
			// shows until the start runnable switches the background to black once the video
			// begins.
			if (mVideoAlreadyPlayed) {
				mVideoView.setBackgroundColor(Color.BLACK);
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
		}
	}

	protected View generateGDPRPage(ViewGroup pageContent) {
		String text = GDPRForms.getGDPRForm();

		EventLogger.logEvent("ONBOARD_GDPR_SHOW");
		// MORE opens the detailed GDPR text and leaves this page in place. AGREE records
		// acceptance before advancing through onNextTapped. Both comparisons ignore case, and any
		// other action is ignored.
		NataliTaliMemo memo = new NataliTaliMemo(getActivity(), text, new NataliTaliMemo.OnActionListener() {
			@Override
			public void onAction(String action) {
				if (action.equalsIgnoreCase("MORE")) {
					GDPRForms.showGDPRInner(getActivity());

				} else if (action.equalsIgnoreCase("AGREE")) {
					GDPRForms.markAccept();
					onNextTapped();
				}
			}
		});

		// Bottom padding equal to the navigation bar height keeps the memo's content above the
		// system navigation bar.
		memo.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
		pageContent.addView(memo);

		return memo;
	}

	/**
	 * Nulling the field makes the pause and resume callbacks skip the video, and stops teardown
	 * from running twice when beforePop and onDestroy both occur.
	 */
	protected void removeVideos() {
		if (mVideoView != null) {
			mVideoView.teardown();
			mVideoView = null;
		}
	}

	@Override
	public void beforePop() {
		super.beforePop();

		removeVideos();
	}

	@Override
	public void willDisappear() {
		super.willDisappear();

		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	public void didAppear() {
		super.didAppear();

		if (mVideoView != null) {
			mVideoView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mVideoView != null) {
			mVideoView.resume();
		}
	}

	@Override
	public void afterPop() {
		super.afterPop();

		markTutorialShown();
	}

	@Override
	public void onDestroy() {
		// The video is torn down before the superclass destroy runs.
		removeVideos();
		super.onDestroy();
	}
}
