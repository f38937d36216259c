/*
 * Runs an object-detection graph through TensorFlowInferenceInterface and also provides the
 * openAsset and loadLabels helpers that the other classifiers use. create loads the graph and
 * labels. recognizeImage feeds raw RGB bytes of the top-left inputSize square, runs all four
 * outputs, and builds one Recognition per reported detection, with its box scaled to pixels and
 * the list sorted by score. The output arrays are fields reused across calls, so one instance
 * serves one caller at a time.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflow;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SSD MobileNet object detector on a frozen TensorFlow Object Detection API graph.
 * recognizeImage takes an inputSize x inputSize bitmap and returns boxes in its pixels.
 */
public class TensorFlowObjectDetectionAPIModel implements Classifier {
    private static final Logger LOGGER = new Logger();
    /**
     * Stripped from asset paths, so callers may pass either a bare asset name or a URL with this
     * prefix.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";
    // The exported graph pads its outputs to this many boxes.
    private static final int MAX_RESULTS = 100;
    private static final String INPUT_NAME = "image_tensor";
    private static final String[] OUTPUT_NAMES =
            {"detection_boxes", "detection_scores", "detection_classes", "num_detections"};

    private TensorFlowInferenceInterface inferenceInterface;
    private List<String> labels;
    private int inputSize;
    private int[] pixels;
    private byte[] byteValues;
    // Boxes as top, left, bottom, right in 0..1, scores and class ids.
    private float[] outputLocations = new float[MAX_RESULTS * 4];
    private float[] outputScores = new float[MAX_RESULTS];
    private float[] outputClasses = new float[MAX_RESULTS];
    private float[] outputNumDetections = new float[1];

    // Both asset files are read before the native interface is made, so a missing one throws first.
    public static Classifier create(AssetManager assetManager, String modelFile, String labelsFile,
                                    int inputSize) throws IOException {
        TensorFlowObjectDetectionAPIModel d = new TensorFlowObjectDetectionAPIModel();
        InputStream model = openAsset(assetManager, modelFile);
        d.labels = loadLabels(assetManager, labelsFile);
        d.inputSize = inputSize;
        d.pixels = new int[inputSize * inputSize];
        d.byteValues = new byte[inputSize * inputSize * 3];
        d.inferenceInterface = new TensorFlowInferenceInterface(model);
        model.close();
        LOGGER.i("Loaded %s with %d labels", modelFile, d.labels.size());
        return d;
    }

    public static InputStream openAsset(AssetManager assetManager, String fileName) throws IOException {
        return assetManager.open(fileName.replace(ASSET_PREFIX, ""));
    }

    /**
     * Keeps one label per line in file order, blank lines included, so a label's index is its line
     * number counted from 0.
     */
    public static List<String> loadLabels(AssetManager assetManager, String labelsFile) throws IOException {
        List<String> labels = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(openAsset(assetManager, labelsFile)));
        String line;
        while ((line = br.readLine()) != null) {
            labels.add(line);
        }
        br.close();
        return labels;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int i = 0; i < pixels.length; i++) {
            // The cast keeps the low 8 bits of each shift, so 0xFF102030 gives 0x10, 0x20 and 0x30
            // and alpha is dropped; bytes over 127 turn negative in Java but are fed as the
            // unsigned values 128..255.
            byteValues[i * 3] = (byte) (pixels[i] >> 16);
            byteValues[i * 3 + 1] = (byte) (pixels[i] >> 8);
            byteValues[i * 3 + 2] = (byte) pixels[i];
        }
        inferenceInterface.feed(INPUT_NAME, byteValues, 1, inputSize, inputSize, 3);
        // All four outputs are requested in one run and then fetched into the preallocated arrays.
        inferenceInterface.run(OUTPUT_NAMES, false);
        inferenceInterface.fetch(OUTPUT_NAMES[0], outputLocations);
        inferenceInterface.fetch(OUTPUT_NAMES[1], outputScores);
        inferenceInterface.fetch(OUTPUT_NAMES[2], outputClasses);
        inferenceInterface.fetch(OUTPUT_NAMES[3], outputNumDetections);

        List<Recognition> results = new ArrayList<>();
        // num_detections arrives as a float; it is capped at MAX_RESULTS so the loop stays inside
        // the arrays.
        int count = Math.min(MAX_RESULTS, (int) outputNumDetections[0]);
        for (int i = 0; i < count; i++) {
            // The outputs are ordered top, left, bottom, right, while RectF takes left, top,
            // right, bottom, so indexes 1, 0, 3, 2 are used; with inputSize 300, a box of 0.1,
            // 0.2, 0.5, 0.6 becomes RectF(60, 30, 180, 150).
            RectF location = new RectF(outputLocations[i * 4 + 1] * inputSize, outputLocations[i * 4] * inputSize,
                    outputLocations[i * 4 + 3] * inputSize, outputLocations[i * 4 + 2] * inputSize);
            // Class ids count from 1, matching the label list's leading background entry.
            results.add(new Recognition(labels.get((int) outputClasses[i]), outputScores[i], location));
        }
        // No score threshold is applied; every counted detection is returned, best first.
        Collections.sort(results, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return results;
    }

    @Override
    public void close() {
        inferenceInterface.close();
    }
}
