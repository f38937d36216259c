package jp.co.dorvavio.dtalkercameratalk.tensorflowlite;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorvavio.dtalkercameratalk.tensorflow.Logger;
import jp.co.dorvavio.dtalkercameratalk.tensorflow.TensorFlowObjectDetectionAPIModel;

/**
 * SSD MobileNet object detector on TensorFlow Lite. recognizeImage takes an inputSize x inputSize
 * bitmap and returns boxes in its pixels.
 */
public class TFLiteObjectDetectionAPIModel implements Classifier {
    private static final Logger LOGGER = new Logger();
    // The model's post-processing keeps this many boxes.
    private static final int NUM_DETECTIONS = 10;

    private Interpreter tfLite;
    private List<String> labels;
    private int inputSize;
    private boolean isQuantized;
    private int[] pixels;
    private ByteBuffer imgData;
    // Boxes as top, left, bottom, right in 0..1, class indexes and scores.
    private float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
    private float[][] outputClasses = new float[1][NUM_DETECTIONS];
    private float[][] outputScores = new float[1][NUM_DETECTIONS];
    private float[] numDetections = new float[1];

    /**
     * A quantized model takes RGB bytes, a float one RGB scaled to -1..1. Both asset files are
     * read before the interpreter is made, so a missing one throws IOException first.
     */
    public static Classifier create(AssetManager assetManager, String modelFile, String labelsFile,
                                    int inputSize, boolean isQuantized) throws IOException {
        TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();
        ByteBuffer model = loadModelFile(assetManager, modelFile);
        d.labels = TensorFlowObjectDetectionAPIModel.loadLabels(assetManager, labelsFile);
        d.inputSize = inputSize;
        d.isQuantized = isQuantized;
        d.pixels = new int[inputSize * inputSize];
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (isQuantized ? 1 : 4));
        d.imgData.order(ByteOrder.nativeOrder());
        d.tfLite = new Interpreter(model);
        LOGGER.i("Loaded %s with %d labels", modelFile, d.labels.size());
        return d;
    }

    // The model asset is mapped, so it must be stored uncompressed.
    static ByteBuffer loadModelFile(AssetManager assetManager, String modelFile) throws IOException {
        AssetFileDescriptor fd = assetManager.openFd(modelFile);
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        return channel.map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        imgData.rewind();
        for (int p : pixels) {
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (isQuantized) {
                imgData.put((byte) r).put((byte) g).put((byte) b);
            } else {
                imgData.putFloat((r - 128) / 128f).putFloat((g - 128) / 128f).putFloat((b - 128) / 128f);
            }
        }

        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, outputLocations);
        outputs.put(1, outputClasses);
        outputs.put(2, outputScores);
        outputs.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputs);

        List<Recognition> results = new ArrayList<>();
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        for (int i = 0; i < count; i++) {
            float[] box = outputLocations[0][i];
            RectF location = new RectF(box[1] * inputSize, box[0] * inputSize,
                    box[3] * inputSize, box[2] * inputSize);
            // The label list starts with a background entry that the model does not count.
            String title = labels.get((int) outputClasses[0][i] + 1);
            results.add(new Recognition(title, outputScores[0][i], location));
        }
        Collections.sort(results, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return results;
    }

    @Override
    public void close() {
        tfLite.close();
    }
}
