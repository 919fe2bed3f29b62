package com.jalsavex.busbysideengine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.jalsavex.busbysideengine.utils.Common;

import java.util.HashSet;
import java.util.List;

/**
 * Lazy singleton that passes each acceleration event to listeners, along with the latest gyroscope
 * and orientation events.
 */
public class BBMotionHandler implements SensorEventListener {
    protected final String TAG = getClass().getSimpleName();

    SensorManager sensorManager;
    static Context context = null;

    static BBMotionHandler bbMotionHandler;
    /**
     * In a HashSet, a listener added twice is still called once per event.
     */
    private final HashSet<Listener> mListeners = new HashSet<>();
    private Sensor linearAcceleration;
    private Sensor gyroscope;
    private Sensor orientation;

    private SensorEvent gyroscopeSensorEvent;
    private SensorEvent orientationSensorEvent;

    private Common common = Common.getInstance();

    BBMotionHandler() {
    }

    /**
     * Method for create and return instance of the BBMotionHandler class.
     *
     * @return BBMotionHandler instance
     */
    public static BBMotionHandler getInstance(Context appContext) {
        // The context is replaced on every call, but it is used only by init() when the instance
        // is first created.
        context = appContext;

        if (bbMotionHandler == null) {
            bbMotionHandler = new BBMotionHandler();
            bbMotionHandler.init();
        }

        return bbMotionHandler;
    }

    public void init() {

        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // Raw accelerometer values include gravity, so listeners may get either sensor type.
            if (linearAcceleration == null){
                linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // The orientation sensor may be absent and then stays null. start() skips null
            // sensors.
            orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        }catch (Exception e){
            common.showLogError("Sensor Error: " + e.getMessage());
        }

        // Sensor names are logged for diagnostics only.
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : deviceSensors) {
            Log.d(TAG, s.getName());
        }

    }

    public void start() {
        common.showLog("Sensor Started");

        try {
            if (linearAcceleration != null) {
                sensorManager.registerListener(this, linearAcceleration, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (gyroscope != null) {
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (orientation != null) {
                sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
        }

    }

    public void stop(){
        common.showLog("Sensor Stopped");
        // The sensor fields are kept, so a later start() registers the same sensors again.
        sensorManager.unregisterListener(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gyroscope and orientation events are cached, not forwarded. They reach listeners only
        // with the next acceleration event.
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
            gyroscopeSensorEvent = event;
        }
        if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
            orientationSensorEvent = event;
        }
        // The cached events are null until their sensor first reports, so listeners must accept
        // null for them.
        if(event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            for (Listener l : mListeners) {
                l.onMotionDetected(event, gyroscopeSensorEvent, orientationSensorEvent);
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Listener to be notified of motion sensor data.
     *
     * Events are fired on every linear acceleration (or accelerometer) sensor change,
     * together with the latest gyroscope and orientation events.
     *
     * In order to register as a listener call {@link #addListener(Listener)}, and
     * {@link #removeListener(Listener)} before the listener goes away.
     *
     */
    public interface Listener {



        /**
         * Listeners registered for this will be notified of motion sensor data.
         * @param linearAccEvent
         * @param gyroscopeSensorEvent
         * @param orientationSensorEvent
         */

        void onMotionDetected(SensorEvent linearAccEvent, SensorEvent gyroscopeSensorEvent, SensorEvent orientationSensorEvent);
    }
}
