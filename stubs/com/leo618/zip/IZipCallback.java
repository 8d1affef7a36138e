// Stand-in for leo618's ZipManager library (com.leo618.zip, served by no registry here): the events
// of one zip or unzip.
package com.leo618.zip;

public interface IZipCallback {
    void onStart();

    /** 0 to 100. */
    void onProgress(int percentDone);

    void onFinish(boolean success);
}
