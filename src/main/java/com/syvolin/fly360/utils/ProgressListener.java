/*
 * Callbacks through which long media jobs report their title, progress and outcome.
 */
package com.syvolin.fly360.utils;

public interface ProgressListener
{
    void setProgress(int progress);

    void showProgress(String title, String message);

    void onSuccess();

    void onFailure();

    void onFinished();
}
