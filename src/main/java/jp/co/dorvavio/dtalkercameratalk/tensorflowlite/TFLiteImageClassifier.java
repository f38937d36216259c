/*
 * Runs a quantized whole-image classifier through the TensorFlow Lite Interpreter, reusing the
 * model mapping from TFLiteObjectDetectionAPIModel and the label loader from
 * TensorFlowObjectDetectionAPIModel. recognizeImage writes raw RGB bytes of the top-left inputSize
 * square into a direct buffer and runs the model into one byte per label. It returns at most
 * MAX_RESULTS labels whose scaled score passes THRESHOLD, best first. The buffers are shared
 * between calls, so one instance serves one caller at a time.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflowlite;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.dorvavio.dtalkercameratalk.tensorflow.Logger;
import jp.co.dorvavio.dtalkercameratalk.tensorflow.TensorFlowObjectDetectionAPIModel;

/**
 * Quantized MobileNet image classifier on TensorFlow Lite. recognizeImage takes an
 * inputSize x inputSize bitmap and returns up to three labels for the whole image.
 */
public class TFLiteImageClassifier implements Classifier {
    private static final Logger LOGGER = new Logger();
    private static final int MAX_RESULTS = 3;
    private static final float THRESHOLD = 0.1f;

    private Interpreter tfLite;
    private List<String> labels;
    private int inputSize;
    private int[] pixels;
    private ByteBuffer imgData;
    // One byte per label; 255 stands for probability 1.
    private byte[][] labelProb;

    // Both asset files are read before the interpreter is made, so a missing one throws first.
    public static Classifier create(AssetManager assetManager, String modelFile, String labelsFile,
                                    int inputSize) throws IOException {
        TFLiteImageClassifier c = new TFLiteImageClassifier();
        ByteBuffer model = TFLiteObjectDetectionAPIModel.loadModelFile(assetManager, modelFile);
        c.labels = TensorFlowObjectDetectionAPIModel.loadLabels(assetManager, labelsFile);
        c.inputSize = inputSize;
        c.pixels = new int[inputSize * inputSize];
        // Three bytes per pixel with no float conversion, matching a quantized input.
        c.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3);
        c.imgData.order(ByteOrder.nativeOrder());
        // The output row length comes from the label count, so the model must output one score per
        // label line.
        c.labelProb = new byte[1][c.labels.size()];
        c.tfLite = new Interpreter(model);
        LOGGER.i("Loaded %s with %d labels", modelFile, c.labels.size());
        return c;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        // Rewinding makes each call write from the start of the buffer.
        imgData.rewind();
        for (int p : pixels) {
            imgData.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        }
        tfLite.run(imgData, labelProb);

        List<Recognition> results = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            // Masking reads the byte as unsigned: 0xFF gives 1.0, 26 gives 0.102, which is kept,
            // and 25 gives 0.098, which is dropped.
            float confidence = (labelProb[0][i] & 0xFF) / 255f;
            if (confidence > THRESHOLD) {
                results.add(new Recognition(labels.get(i), confidence, null));
            }
        }
        Collections.sort(results, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        // Returns the top three of the sorted list as a subList view, or fewer when fewer pass.
        return results.subList(0, Math.min(MAX_RESULTS, results.size()));
    }

    @Override
    public void close() {
        tfLite.close();
    }
}
