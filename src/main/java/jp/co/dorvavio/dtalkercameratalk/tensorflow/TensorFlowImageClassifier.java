/*
 * Runs a whole-image classification graph through TensorFlowInferenceInterface. create loads the
 * graph and labels from assets and sizes reusable buffers. recognizeImage normalizes the top-left
 * inputSize square of the bitmap to floats, runs the graph, and turns the score vector into at
 * most MAX_RESULTS labels above THRESHOLD, best first. The buffers are shared by every call, so
 * one instance must not classify on two threads at once.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflow;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Image classifier (e.g. Inception) on a frozen TensorFlow graph. recognizeImage takes an
 * inputSize x inputSize bitmap and returns up to three labels for the whole image.
 */
public class TensorFlowImageClassifier implements Classifier {
    private static final Logger LOGGER = new Logger();
    private static final int MAX_RESULTS = 3;
    private static final float THRESHOLD = 0.1f;

    private TensorFlowInferenceInterface inferenceInterface;
    private List<String> labels;
    private int inputSize;
    private int imageMean;
    private float imageStd;
    private String inputName;
    private String outputName;
    private int[] pixels;
    private float[] floatValues;
    private float[] outputs;

    // Both asset files are read before the native interface is made, so a missing one throws first.
    public static Classifier create(AssetManager assetManager, String modelFile, String labelsFile,
                                    int inputSize, int imageMean, float imageStd,
                                    String inputName, String outputName) throws IOException {
        TensorFlowImageClassifier c = new TensorFlowImageClassifier();
        InputStream model = TensorFlowObjectDetectionAPIModel.openAsset(assetManager, modelFile);
        c.labels = TensorFlowObjectDetectionAPIModel.loadLabels(assetManager, labelsFile);
        c.inputSize = inputSize;
        c.imageMean = imageMean;
        c.imageStd = imageStd;
        c.inputName = inputName;
        c.outputName = outputName;
        // There is one ARGB int per input pixel and three floats (R, G, B) per pixel; for example,
        // 224 x 224 gives 50176 ints and 150528 floats.
        c.pixels = new int[inputSize * inputSize];
        c.floatValues = new float[inputSize * inputSize * 3];
        c.inferenceInterface = new TensorFlowInferenceInterface(model);
        // The model stream is closed only after the native interface has read it.
        model.close();
        // The graph may have more classes than the label list names.
        c.outputs = new float[(int) c.inferenceInterface.graphOperation(outputName).output(0).shape().size(1)];
        LOGGER.i("Loaded %s with %d classes and %d labels", modelFile, c.outputs.length, c.labels.size());
        return c;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int i = 0; i < pixels.length; i++) {
            // Each channel is shifted out of the ARGB int, alpha is dropped, and the value is
            // normalized; with imageMean 128 and imageStd 128, 255 becomes 0.992 and 0 becomes -1.
            floatValues[i * 3] = (((pixels[i] >> 16) & 0xFF) - imageMean) / imageStd;
            floatValues[i * 3 + 1] = (((pixels[i] >> 8) & 0xFF) - imageMean) / imageStd;
            floatValues[i * 3 + 2] = ((pixels[i] & 0xFF) - imageMean) / imageStd;
        }
        // Fed as a batch of one image shaped inputSize x inputSize x 3.
        inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);
        inferenceInterface.run(new String[]{outputName}, false);
        inferenceInterface.fetch(outputName, outputs);

        List<Recognition> results = new ArrayList<>();
        // The loop stops at the shorter of the score vector and the label list, so graph classes
        // with no label are ignored.
        for (int i = 0; i < outputs.length && i < labels.size(); i++) {
            // The test is strictly greater, so a score of exactly 0.1 is dropped.
            if (outputs[i] > THRESHOLD) {
                results.add(new Recognition(labels.get(i), outputs[i], null));
            }
        }
        Collections.sort(results, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        // Scores of 0.6, 0.3, 0.15 and 0.12, for example, return the first three; the result is a
        // subList view, and it is empty when nothing passes.
        return results.subList(0, Math.min(MAX_RESULTS, results.size()));
    }

    @Override
    public void close() {
        inferenceInterface.close();
    }
}
