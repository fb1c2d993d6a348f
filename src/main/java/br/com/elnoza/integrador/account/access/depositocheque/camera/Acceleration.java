/*
 * Turns accelerometer samples into a movement signal: update copies each three-axis sample, keeps
 * a smoothed copy, and records both vector lengths minus a gravity offset, plus a smoothed change
 * in raw length between consecutive samples; isStill compares that change to 0.2.
 */
package br.com.elnoza.integrador.account.access.depositocheque.camera;

import br.com.quatelio.cv.math.Smoothing;

public class Acceleration
{
    private static final float THRESHOLD = 0.2f;
    private static final float GRAVITY = 9.81f;

    public float[] current;
    public float[] smoothed;

    public float currentAmplitude = Float.NaN;
    public float smoothedAmplitude = Float.NaN;
    public float difference;

    private float mGravity;

    /**
     * Until this is called mGravity is 0, so no gravity is subtracted.
     */
    public void setLinear(boolean linear)
    {
        mGravity = (linear) ? 0f : GRAVITY;
    }

    public void update(float[] values)
    {
        // The first sample seeds smoothed so smoothing starts from it, not from zero.
        if (current == null)
        {
            current = new float[3];
            smoothed = new float[3];

            smoothed[0] = values[0];
            smoothed[1] = values[1];
            smoothed[2] = values[2];
        }

        current[0] = values[0];
        current[1] = values[1];
        current[2] = values[2];

        final float kEase = 0.25f;

        smoothed[0] = Smoothing.exponential(smoothed[0], current[0], kEase);
        smoothed[1] = Smoothing.exponential(smoothed[1], current[1], kEase);
        smoothed[2] = Smoothing.exponential(smoothed[2], current[2], kEase);

        // temp is NaN before the first sample, so difference stays 0 until a second one arrives.
        float temp = currentAmplitude;
        // E.g. a sample of (0, 0, 9.81) with gravity on gives 9.81 - 9.81 = 0.
        smoothedAmplitude = Math.abs(amplitude(smoothed) - mGravity);
        currentAmplitude = Math.abs(amplitude(current) - mGravity);

        if (!Float.isNaN(temp))
            difference = Smoothing.exponential(difference, currentAmplitude - temp, 0.5f);
    }

    public boolean isStill()
    {
        return (difference < THRESHOLD);
    }

    private static float amplitude(float[] data)
    {
        return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2]);
    }
}
