package com.dordanor.Utilities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class AccelerometerReader implements SensorEventListener {
   
   public static final float G = 9.8100f;
   
   /**
    * Each axis keeps its own smoothed value; all three are built through the overridable factory
    * below.
    */
   private final ValueAvg mAvgX = createValueAvg();
   private final ValueAvg mAvgY = createValueAvg();
   private final ValueAvg mAvgZ = createValueAvg();
   
   private SensorManager mSensorManager;
   
   /**
    * Subclasses may swap the smoothing; the default weights each new sample at 0.1.
    */
   protected ValueAvg createValueAvg() {
      return new ExpAvg(0.1f);
   }
   
   @Override
   public void onSensorChanged(SensorEvent ev) {
      // Events from other sensor types are ignored so they never disturb the averages.
      if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
         float[] values = ev.values;
         
         mAvgX.addValue(values[0]);
         mAvgY.addValue(values[1]);
         mAvgZ.addValue(values[2]);
      }
   }
   
   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
   
   /**
    * Get the smoothed acceleration along the x axis.
    * 
    * @return the averaged x value
    */
   float getX() {
      return getX(0);
   }
   
   /**
    * Get the smoothed acceleration along the x axis of the given display rotation.
    * 
    * @param rotation display rotation
    * @return the averaged x value
    */
   float getX(int rotation) {
      // Remaps device axes to the display orientation, e.g. at ROTATION_90 the screen x reads
      // device y negated.
      switch (rotation) {
      case Surface.ROTATION_90:
         return mAvgY.getValue() * -1;
      case Surface.ROTATION_180:
         return mAvgX.getValue() * -1;
      case Surface.ROTATION_270:
         return mAvgY.getValue();
      default:
         return mAvgX.getValue();
      }
   }
   
   /**
    * Get the smoothed acceleration along the y axis.
    * 
    * @return the averaged y value
    */
   float getY() {
      return getY(0);
   }
   
   float getY(int rotation) {
      switch (rotation) {
      case Surface.ROTATION_90:
         return mAvgX.getValue();
      case Surface.ROTATION_180:
         return mAvgY.getValue() * -1;
      case Surface.ROTATION_270:
         return mAvgX.getValue() * -1;
      default:
         return mAvgY.getValue();
      }
      
   }
   
   /**
    * Get the smoothed acceleration along the z axis.
    * 
    * @return the averaged z value
    */
   float getZ() {
      return getZ(0);
   }
   
   /**
    * Z points out of the screen, so display rotation leaves it unchanged.
    */
   float getZ(int rotation) {
      return mAvgZ.getValue();
   }
   
   /**
    * Specify the sensor manager that this sensor is attached to
    * 
    * @param sensorManager
    */
   public void attach(SensorManager sensorManager) {
      // Attaching twice would register the listener twice, so a second attach throws until detach
      // is called.
      if (mSensorManager != null) {
         throw new RuntimeException(getClass().getName() + " is already attached");
      }
      
      // SENSOR_DELAY_NORMAL is a delay constant, not a microsecond count, and is passed as the
      // sampling period.
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), getSamplingPeriodUs(), getMaxReportLatencyUs());
      // Set only after registerListener returns, so a throw there leaves the reader unattached.
      mSensorManager = sensorManager;
   }
   
   /**
    * Detach from the sensor manager, if attached.
    * 
    */
   public void detach() {
      // Safe to call repeatedly; later calls do nothing.
      if (mSensorManager != null) {
         mSensorManager.unregisterListener(this);
         mSensorManager = null;
      }
   }
   
   protected int getSamplingPeriodUs() {
      return SensorManager.SENSOR_DELAY_NORMAL;
   }
   
   protected int getMaxReportLatencyUs() {
      return 2;
   }
   
   public interface ValueAvg {
      public float getValue();
      
      public float addValue(float value);
   }
   
   /**
    * Exponential moving average: with bias 0.1, a running value of 0 and a sample of 10 give 1.0.
    */
   public static final class ExpAvg implements ValueAvg {
      private float mValue;
      private boolean mGotFirstValue = false;
      private float mBias;
      
      public ExpAvg(float bias) {
         mBias = bias;
      }
      
      @Override
      public float getValue() {
         return mValue;
      }
      
      @Override
      public float addValue(float value) {
         // The first sample seeds the average directly, so it does not start pulled toward zero.
         if (mGotFirstValue) {
            mValue = value * mBias + mValue * (1 - mBias);
         }
         else {
            mValue = value;
            mGotFirstValue = true;
         }
         return mValue;
      }
   }
}
