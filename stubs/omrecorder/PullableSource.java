// Stand-in for omrecorder (WAV recording over AudioRecord): the microphone, an AudioRecord.
package omrecorder;

import android.media.AudioRecord;

/**
 * Supplies the recording config, a read size in bytes, and an AudioRecord that preparedToBePulled
 * has already started.
 */
public interface PullableSource {
    AudioRecordConfig config();

    int pullSizeInBytes();

    AudioRecord preparedToBePulled();

    class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int pullSizeInBytes;

        public Default(AudioRecordConfig config) {
            this.config = config;
            int min = AudioRecord.getMinBufferSize(config.frequency(), config.channelPositionMask(), config.audioEncoding());
            this.pullSizeInBytes = min > 0 ? min : config.frequency() * config.bitsPerSample() / 8 / 10;
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int pullSizeInBytes() {
            return pullSizeInBytes;
        }

        @Override
        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.audioSource(), config.frequency(),
                    config.channelPositionMask(), config.audioEncoding(), pullSizeInBytes);
            audioRecord.startRecording();
            return audioRecord;
        }
    }
}
