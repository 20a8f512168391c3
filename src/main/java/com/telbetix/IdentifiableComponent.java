/*
 * Declares one method through which a component reports its identifier.
 */
package com.telbetix;

/**
 * Provides a unique identifier to components
 */
public interface IdentifiableComponent {
	public String getComponentId();
}
