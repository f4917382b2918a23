// Stand-in for the generator host's API, which no registry serves: only what OpenApi3ModelAccess uses.
package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * base of a model access that keeps the messages it reports, in order, with their severity
 */
public abstract class MessageProviderModelAccess {

	public enum Severity { ERROR, WARNING, INFO }

	private final List<Map.Entry<Severity, String>> messages = new ArrayList<>();

	public abstract void init(ModelAccessOptions options);

	public abstract Object open();

	public abstract boolean isOpen();

	public abstract void close();

	public abstract boolean isProgram();

	public abstract void selectElements(Collection<?> elements);

	public abstract String getName();

	public abstract String getDescription();

	protected abstract Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;

	protected void addError(String message) {
		messages.add(new SimpleImmutableEntry<>(Severity.ERROR, message));
	}

	protected void addWarning(String message) {
		messages.add(new SimpleImmutableEntry<>(Severity.WARNING, message));
	}

	protected void addInfo(String message) {
		messages.add(new SimpleImmutableEntry<>(Severity.INFO, message));
	}

	public List<Map.Entry<Severity, String>> getMessages() {
		return messages;
	}
}
