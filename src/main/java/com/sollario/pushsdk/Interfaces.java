/*
 * Callback interfaces: one reports an async step's result string or cancellation, one reports
 * success.
 */
package com.sollario.pushsdk;

public class Interfaces {
    public interface FinishedListener {
        public void finished(String successString);
        public void cancelled();
    }
    public interface SuccessListener {
        public void success();
    }
}
