package com.telbetix;

/**
 * Listener for activation and deactivation actions.
 */
public interface OnActiveListener {
    /**
     * Called on activation.
     */
    public void onActivated();

    /**
     * Called on deactivation.
     */
    public void onDeactivated();
}
