// Stand-in for omrecorder (WAV recording over AudioRecord): pulls PCM from the source into a stream
// until stopped.
package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {
    void start(OutputStream outputStream) throws IOException;

    void stop();

    PullableSource pullableSource();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private volatile boolean pull;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = source.preparedToBePulled();
            pull = true;
            byte[] buffer = new byte[source.pullSizeInBytes()];
            try {
                while (pull) {
                    int count = audioRecord.read(buffer, 0, buffer.length);
                    if (count > 0) {
                        outputStream.write(buffer, 0, count);
                        if (listener != null) {
                            // This stub calls the listener on the recording thread, while
                            // omrecorder's own transport posts each pulled chunk to the main
                            // thread.
                            listener.onAudioChunkPulled(new AudioChunk.Bytes(buffer.clone(), count));
                        }
                    } else if (count < 0) {
                        break;
                    }
                }
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
        }

        @Override
        public void stop() {
            pull = false;
        }

        @Override
        public PullableSource pullableSource() {
            return source;
        }
    }
}
