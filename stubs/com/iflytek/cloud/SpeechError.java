// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): why an evaluation gave no result.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    SpeechError(String description) {
        super(description);
    }
}
