// Stand-in for omrecorder (WAV recording over AudioRecord): a recording in progress.
package omrecorder;

import java.io.IOException;

public interface Recorder {
    void startRecording();

    void stopRecording() throws IOException;
}
