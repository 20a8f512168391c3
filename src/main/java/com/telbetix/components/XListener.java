/*
 * Two callbacks that XImage, XScrollingLabel and XWebLink implement to follow a source.
 */
package com.telbetix.components;

public interface XListener {
    public void onSourceUpdated();
    public void onStreamStopped();
}
