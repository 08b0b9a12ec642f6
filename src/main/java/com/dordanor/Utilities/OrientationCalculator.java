/*
 * Turns accelerometer readings into one of four orientations: 0, 90, 180 or 270. attach() starts a
 * Timer that samples every 300 ms on the timer thread. Changes are posted through a Handler to the
 * listener on the thread that created this object.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class OrientationCalculator extends AccelerometerReader {
    private static final long SAMPLE_MS = 300L;

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    public OrientationCalculator(Activity activity) {
        // Display rotation at construction, passed to the axis getters on every sample.
        mNativeOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public void attach(SensorManager sensorManager) {
        super.attach(sensorManager);

        mUpdateTimer = new Timer();
        mUpdateTask = new TimerTask() {
            @Override
            public void run() {
                updateOrientationAngles();
            }
        };
        mUpdateTimer.scheduleAtFixedRate(mUpdateTask, 0, SAMPLE_MS);
    }

    /**
     * Expects attach() to have run first, since it cancels the timer that attach() creates.
     */
    @Override
    public void detach() {
        mUpdateTimer.cancel();
        mUpdateTask = null;

        super.detach();
    }

    private void updateOrientationAngles() {

        int newOrientation = getOrientation();

        float absX = Math.abs(getX(mNativeOrientation));
        float absY = Math.abs(getY(mNativeOrientation));
        // A device lying flat has Z as its strongest axis, and then the orientation stays as it is.
        float absZ = Math.abs(getZ(mNativeOrientation));

        // When Z is strongest neither branch below matches, so the current orientation is kept.
        float maxAbs = Math.max(absX, Math.max(absY, absZ));

        // ignore readings whose strongest axis is far from one g
        if (maxAbs < 4.90500020980835 || maxAbs > 14.715000629425049) {
            return;
        }

        // X strongest maps to 270 when its reading is positive and to 90 otherwise; Y strongest
        // maps to 0 when positive and to 180 otherwise.
        if (maxAbs == absX) {
            newOrientation = getX(mNativeOrientation) > 0 ? 270 : 90;
        }
        else if (maxAbs == absY) {
            newOrientation = getY(mNativeOrientation) > 0 ? 0 : 180;
        }

        setOrientation(newOrientation);
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Only a real change is posted. The Runnable reads mOrientation when it runs, so rapid changes
     * can deliver the newest value more than once.
     */
    private void setOrientation(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;


            if (mOrientationListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOrientationListener.onOrientationChanged(mOrientation);
                    }
                });
            }
        }

    }

    public OrientationListener getOrientationListener() {
        return mOrientationListener;
    }

    public void setOrientationListener(OrientationListener orientationListener) {
        mOrientationListener = orientationListener;
    }

    private OrientationListener mOrientationListener;
    private TimerTask mUpdateTask;
    private Timer mUpdateTimer;
    private int mOrientation = 0;
    /**
     * A no-argument Handler binds to the Looper of the thread constructing this object, which is
     * where listener calls run.
     */
    private Handler mHandler = new Handler();
    private final int mNativeOrientation;
}
