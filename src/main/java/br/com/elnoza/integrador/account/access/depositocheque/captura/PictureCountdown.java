/*
 * Polled three-second timer: start keeps the first start time, getProgress returns -1 while
 * stopped or elapsed/3000 capped at 1 (1500 ms gives 0.5), and check, which callers must call
 * repeatedly, fires onCountdownEnded once after 3000 ms and then clears the timer.
 */
package br.com.elnoza.integrador.account.access.depositocheque.captura;

public abstract class PictureCountdown
{
    private Long mStartTimestamp;

    public void start()
    {
        if (mStartTimestamp == null) mStartTimestamp = System.currentTimeMillis();
    }

    public void stop()
    {
        mStartTimestamp = null;
    }

    public float getProgress()
    {
        if (mStartTimestamp == null) return -1.0f;
        long ellapsed = System.currentTimeMillis() - mStartTimestamp;
        return Math.min(ellapsed / 3000.0f, 1.0f);
    }

    public void check()
    {
        if (mStartTimestamp != null)
        {
            if (System.currentTimeMillis() - mStartTimestamp > 3000)
            {
                onCountdownEnded();
                mStartTimestamp = null;
            }
        }
    }

    protected abstract void onCountdownEnded();
}
