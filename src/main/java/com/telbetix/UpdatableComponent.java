package com.telbetix;

/**
 * Classes that implement this interface are allowed to refresh properties
 * used for visualization (text, images, ...).
 * 
 */
public interface UpdatableComponent extends IdentifiableComponent{
	
	/**
	 * Called to notify the component that its properties have changed.
	 * It may need to redraw itself based on the properties provided.
	 * 
	 * @param updatedComponent the component that contains new properties
	 */
	void onPropertiesUpdated(UpdatableComponent updatedComponent);
}
