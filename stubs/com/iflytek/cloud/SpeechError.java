// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): why an evaluation gave no result.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** No spoken take was given to the evaluator (SpeechEvaluator.setNextTake). */
    public static final int NO_TAKE = 1;
    /** The recording could not be written to "ise_audio_path". */
    public static final int AUDIO_NOT_SAVED = 2;

    private final int errorCode;

    SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
