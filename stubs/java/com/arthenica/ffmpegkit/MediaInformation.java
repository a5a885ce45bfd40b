// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the streams array, whereas ffmpeg-kit's MediaInformation also exposes format,
 * duration, bitrate and tags.
 */
public class MediaInformation {
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JSONObject json) {
        JSONArray array = json.getJSONArray("streams");
        for (int i = 0; array != null && i < array.size(); i++) {
            streams.add(new StreamInformation(array.getJSONObject(i)));
        }
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
