/*
 * RequestTask reports no request sent (onCancel) or response text (onResult).
 */
package com.soltato.magicmrs.network;

/**
 * Result Callback 인터페이스
 *
 */
public interface ResultCallback {
    void onCancel();
    void onResult(Object response);
}
