// Stands in for the sound card's speaker: these machines have none, so javax.sound finds this
// provider (registered in META-INF/services) and plays through SpeakerLine, which writes to a file.
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SpeakerMixerProvider extends MixerProvider {
    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SpeakerMixer.INSTANCE.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(SpeakerMixer.INSTANCE.getMixerInfo())) {
            return SpeakerMixer.INSTANCE;
        }
        throw new IllegalArgumentException("Not a stand-in mixer: " + info);
    }
}
