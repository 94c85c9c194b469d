/*
 * Timer task that steps the generator's progress bar up by one per run, on the UI thread, and
 * cancels and clears the generator's timer once the limit is reached.
 */
package com.velsavex.corevideo;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    final int factor;
    final int limit;

    final VideoGenerator generator;

    ProgressTimerTask(VideoGenerator generator, int factor, int limit) {
        this.generator = generator;
        this.factor = factor;
        this.limit = limit;
    }

    @Override
    public void run() {
        final int curProgress = generator.playPb.getProgress();
        // With factor 10 and limit 1000, progress climbs to 100; at 100, 1000 is not below 1000,
        // so the timer stops.
        if (curProgress * factor < limit) {
            generator.runOnUiThread(() -> generator.playPb.setProgress(curProgress + 1));
        } else if (generator.mTimer != null) {
            generator.mTimer.cancel();
            generator.mTimer = null;
        }
    }
}
