// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson2.JSONObject;

/** One entry of ffprobe's "streams" array; ffprobe prints sample_rate and bit_rate as strings. */
public class StreamInformation {
    private final JSONObject json;

    StreamInformation(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.getString("codec_type");
    }

    public String getSampleRate() {
        return json.getString("sample_rate");
    }

    public String getBitrate() {
        return json.getString("bit_rate");
    }

    /** Any ffprobe stream field by its key, as text (null if absent), as ffmpeg-kit's own method gives it. */
    public String getStringProperty(String key) {
        return json.getString(key);
    }
}
