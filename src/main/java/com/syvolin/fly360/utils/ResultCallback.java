package com.syvolin.fly360.utils;

/**
 * This interface is used to get the returned result from the execution into the caller
 */
public interface ResultCallback<T> {
    /**
     * Receives the value produced by the execution, typed by T.
     */
    void onResult(T result);
}
