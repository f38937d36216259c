package jp.co.dorvavio.dtalkercameratalk.tensorflowlite;

/**
 * A TensorFlow Lite model: the same contract, and the same Recognition, as the TensorFlow models'.
 */
public interface Classifier extends jp.co.dorvavio.dtalkercameratalk.tensorflow.Classifier {
}
