package com.syvolin.fly360.utils;

/**
 * CompletionListener notifies the caller that the function has finished
 */
public interface CompletionListener {
    /**
     * Called when the work has finished; it carries no result or error.
     */
    void onFinished();
}
