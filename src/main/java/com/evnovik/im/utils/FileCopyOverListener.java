package com.evnovik.im.utils;

/**
 * Told when the files of a message have been copied into the app's folders and it can be sent.
 */
public interface FileCopyOverListener {
    void success();
}
