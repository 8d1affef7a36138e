/*
 * Callback contract for a request with start, success, failure and complete hooks; DefaultImpls
 * gives empty bodies for every hook except onSuccess, which BaseRequestCallback delegates to.
 */
package com.evnovik.im.core.listener;

public interface IOnRequestCallback<T> {
    void onComplete();

    void onFailure(Integer code, String message);

    void onStart();

    void onSuccess(T t);

    final class DefaultImpls {
        public static <T> void onFailure(IOnRequestCallback<T> callback, Integer code, String message) {
        }

        public static <T> void onStart(IOnRequestCallback<T> callback) {
        }

        public static <T> void onComplete(IOnRequestCallback<T> callback) {
        }
    }
}
