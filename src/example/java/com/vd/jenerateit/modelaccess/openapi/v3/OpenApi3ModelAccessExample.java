/*
 * Runs the OpenApi3ModelAccess by hand: it initializes and opens the access, loads the ZIP archive
 * named by the first argument, prints the title, version and path keys of each OpenApi3 model,
 * then prints the size of the trailing all-models collection and each collected message with its
 * severity.
 */
package com.vd.jenerateit.modelaccess.openapi.v3;

import com.reprezen.kaizen.oasparser.model3.OpenApi3;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;

import org.jenerateit.modelaccess.ModelAccessOptions;

/**
 * does the host's part: loads the models of the ZIP archive named by the first argument and prints them and the messages
 */
public class OpenApi3ModelAccessExample {

	public static void main(String[] args) throws Exception {
		OpenApi3ModelAccess modelAccess = new OpenApi3ModelAccess(null);
		modelAccess.init(new ModelAccessOptions());
		modelAccess.open();
		Collection<?> elements;
		try (InputStream input = new FileInputStream(args[0])) {
			elements = modelAccess.loadElements(input, new ModelAccessOptions());
		}
		Object allModels = null;
		for (Object element : elements) {
			if (element instanceof OpenApi3) {
				OpenApi3 model = (OpenApi3) element;
				System.out.println(model.getInfo().getTitle() + " " + model.getInfo().getVersion() + " " + model.getPaths().keySet());
			}
			// Keeps only the last element, since the loader returns the collection of all models
			// after the models themselves.
			allModels = element;
		}
		System.out.println("all models: " + ((Collection<?>) allModels).size());
		modelAccess.getMessages().forEach(message -> System.out.println(message.getKey() + ": " + message.getValue()));
		modelAccess.close();
		// Ends the JVM even if a thread started while loading is still running.
		System.exit(0);
	}
}
