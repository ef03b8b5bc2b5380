/*
 * Feeds EchoCanceller fifty 320-sample frames of Gaussian noise as playback, and the same noise at
 * half amplitude as the recording, processed through EchoCancelStep. The energy of the first
 * processed frame is compared with that of the last. By the end, the canceller must have cut the
 * echo energy by more than 100 times.
 */
package com.soltavia.csg4.services.call.engine;

import static org.junit.Assert.assertTrue;

import com.ralsalix.vechoc.Aggressiveness;
import com.soltavia.csg4.services.call.engine.process_steps.EchoCancelStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EchoCancellerTest {
    @Test
    public void recordedEchoOfThePlayedAudioIsRemoved() {
        EchoCanceller canceller = new EchoCanceller();
        canceller.init(320, 16000, 1, 0, Aggressiveness.DEFAULT, false);
        EchoCancelStep step = new EchoCancelStep(canceller);
        // The fixed seed makes the noise, and so the energies, the same on every run.
        java.util.Random random = new java.util.Random(1);
        double firstEnergy = 0, lastEnergy = 0;
        for (int n = 0; n < 50; n++) {
            short[] played = new short[320], recorded = new short[320];
            for (int i = 0; i < 320; i++) played[i] = (short) (random.nextGaussian() * 3000);
            for (int i = 0; i < 320; i++) recorded[i] = (short) (played[i] / 2);
            // Each playback frame reaches the canceller before its matching recorded frame is
            // processed.
            canceller.onPlaybackFrameAvailable(played);
            double energy = 0;
            for (short s : step.process(recorded)) energy += (double) s * s;
            if (n == 0) firstEnergy = energy;
            lastEnergy = energy;
        }
        canceller.destroy();
        // Energy is the sum of squared samples, so a first frame at 1,000,000 requires the last
        // below 10,000.
        assertTrue(lastEnergy < firstEnergy / 100);
    }
}
