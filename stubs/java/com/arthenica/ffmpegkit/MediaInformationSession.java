// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;

/** An ffprobe run with JSON output; its media information is null when ffprobe fails or prints no JSON. */
public class MediaInformationSession extends AbstractSession {
    private MediaInformation mediaInformation;

    MediaInformationSession(String[] arguments) {
        super("ffprobe", arguments, FFmpegKitConfig.logCallback, null);
    }

    @Override
    void run() {
        super.run();
        if (!ReturnCode.isSuccess(getReturnCode())) return;
        try {
            JSONObject json = JSON.parseObject(getOutput());
            if (json != null) mediaInformation = new MediaInformation(json);
        } catch (JSONException ignored) {
            // output that is not JSON leaves no media information
        }
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
