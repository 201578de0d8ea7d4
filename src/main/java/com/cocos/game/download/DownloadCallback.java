/*
 * Receives each download record whenever its state changes.
 */
package com.cocos.game.download;

public interface DownloadCallback {
    void onStateChange(DownloadRecord record);
}
