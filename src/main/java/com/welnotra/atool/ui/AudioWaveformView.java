/*
 * A custom View that draws an audio file as a row of vertical amplitude bars. On a worker thread
 * it decodes the file with MediaExtractor and MediaCodec, averages each decoded PCM chunk into one
 * level, and resamples the levels to a fixed number of bars. If decoding throws, it uses a
 * synthetic waveform instead. Callers supply the duration, the selected start and end, and the
 * playback position; onDraw maps these onto the bars and draws coloured markers over them.
 */
package com.welnotra.atool.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioWaveformView extends View {
    /**
     * Number of bars drawn; both the decoded path and the mock path produce exactly this many
     * values.
     */
    private static final int SAMPLE_COUNT = 200; // 采样点数量
    private Paint mWavePaint;
    private Paint mProgressPaint;
    private Paint mStartLinePaint;
    private Paint mEndLinePaint;
    /**
     * Null until the worker thread assigns it; while it is null or empty, onDraw shows only the
     * loading text. Values are mean absolute levels, roughly 0 to 1, scaled to bar height in
     * onDraw.
     */
    private List<Float> mWaveformData;
    /**
     * Duration, start, end and playback positions share one unit; only their ratios matter. When
     * mDuration is 0, the highlighted range, start/end markers and playback line are all skipped.
     */
    private int mDuration;
    private int mStartPosition;
    private int mEndPosition;
    private int mPlaybackPosition;
    private int mWidth;
    private int mHeight;
    private int mThemeColor;
    /**
     * When false, the whole waveform is highlighted and no start/end markers are drawn.
     */
    private boolean mShowSelection = true;

    public AudioWaveformView(Context context) {
        super(context);
        init(context);
    }

    public AudioWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 获取主题色
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the final colour value, which the progress
        // paint then uses.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        mThemeColor = typedValue.data;

        // 波形画笔
        mWavePaint = new Paint();
        mWavePaint.setColor(Color.parseColor("#FFE0E0E0")); // 浅灰色
        mWavePaint.setStyle(Paint.Style.FILL);
        mWavePaint.setStrokeWidth(2);
        mWavePaint.setStrokeCap(Paint.Cap.ROUND);

        // 进度画笔
        mProgressPaint = new Paint();
        mProgressPaint.setColor(mThemeColor); // 主题色
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setStrokeWidth(3);

        // 起始线画笔
        mStartLinePaint = new Paint();
        mStartLinePaint.setColor(Color.parseColor("#FF4CAF50")); // 绿色
        mStartLinePaint.setStrokeWidth(4);
        mStartLinePaint.setStyle(Paint.Style.STROKE);

        // 结束线画笔
        mEndLinePaint = new Paint();
        mEndLinePaint.setColor(Color.parseColor("#FFF44336")); // 红色
        mEndLinePaint.setStrokeWidth(4);
        mEndLinePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Decoding blocks, so it runs on a new thread; postInvalidate is used because invalidate may
     * only be called from the UI thread.
     */
    public void setAudioFile(File file) {
        // 在子线程中解析音频文件
        new Thread(() -> {
            try {
                // Any exception from decoding, including an empty sample list that makes
                // samples.get(-1) throw, falls through to the mock data below.
                mWaveformData = generateWaveformData(file);
                postInvalidate();
            } catch (Exception e) {
                // 创建模拟数据作为备用方案
                generateMockData();
                postInvalidate();
            }
        }).start();
    }
    
    /**
     * Called on the UI thread, so a direct invalidate is enough here.
     */
    public void setShowSelection(boolean showSelection) {
        mShowSelection = showSelection;
        invalidate();
    }

    /**
     * Selects an audio track, runs the decoder until it signals end of stream, and turns each
     * output buffer into one average level. It then picks SAMPLE_COUNT evenly spaced levels from
     * the list. Codec and extractor are released before resampling.
     */
    private List<Float> generateWaveformData(File audioFile) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(audioFile.getAbsolutePath());

        // 找到音频轨道
        MediaFormat format = null;
        // Stops at the first track whose MIME type starts with "audio/", so format ends up holding
        // that track's format.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }

        if (format == null) {
            throw new Exception("No audio track");
        }

        // 解码音频数据
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // No surface and no flags, so decoded output arrives in byte buffers.
        codec.configure(format, null, null, 0);
        codec.start();

        java.util.List<Float> samples = new java.util.ArrayList<>();
        // The buffer arrays are fetched once and indexed by the indices that dequeueInputBuffer
        // and dequeueOutputBuffer return.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        // Both dequeue calls use a zero timeout, so the loop polls repeatedly, feeding input and
        // draining output, until an output buffer carries the end-of-stream flag.
        while (!sawOutputEOS) {
            // 输入数据
            if (!sawInputEOS) {
                int inputIndex = codec.dequeueInputBuffer(0);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    int sampleSize = extractor.readSampleData(buffer, 0);

                    // A negative size means the extractor has no samples left; an empty buffer
                    // flagged end-of-stream tells the decoder to flush its remaining output.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            // 输出数据
            int outputIndex = codec.dequeueOutputBuffer(info, 0);
            if (outputIndex >= 0) {
                ByteBuffer buffer = outputBuffers[outputIndex];
                // The output is read as 16-bit little-endian PCM, and all channels are mixed into
                // one average.
                ShortBuffer shortBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

                // 计算平均振幅
                float sum = 0;
                int count = 0;
                while (shortBuffer.hasRemaining()) {
                    short sample = shortBuffer.get();
                    // Example: a sample of -16384 contributes 16384 / 32768 = 0.5.
                    sum += Math.abs(sample) / 32768.0f; // 归一化到0-1范围
                    count++;
                }

                // Buffers with no samples, such as an empty end-of-stream buffer, add no level.
                if (count > 0) {
                    samples.add(sum / count);
                }

                // Returns the buffer to the codec; without this, the decoder runs out of output
                // buffers.
                codec.releaseOutputBuffer(outputIndex, false);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
            }
        }

        codec.stop();
        codec.release();
        extractor.release();

        // 将采样点数据转换为固定数量的点
        java.util.List<Float> result = new java.util.ArrayList<>();
        // Example: 1000 levels gives step 5, so indices 0, 5, …, 995 are taken. With 50 levels,
        // step is 1, and indices 50 and above are clamped to 49.
        int step = Math.max(1, samples.size() / SAMPLE_COUNT);
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            // Clamping keeps the index valid when there are fewer levels than SAMPLE_COUNT.
            int index = Math.min(i * step, samples.size() - 1);
            result.add(samples.get(index));
        }

        return result;
    }

    /**
     * A fallback waveform used when decoding fails.
     */
    private void generateMockData() {
        // 生成模拟波形数据
        mWaveformData = new java.util.ArrayList<>();
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            // 生成类似音频波形的数据
            float value = (float) (Math.sin(i * 0.2) * 0.3 + 0.4 + Math.random() * 0.1);
            mWaveformData.add(value);
        }
    }

    /**
     * This does not redraw; the new duration shows on the next invalidation.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * postInvalidate lets playback updates come from any thread.
     */
    public void setPlaybackPosition(int position) {
        mPlaybackPosition = position;
        postInvalidate();
    }

    public void setRange(int start, int end) {
        mStartPosition = start;
        mEndPosition = end;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached size is used for all drawing math, including the centre of the loading text.
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The text paint is created on each call while waiting for data.
        if (mWaveformData == null || mWaveformData.isEmpty()) {
            // 绘制加载状态
            Paint textPaint = new Paint();
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(30);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("加载中...", mWidth / 2, mHeight / 2, textPaint);
            return;
        }

        // Example: 400 px wide with 200 values gives 2 px per bar, and each line is drawn at the
        // bar's centre.
        float barWidth = (float) mWidth / mWaveformData.size();
        float centerY = mHeight / 2f;
        // Bars extend up to 40% of the height above and below the centre line, so a full-level bar
        // covers 80% of the view.
        float maxHeight = mHeight * 0.4f;

        // 绘制波形背景
        for (int i = 0; i < mWaveformData.size(); i++) {
            float x = i * barWidth;
            float amplitude = mWaveformData.get(i);
            float barHeight = amplitude * maxHeight;

            // 绘制垂直线表示振幅（从中心向两边）
            canvas.drawLine(x + barWidth / 2, centerY - barHeight, x + barWidth / 2, centerY + barHeight, mWavePaint);
        }

        // 绘制进度
        if (mDuration > 0) {
            // Positions map to bar indices by integer division. Example: start 15000 of 60000 with
            // 200 bars gives index 50.
            int startIndex = mShowSelection ? (mStartPosition * mWaveformData.size() / mDuration) : 0;
            // Without a selection, the highlight covers the full range from 0 to the bar count.
            int endIndex = mShowSelection ? (mEndPosition * mWaveformData.size() / mDuration) : mWaveformData.size();

            // The loop bounds are clamped so out-of-range positions never index past the list.
            for (int i = Math.max(0, startIndex); i < Math.min(mWaveformData.size(), endIndex); i++) {
                float x = i * barWidth;
                float amplitude = mWaveformData.get(i);
                float barHeight = amplitude * maxHeight;

                canvas.drawLine(x + barWidth / 2, centerY - barHeight, x + barWidth / 2, centerY + barHeight, mProgressPaint);
            }
        }

        // 绘制起始线和结束线
        if (mShowSelection && mDuration > 0) {
            // Markers use the continuous ratio times the width, so they can sit between bar
            // centres.
            float startX = (mStartPosition / (float) mDuration) * mWidth;
            float endX = (mEndPosition / (float) mDuration) * mWidth;

            canvas.drawLine(startX, 0, startX, mHeight, mStartLinePaint);
            canvas.drawLine(endX, 0, endX, mHeight, mEndLinePaint);
        }

        // 绘制当前播放位置指示线
        if (mDuration > 0 && mPlaybackPosition > 0) {
            // At position 0 this line is skipped. Its paint is created on each draw.
            float playbackX = (mPlaybackPosition / (float) mDuration) * mWidth;
            Paint playbackPaint = new Paint();
            playbackPaint.setColor(Color.RED);
            playbackPaint.setStrokeWidth(3);
            canvas.drawLine(playbackX, 0, playbackX, mHeight, playbackPaint);
        }
    }
}
