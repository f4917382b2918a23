// Stand-in for the generator host's API, which no registry serves: only what OpenApi3ModelAccess uses.
package org.jenerateit.modelaccess;

/**
 * unchecked exception for problems while loading a model
 */
public class ModelAccessException extends RuntimeException {

	public ModelAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
