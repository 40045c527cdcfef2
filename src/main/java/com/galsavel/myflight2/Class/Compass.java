/*
 * Turns accelerometer and magnetometer readings into an arrow direction on screen. The constructor
 * picks the default sensors, start registers this listener for both and stop removes it. Each
 * event is smoothed into mGravity or mGeomagnetic, the two are combined into a rotation matrix,
 * and the heading is offset by angulo and kept in azimuth. adjustArrow then animates arrowView
 * from the last shown angle to the new one, so the arrow moves only once arrowView is set.
 */
package com.galsavel.myflight2.Class;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class Compass implements SensorEventListener {

    public SensorManager sensorManager; // sistema area manager



    public Sensor gsensor; //caracteristicas de sensores que trabajan sin prodedimiento de caliberacion
    public Sensor msensor; //caracteristicas de sensoes para la magnetica

    public float[] mGravity = new float[3]; //acelerometro
    public float[] mGeomagnetic = new float[3]; //campo magnetico
    //se reciben datos del rangeo de aceleracion entre 3 ejes
    public float azimuth=0f;
    /**
     * Angle the arrow currently shows; each animation starts here and this is then moved to
     * azimuth.
     */
    public float currectAzimuth = 0f;

    /**
     * Reference bearing in degrees; the arrow is turned to angulo minus the device heading.
     */
    public float angulo;

    public static final String TAG="Compass";

    public ImageView arrowView = null;

    public Compass(Context context){
        sensorManager =  (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor =  sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    /**
     * Both sensors feed this one listener; onSensorChanged tells them apart by sensor type.
     */
    public void start()  {
        sensorManager.registerListener(this,gsensor,SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,msensor,SensorManager.SENSOR_DELAY_GAME);
    }
    public  void stop() {
        sensorManager.unregisterListener(this);
    }
    public  void  adjustArrow()  {


        if(arrowView == null){
            Log.i(TAG,"arrow view is not set");
            return;
        }

        // Rotates about the view's centre (0.5, 0.5 relative to itself) from the previously shown
        // angle, so consecutive 125 ms animations join without a jump; fillAfter keeps the final
        // angle after the animation ends.
        Animation an =  new RotateAnimation(currectAzimuth,azimuth,Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF,0.5f);
        currectAzimuth = azimuth;

        an.setDuration(125);
        an.setRepeatCount(0);
        an.setFillAfter(true);
        arrowView.startAnimation(an);
    }



    @Override
    public void onSensorChanged(SensorEvent event){

        // Low-pass filter: each new sample contributes 3% and the running value 97%, so a step
        // from 0 to 10 reaches about 0.3 after one event and settles over many events.
        final float alpha = 0.97f;
        synchronized (this){

            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                mGravity[0] = alpha*mGravity[0] + (1-alpha)*event.values[0];
                mGravity[1] = alpha*mGravity[1] + (1-alpha)*event.values[1];
                mGravity[2] = alpha*mGravity[2] + (1-alpha)*event.values[2];
            }

            if(event.sensor.getType() ==Sensor.TYPE_MAGNETIC_FIELD){
                mGeomagnetic[0] = alpha*mGeomagnetic[0] + (1-alpha)*event.values[0];
                mGeomagnetic[1] = alpha*mGeomagnetic[1] + (1-alpha)*event.values[1];
                mGeomagnetic[2] = alpha*mGeomagnetic[2] + (1-alpha)*event.values[2];
            }

            float R[] = new float[9];
            float I[] = new float[9];
            // When the vectors do not give a usable matrix the update is skipped, for example
            // while the filtered values are still near zero after start.
            boolean success = SensorManager.getRotationMatrix(R,I,mGravity,mGeomagnetic);

            if(success){
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
              // getOrientation gives the heading in radians from -pi to pi, so degrees run
              // -180..180; subtracting it from angulo and adding 360 before the modulo maps the
              // result to 0..360, e.g. angulo 30 and heading 170 give -140, then 220.
              azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = angulo - azimuth;
                azimuth = (azimuth+360)%360;

                adjustArrow();
            }
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    public float getAzimuth(){
        return  azimuth;
    }
}
