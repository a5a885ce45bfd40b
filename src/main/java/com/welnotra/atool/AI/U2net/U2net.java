/*
 * Runs a U2net ONNX model to find the main subject of a picture and turns its output into a
 * transparency mask. infer scales the picture to a fixed square, normalises it into a float tensor
 * and returns one saliency value per cell. mask enlarges those values to the source size as grey,
 * and cutOut copies them into the source's alpha. One session is opened in the constructor and
 * released by close, after which infer throws.
 */
package com.welnotra.atool.AI.U2net;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Collections;

/**
 * U2net 抠图推理：图片缩放到 320x320，按 ImageNet 均值/方差归一化为 RGB [1,3,320,320]，
 * 模型第一个输出 [1,1,320,320] 为显著性图，归一化到 0~1 后缩放回原图尺寸。
 * 模型文件见 CutOutModelManager（u2net.onnx / u2netp.onnx）。
 */
public class U2net {
    private static final String TAG = "U2net";
    /**
     * Model input side: inference always sees 320x320, so detail finer than one cell of that grid
     * is lost and the mask edge is interpolated when scaled back.
     */
    private static final int SIZE = 320;
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD = {0.229f, 0.224f, 0.225f};

    private final OrtEnvironment env;
    private OrtSession session;
    private final String inputName;

    public U2net(Context ctx, String modelPath) throws IOException, OrtException {
        if (!new File(modelPath).exists()) {
            throw new IOException("模型文件不存在: " + modelPath);
        }
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        session = env.createSession(modelPath, options);
        // Only the first declared input is used; the tensor is fed under that name whatever it is.
        inputName = session.getInputNames().iterator().next();
        Log.d(TAG, "模型加载成功: " + modelPath);
    }

    /** 显著性遮罩：与原图同尺寸的不透明灰度图，白色为主体，黑色为背景。 */
    public Bitmap mask(Bitmap src) throws OrtException {
        float[] saliency = infer(src);
        int[] pixels = new int[SIZE * SIZE];
        for (int i = 0; i < pixels.length; i++) {
            // Example: a saliency of 0.5 gives round(127.5) = 128, so the pixel becomes opaque
            // grey 0xFF808080.
            int v = Math.round(saliency[i] * 255f);
            pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        Bitmap small = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        small.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        // Filtering while enlarging softens the mask's edges instead of leaving blocky steps.
        Bitmap scaled = Bitmap.createScaledBitmap(small, src.getWidth(), src.getHeight(), true);
        if (scaled != small) small.recycle();
        return scaled;
    }

    /** 抠图结果：原图颜色，透明度取自遮罩（背景透明）。 */
    public Bitmap cutOut(Bitmap src) throws OrtException {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap mask = mask(src);
        int[] color = new int[w * h];
        int[] alpha = new int[w * h];
        src.getPixels(color, 0, w, 0, 0, w, h);
        mask.getPixels(alpha, 0, w, 0, 0, w, h);
        // The mask is recycled as soon as its pixels are copied, which lowers peak memory.
        mask.recycle();
        for (int i = 0; i < color.length; i++) {
            // Reads the mask's blue byte (all three channels are equal) and scales the source
            // alpha by it: mask 128 over an opaque pixel gives 128*255/255 = 128, and over a pixel
            // of alpha 128 gives 64.
            int a = (alpha[i] & 0xFF) * (color[i] >>> 24) / 255;
            color[i] = (a << 24) | (color[i] & 0x00FFFFFF);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(color, 0, w, 0, 0, w, h);
        return out;
    }

    private float[] infer(Bitmap src) throws OrtException {
        if (session == null) throw new OrtException("模型未加载");
        Bitmap scaled = Bitmap.createScaledBitmap(src, SIZE, SIZE, true);
        int[] pixels = new int[SIZE * SIZE];
        scaled.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        // Recycled only when a new bitmap was made, because for a 320x320 source
        // createScaledBitmap may return src itself.
        if (scaled != src) scaled.recycle();

        int plane = SIZE * SIZE;
        float[] input = new float[3 * plane];
        for (int i = 0; i < plane; i++) {
            int p = pixels[i];
            // Channels are laid out as three separate planes (R, then G, then B) to match
            // [1,3,320,320]; a pure red 255 becomes (1-0.485)/0.229 ≈ 2.25 in the red plane.
            input[i] = (((p >> 16) & 0xFF) / 255f - MEAN[0]) / STD[0];
            input[plane + i] = (((p >> 8) & 0xFF) / 255f - MEAN[1]) / STD[1];
            input[2 * plane + i] = ((p & 0xFF) / 255f - MEAN[2]) / STD[2];
        }

        float[] out = new float[plane];
        try (OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), new long[]{1, 3, SIZE, SIZE});
             OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor))) {
            // Only the first output is read, and it must hold at least 320*320 floats or the get
            // throws.
            FloatBuffer fb = ((OnnxTensor) result.get(0)).getFloatBuffer();
            fb.get(out);
        }
        // 归一化到 0~1
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : out) { min = Math.min(min, v); max = Math.max(max, v); }
        float range = max - min;
        // Min-max stretch for each image: outputs spanning 0.2..0.8 map 0.5 to 0.5 and the
        // extremes to 0 and 1. A nearly flat output (range ≤ 1e-6) becomes all zeros, which gives
        // a fully transparent cut-out.
        for (int i = 0; i < plane; i++) out[i] = range > 1e-6f ? (out[i] - min) / range : 0f;
        return out;
    }

    public void close() {
        try {
            // Setting session to null makes repeated close calls harmless and makes later infer
            // calls throw instead of using a closed session.
            if (session != null) {
                session.close();
                session = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭模型时出错", e);
        }
    }
}
