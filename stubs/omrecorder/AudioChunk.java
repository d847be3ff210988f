// Stand-in for omrecorder (WAV recording over AudioRecord): one buffer of PCM read from the source.
package omrecorder;

public interface AudioChunk {
    byte[] toBytes();

    int readCount();

    final class Bytes implements AudioChunk {
        private final byte[] bytes;
        private final int readCount;

        Bytes(byte[] bytes, int readCount) {
            this.bytes = bytes;
            this.readCount = readCount;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }

        @Override
        public int readCount() {
            return readCount;
        }
    }
}
