/*
 * Turns accelerometer readings into shake events. Each reading is compared with the previous one,
 * strong changes are counted, and the listener fires when enough of them fall within the window
 * opened by the first change. last, count and firstChange carry this state between readings. pause
 * clears last, so the first reading after resume only seeds the comparison.
 */
package com.syravio.view.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports a shake: SHAKE_COUNT strong changes of acceleration within SHAKE_WINDOW milliseconds.
 * It listens from creation until pause, and again after resume.
 */
public class ShakeListener implements SensorEventListener {

    /**
     * Sum over the three axes of the change between two readings, in m/s².
     */
    private static final float FORCE_THRESHOLD = 15f;
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_WINDOW = 1000;

    public interface OnShakeListener {
        void onShake();
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private OnShakeListener onShakeListener;
    private float[] last;
    private int count;
    private long firstChange;

    /**
     * @throws UnsupportedOperationException when the device has no accelerometer
     */
    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service and a missing accelerometer both end in the exception below.
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            throw new UnsupportedOperationException("No accelerometer");
        }
        resume();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    public void resume() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void pause() {
        sensorManager.unregisterListener(this);
        last = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The array is copied because last keeps it after this callback returns.
        float[] values = event.values.clone();
        if (last != null) {
            float change = Math.abs(values[0] - last[0]) + Math.abs(values[1] - last[1]) + Math.abs(values[2] - last[2]);
            if (change > FORCE_THRESHOLD) {
                long now = SystemClock.uptimeMillis();
                // A change more than SHAKE_WINDOW after the first change of a run starts a new
                // run: changes at 0, 400 and 1200 ms count 1, 2, then 1 again.
                if (count == 0 || now - firstChange > SHAKE_WINDOW) {
                    count = 0;
                    firstChange = now;
                }
                if (++count >= SHAKE_COUNT) {
                    // Resetting here means the next shake needs SHAKE_COUNT fresh changes.
                    count = 0;
                    if (onShakeListener != null) {
                        onShakeListener.onShake();
                    }
                }
            }
        }
        last = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
