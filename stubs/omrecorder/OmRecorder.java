// Stand-in for omrecorder (WAV recording over AudioRecord): records PCM on a thread into the file
// and, when stopped, writes the WAV header in front of it.
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class OmRecorder {
    private OmRecorder() {
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    private static final class Wav implements Recorder {
        private static final int HEADER_SIZE = 44;
        private final PullTransport transport;
        private final File file;
        private Thread thread;
        private volatile IOException failure;

        Wav(PullTransport transport, File file) {
            this.transport = transport;
            this.file = file;
        }

        @Override
        public void startRecording() {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(new byte[HEADER_SIZE]);
                        transport.start(out);
                    } catch (IOException e) {
                        failure = e;
                    }
                }
            }, "omrecorder");
            thread.start();
        }

        @Override
        public void stopRecording() throws IOException {
            transport.stop();
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (failure != null) {
                throw failure;
            }
            writeHeader();
        }

        private void writeHeader() throws IOException {
            AudioRecordConfig config = transport.pullableSource().config();
            int channels = config.channelPositionMask() == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            int bits = config.bitsPerSample();
            int rate = config.frequency();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                long dataSize = raf.length() - HEADER_SIZE;
                byte[] h = new byte[HEADER_SIZE];
                put(h, 0, "RIFF");
                putInt(h, 4, (int) (dataSize + 36));
                put(h, 8, "WAVE");
                put(h, 12, "fmt ");
                putInt(h, 16, 16);
                putShort(h, 20, 1);
                putShort(h, 22, channels);
                putInt(h, 24, rate);
                putInt(h, 28, rate * channels * bits / 8);
                putShort(h, 32, channels * bits / 8);
                putShort(h, 34, bits);
                put(h, 36, "data");
                putInt(h, 40, (int) dataSize);
                raf.seek(0);
                raf.write(h);
            }
        }

        private static void put(byte[] b, int at, String s) {
            for (int i = 0; i < 4; i++) {
                b[at + i] = (byte) s.charAt(i);
            }
        }

        private static void putInt(byte[] b, int at, int v) {
            for (int i = 0; i < 4; i++) {
                b[at + i] = (byte) (v >> (8 * i));
            }
        }

        private static void putShort(byte[] b, int at, int v) {
            b[at] = (byte) v;
            b[at + 1] = (byte) (v >> 8);
        }
    }
}
