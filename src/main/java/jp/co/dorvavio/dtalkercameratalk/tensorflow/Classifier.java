package jp.co.dorvavio.dtalkercameratalk.tensorflow;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * A model that recognizes the contents of a bitmap, either as located objects or as labels for
 * the whole image.
 */
public interface Classifier {

    /**
     * One result. The location is a box in the pixels of the recognized bitmap, or null when the
     * model labels the whole image.
     */
    class Recognition {
        private final String title;
        private final float confidence;
        private RectF location;

        public Recognition(String title, float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }
    }

    // Results, most confident first.
    List<Recognition> recognizeImage(Bitmap bitmap);

    void close();
}
