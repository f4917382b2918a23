// Stand-in for the generator host's API, which no registry serves: only what OpenApi3ModelAccess uses.
package org.jenerateit.modelaccess;

import java.util.HashMap;

/**
 * options for a model access, by name
 */
public class ModelAccessOptions extends HashMap<String, Object> {
}
