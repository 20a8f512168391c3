/*
 * Exposes an explicit width and height that UILayout applies instead of wrap-content sizing.
 */
package com.telbetix.components;

public interface SizeParams {
	public int getWidth();
	public int getHeight();
}
