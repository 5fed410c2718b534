/*
 * Single-method callback that receives a request's parsed result of type T.
 */
package com.syvolin.fly360.http;

public interface ResultCallback<T> {

    void onResult(T result);

}
