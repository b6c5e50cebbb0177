package com.syravio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * What the host does for the tests: it taps through the screens as a user would and starts the
 * activity that a screen asked for.
 */
final class Host {

    private Host() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app and a new game of that many players from the main screen.
     */
    static GameActivity newGame(int players) {
        return startGame(players).get();
    }

    static ActivityController<GameActivity> startGame(int players) {
        SyraVioActivity main = Robolectric.buildActivity(SyraVioActivity.class).setup().get();
        main.findViewById(R.id.btn_new).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.nbtn_player)).setValue(players);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return open(main, GameActivity.class);
    }

    /**
     * Starts the activity that the given one asked for last, which must be of that class.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller;
    }

    /**
     * The phone has an accelerometer, which the fight screen needs for shake rolling.
     */
    static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    /**
     * Opens the fight screen for the player shown on the game screen.
     */
    static ActivityController<FightActivity> fight(GameActivity game) {
        addAccelerometer();
        shadowOf(game).clickMenuItem(R.id.option_fight);
        return open(game, FightActivity.class);
    }

    /**
     * The user shakes the phone: the acceleration swings hard from side to side.
     */
    static void shake(Sensor accelerometer) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? 20f : -20f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0f, 9.8f}).build());
        }
    }

    /**
     * Lets the app's own threads run until the condition holds, for at most ten seconds.
     */
    static boolean until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
