/*
 * Removes masked regions from an Android Bitmap with an ONNX Runtime inpainting model that takes a
 * fixed 512×512 input. The constructor loads the model file, builds a session and matches the
 * session's input and output names by substring; run then chooses between one stretched pass and
 * overlapping tiles. Both paths turn the image into planar RGB bytes and the mask into one byte
 * plane of 0 or 255, run the session, and rebuild a Bitmap from the planar output. Tiled results
 * are blended with a weight matrix that fades toward tile edges. close releases the session; after
 * that run can no longer be used.
 */
package com.welnotra.atool.AI.Erase;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class EraseModel {
    private static final String TAG = "MI-GAN";
    private static final int MODEL_INPUT_SIZE = 512;
    /**
     * Tiles advance by MODEL_INPUT_SIZE minus this value, so neighbouring tiles share a 64-pixel
     * band that is blended.
     */
    private static final int OVERLAP_PIXELS = 64;

    private final OrtEnvironment env;
    private OrtSession session;
    /**
     * Defaults used in the session input and output maps; printModelInfo replaces them with the
     * names the loaded model reports.
     */
    private String imageInputName = "image";
    private String maskInputName = "mask";
    private String outputName = "output";

    /**
     * Fails with IOException before any session work if the path does not exist; the whole file is
     * read into memory and the session is built from those bytes.
     */
    public EraseModel(Context ctx, String modelPath) throws IOException, OrtException {
        env = OrtEnvironment.getEnvironment();

        Log.d(TAG, "加载模型: " + modelPath);
        File modelFile = new File(modelPath);
        if (!modelFile.exists()) {
            throw new IOException("模型文件不存在: " + modelPath);
        }

        byte[] modelBytes = readFile(modelFile);
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);

        try {
            // NNAPI is optional: if registering it throws, the error is only logged and the
            // session is created with the remaining options.
            options.addNnapi();
        } catch (Exception e) {
            Log.d(TAG, "NNAPI不可用: " + e.getMessage());
        }

        session = env.createSession(modelBytes, options);
        // Must run before run() so the input and output names match the loaded model.
        printModelInfo();
    }

    /**
     * Besides logging, this resolves the names used for the input and output maps.
     */
    private void printModelInfo() throws OrtException {
        Map<String, NodeInfo> inputInfo = session.getInputInfo();
        for (Map.Entry<String, NodeInfo> entry : inputInfo.entrySet()) {
            String name = entry.getKey();
            NodeInfo nodeInfo = entry.getValue();
            TensorInfo tensorInfo = (TensorInfo) nodeInfo.getInfo();

            // The image test comes first, so a name that contains both "input" and "mask" is taken
            // as the image input.
            if (name.toLowerCase().contains("image") || name.toLowerCase().contains("img") || name.toLowerCase().contains("input")) {
                imageInputName = name;
            } else if (name.toLowerCase().contains("mask")) {
                maskInputName = name;
            }
        }

        Map<String, NodeInfo> outputInfo = session.getOutputInfo();
        for (Map.Entry<String, NodeInfo> entry : outputInfo.entrySet()) {
            String name = entry.getKey();
            // The first entry always matches because outputName still equals "output"; after that
            // only names containing "out" replace it, so with several outputs the last such name
            // in iteration order wins.
            if (outputName.equals("output") || name.toLowerCase().contains("out")) {
                outputName = name;
            }
        }

        Log.d(TAG, "输入: " + imageInputName + ", " + maskInputName + ", 输出: " + outputName);
    }

    public Bitmap run(Bitmap bitmap, Bitmap mask) throws OrtException {
        if (bitmap == null || mask == null) {
            throw new IllegalArgumentException("图片和掩码不能为空");
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Example: 512×300 goes through one pass, stretched to 512×512 and back; 513×100 is tiled
        // because one side exceeds 512.
        if (w <= MODEL_INPUT_SIZE && h <= MODEL_INPUT_SIZE) {
            return runSingle(bitmap, mask);
        } else {
            return runWithOverlapTiling(bitmap, mask);
        }
    }

    private Bitmap runSingle(Bitmap bitmap, Bitmap mask) throws OrtException {
        // Scaling ignores aspect ratio; the model always receives exactly 512×512.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE, true);
        Bitmap resizedMask = Bitmap.createScaledBitmap(mask, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE, true);

        ByteBuffer imageBuffer = bitmapToUint8BufferNCHW(resizedBitmap);
        ByteBuffer maskBuffer = bitmapToUint8BufferMask(resizedMask);

        long[] inputShape = new long[]{1, 3, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE};
        long[] maskShape = new long[]{1, 1, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE};

        OnnxTensor imageTensor = OnnxTensor.createTensor(env, imageBuffer, inputShape, OnnxJavaType.UINT8);
        OnnxTensor maskTensor = OnnxTensor.createTensor(env, maskBuffer, maskShape, OnnxJavaType.UINT8);

        Map<String, OnnxTensor> inputs = new HashMap<>();
        inputs.put(imageInputName, imageTensor);
        inputs.put(maskInputName, maskTensor);

        OrtSession.Result result = session.run(inputs);

        OnnxTensor outputTensor = (OnnxTensor) result.get(outputName).orElseThrow(() -> new OrtException("无法获取输出张量: " + outputName));
        ByteBuffer outputBuffer = outputTensor.getByteBuffer();
        Bitmap outputBitmap = uint8BufferToBitmap(outputBuffer, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE);
        // Scales the model output back to the caller's size, undoing the stretch from above.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(outputBitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        // Native tensors and the intermediate bitmaps are freed only after the output has been
        // copied into finalBitmap.
        imageTensor.close();
        maskTensor.close();
        outputTensor.close();
        result.close();
        resizedBitmap.recycle();
        resizedMask.recycle();
        outputBitmap.recycle();

        return finalBitmap;
    }

    private Bitmap runWithOverlapTiling(Bitmap bitmap, Bitmap mask) throws OrtException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Tile stride: 512 - 64 = 448.
        int effectiveSize = MODEL_INPUT_SIZE - OVERLAP_PIXELS;

        // Example: w = 1000 gives ceil(1000 / 448) = 3 columns starting at 0, 448 and 896, ending
        // at 512, 960 and 1000, so the last tile is 104 wide and columns 448–511 and 896–959 are
        // each covered twice.
        int xTiles = (int) Math.ceil((float) w / effectiveSize);
        int yTiles = (int) Math.ceil((float) h / effectiveSize);

        // One matrix serves every tile; partial tiles read only its top-left tileW × tileH part.
        float[][] weightMap = createWeightMatrix(MODEL_INPUT_SIZE, OVERLAP_PIXELS);

        // Weighted sums of all tile outputs, normalised by weightSum afterwards
        float[] outputData = new float[h * w * 3];
        float[] weightSum = new float[h * w];

        int totalTiles = xTiles * yTiles;
        int currentTile = 0;

        for (int yt = 0; yt < yTiles; yt++) {
            for (int xt = 0; xt < xTiles; xt++) {
                currentTile++;

                // Edge tiles are clipped to the image, so tileW and tileH may be smaller than 512.
                int xStart = xt * effectiveSize;
                int yStart = yt * effectiveSize;

                int xEnd = Math.min(xStart + MODEL_INPUT_SIZE, w);
                int yEnd = Math.min(yStart + MODEL_INPUT_SIZE, h);

                int tileW = xEnd - xStart;
                int tileH = yEnd - yStart;

                Bitmap tileBitmap = Bitmap.createBitmap(bitmap, xStart, yStart, tileW, tileH);
                Bitmap tileMask = Bitmap.createBitmap(mask, xStart, yStart, tileW, tileH);

                // The processed tile has the same size as the clipped tile, so local (x, y) maps
                // straight back to global coordinates.
                Bitmap processedTile = processTileWithPadding(tileBitmap, tileMask);

                for (int y = 0; y < tileH; y++) {
                    for (int x = 0; x < tileW; x++) {
                        int globalX = xStart + x;
                        int globalY = yStart + y;

                        // Each tile adds its RGB scaled by this weight and adds the weight itself
                        // to weightSum; dividing later yields a weighted average across
                        // overlapping tiles.
                        float weight = weightMap[y][x];

                        int pixel = processedTile.getPixel(x, y);
                        int r = (pixel >> 16) & 0xFF;
                        int g = (pixel >> 8) & 0xFF;
                        int b = pixel & 0xFF;

                        int idx = globalY * w + globalX;
                        outputData[idx * 3] += r * weight;
                        outputData[idx * 3 + 1] += g * weight;
                        outputData[idx * 3 + 2] += b * weight;
                        weightSum[idx] += weight;
                    }
                }

                tileBitmap.recycle();
                tileMask.recycle();
                processedTile.recycle();
            }
        }

        // Every output pixel is written opaque; the alpha of the input is not carried into blended
        // pixels.
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                float weight = weightSum[idx];
                // Where weights were collected, the sum divided by the total weight gives the
                // average, clamped to 0–255 because of float rounding.
                if (weight > 0) {
                    int r = clamp((int) (outputData[idx * 3] / weight), 0, 255);
                    int g = clamp((int) (outputData[idx * 3 + 1] / weight), 0, 255);
                    int b = clamp((int) (outputData[idx * 3 + 2] / weight), 0, 255);
                    resultBitmap.setPixel(x, y, (0xFF << 24) | (r << 16) | (g << 8) | b);
                } else {
                    // Pixels with no collected weight keep the original colour.
                    resultBitmap.setPixel(x, y, bitmap.getPixel(x, y));
                }
            }
        }

        return resultBitmap;
    }

    private Bitmap processTileWithPadding(Bitmap tileBitmap, Bitmap tileMask) throws OrtException {
        int tileW = tileBitmap.getWidth();
        int tileH = tileBitmap.getHeight();

        Bitmap paddedBitmap;
        Bitmap paddedMask;

        // Padding is needed only when the tile was clipped at the right or bottom image edge.
        if (tileW < MODEL_INPUT_SIZE || tileH < MODEL_INPUT_SIZE) {
            paddedBitmap = padToSize(tileBitmap, MODEL_INPUT_SIZE, true);
            paddedMask = padToSize(tileMask, MODEL_INPUT_SIZE, false);
        } else {
            paddedBitmap = tileBitmap;
            paddedMask = tileMask;
        }

        ByteBuffer imageBuffer = bitmapToUint8BufferNCHW(paddedBitmap);
        ByteBuffer maskBuffer = bitmapToUint8BufferMask(paddedMask);

        long[] inputShape = new long[]{1, 3, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE};
        long[] maskShape = new long[]{1, 1, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE};

        OnnxTensor imageTensor = OnnxTensor.createTensor(env, imageBuffer, inputShape, OnnxJavaType.UINT8);
        OnnxTensor maskTensor = OnnxTensor.createTensor(env, maskBuffer, maskShape, OnnxJavaType.UINT8);

        Map<String, OnnxTensor> inputs = new HashMap<>();
        inputs.put(imageInputName, imageTensor);
        inputs.put(maskInputName, maskTensor);

        OrtSession.Result result = session.run(inputs);

        OnnxTensor outputTensor = (OnnxTensor) result.get(outputName).orElseThrow(() -> new OrtException("无法获取输出张量"));
        ByteBuffer outputBuffer = outputTensor.getByteBuffer();
        Bitmap outputBitmap = uint8BufferToBitmap(outputBuffer, MODEL_INPUT_SIZE, MODEL_INPUT_SIZE);

        imageTensor.close();
        maskTensor.close();
        outputTensor.close();
        result.close();

        Bitmap finalBitmap;
        if (tileW < MODEL_INPUT_SIZE || tileH < MODEL_INPUT_SIZE) {
            // padToSize placed the tile at (0, 0), so the valid model output is the top-left tileW
            // × tileH region and the padded part is discarded.
            finalBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, tileW, tileH);
            if (paddedBitmap != tileBitmap) paddedBitmap.recycle();
            if (paddedMask != tileMask) paddedMask.recycle();
            outputBitmap.recycle();
        } else {
            // A full 512×512 tile returns the output bitmap itself; the caller recycles it after
            // blending.
            finalBitmap = outputBitmap;
        }

        return finalBitmap;
    }

    // Weights fall off linearly within half the overlap of each tile edge so overlapping tiles blend smoothly
    private float[][] createWeightMatrix(int size, int overlap) {
        float[][] weight = new float[size][size];
        int margin = overlap / 2;

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Distance from the pixel centre to the nearest left/right edge; the 0.5 offsets
                // make it symmetric, e.g. x = 0 and x = 511 both give 0.5.
                float dx = Math.min(x + 0.5f, size - x - 0.5f);
                float dy = Math.min(y + 0.5f, size - y - 0.5f);
                float d = Math.min(dx, dy);

                // With overlap 64, margin is 32: the edge pixel gets 0.5 / 32 = 0.015625, x = 31
                // gives 31.5 / 32 ≈ 0.98, and from x = 32 inward the weight is 1.0.
                if (d <= margin) {
                    weight[y][x] = d / margin;
                } else {
                    weight[y][x] = 1.0f;
                }
            }
        }

        return weight;
    }

    // Images are padded by stretching their last row/column; masks are padded with black
    private Bitmap padToSize(Bitmap bitmap, int targetSize, boolean isImage) {
        // The tile is drawn at the top-left corner so the caller can crop the same region from the
        // model output.
        Bitmap padded = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);

        if (isImage) {
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, 0, paint);

            if (bitmap.getWidth() < targetSize) {
                // A one-pixel-wide strip from the last column is stretched across the right
                // padding.
                Rect srcRight = new Rect(bitmap.getWidth() - 1, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dstRight = new Rect(bitmap.getWidth(), 0, targetSize, bitmap.getHeight());
                canvas.drawBitmap(bitmap, srcRight, dstRight, paint);
            }
            if (bitmap.getHeight() < targetSize) {
                Rect srcBottom = new Rect(0, bitmap.getHeight() - 1, bitmap.getWidth(), bitmap.getHeight());
                Rect dstBottom = new Rect(0, bitmap.getHeight(), bitmap.getWidth(), targetSize);
                canvas.drawBitmap(bitmap, srcBottom, dstBottom, paint);
            }
            // The bottom-right corner block is filled by stretching the single last pixel of the
            // tile.
            if (bitmap.getWidth() < targetSize && bitmap.getHeight() < targetSize) {
                Rect src = new Rect(bitmap.getWidth() - 1, bitmap.getHeight() - 1,
                        bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(bitmap.getWidth(), bitmap.getHeight(), targetSize, targetSize);
                canvas.drawBitmap(bitmap, src, dst, paint);
            }
        } else {
            Paint paint = new Paint();
            // Black pixels fall below the mask threshold in bitmapToUint8BufferMask, so the whole
            // padded area becomes mask value 0.
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, targetSize, targetSize, paint);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        return padded;
    }

    private int clamp(int x, int min, int max) {
        return Math.max(min, Math.min(max, x));
    }

    private ByteBuffer bitmapToUint8BufferNCHW(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One byte per channel per pixel, with the three colour planes stored one after another,
        // matching the [1, 3, H, W] tensor shape; alpha is dropped.
        ByteBuffer buffer = ByteBuffer.allocateDirect(3 * height * width).order(ByteOrder.nativeOrder());

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Three separate passes give planar order: all red bytes, then all green, then all blue.
        for (int pixel : pixels) {
            byte r = (byte) ((pixel >> 16) & 0xFF);
            buffer.put(r);
        }
        for (int pixel : pixels) {
            byte g = (byte) ((pixel >> 8) & 0xFF);
            buffer.put(g);
        }
        for (int pixel : pixels) {
            byte b = (byte) (pixel & 0xFF);
            buffer.put(b);
        }

        // The puts leave the position at the end; rewinding makes the whole buffer readable for
        // createTensor.
        buffer.rewind();
        return buffer;
    }

    private ByteBuffer bitmapToUint8BufferMask(Bitmap maskBitmap) {
        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(height * width).order(ByteOrder.nativeOrder());

        int[] pixels = new int[width * height];
        maskBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int blackCount = 0;
        int whiteCount = 0;
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;

            byte maskValue;
            // A pixel becomes 0 only if all three channels are below 100; any brighter channel
            // makes it 255, e.g. (120, 10, 10) maps to 255.
            if (r < 100 && g < 100 && b < 100) {
                maskValue = (byte) 0;
                blackCount++;
            } else {
                maskValue = (byte) 255;
                whiteCount++;
            }
            buffer.put(maskValue);
        }

        buffer.rewind();
        return buffer;
    }

    private Bitmap uint8BufferToBitmap(ByteBuffer buffer, int width, int height) {
        // Reads from the start whatever the position is, expecting at least 3 × width × height
        // bytes laid out as planes, the same layout bitmapToUint8BufferNCHW writes.
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] pixels = new int[width * height];
        byte[] rArray = new byte[width * height];
        byte[] gArray = new byte[width * height];
        byte[] bArray = new byte[width * height];

        // Consecutive bulk gets split the buffer into the red, green and blue planes in that
        // order.
        buffer.get(rArray);
        buffer.get(gArray);
        buffer.get(bArray);

        for (int i = 0; i < width * height; i++) {
            int r = rArray[i] & 0xFF;
            int g = gArray[i] & 0xFF;
            int b = bArray[i] & 0xFF;
            pixels[i] = (0xFF << 24) | (r << 16) | (g << 8) | b;
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private byte[] readFile(File file) throws IOException {
        // The file length is cast to int, so the buffer holds the whole file only while it fits in
        // an int.
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            int offset = 0;
            int numRead;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full or the stream ends.
            while (offset < buffer.length && (numRead = fis.read(buffer, offset, buffer.length - offset)) != -1) {
                offset += numRead;
            }
        }
        return buffer;
    }

    public void close() {
        try {
            if (session != null) {
                session.close();
                // Clearing the field makes a second close call, for example from finalize, do
                // nothing.
                session = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭模型时出错", e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs close from garbage collection when the caller never called it.
            close();
        } finally {
            super.finalize();
        }
    }
}
