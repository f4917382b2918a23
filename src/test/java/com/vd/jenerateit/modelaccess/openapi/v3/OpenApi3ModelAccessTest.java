/*
 * Tests OpenApi3ModelAccess by building ZIP archives in memory, passing them to loadElements and
 * checking the returned elements and the collected messages. The helpers turn name and content
 * pairs into a ZIP, copy the result into a list, pick out the titles of the OpenApi3 models and
 * filter the messages by severity. JUnit makes a new test instance per method, so each test starts
 * with a fresh access and an empty message list.
 */
package com.vd.jenerateit.modelaccess.openapi.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.reprezen.kaizen.oasparser.model3.OpenApi3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jenerateit.modelaccess.MessageProviderModelAccess.Severity;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.junit.Test;

public class OpenApi3ModelAccessTest {

	/**
	 * Refers to the Pet schema in shared/types.yaml by a relative $ref, so the first test can
	 * check that the resolved schema carries the name property from TYPES.
	 */
	private static final String PETS = "openapi: 3.0.0\ninfo: {title: Pets, version: '1'}\npaths: {/pets: {get: {responses: {'200': {description: ok,"
			+ " content: {application/json: {schema: {$ref: 'shared/types.yaml#/components/schemas/Pet'}}}}}}}}\n";
	/**
	 * A fragment with no openapi or info field, which must not be reported as an invalid spec.
	 */
	private static final String TYPES = "components: {schemas: {Pet: {type: object, properties: {name: {type: string}}}}}\n";

	private final OpenApi3ModelAccess modelAccess = new OpenApi3ModelAccess(null);

	/**
	 * Inserts the title without escaping, so titles must not contain quotes or backslashes.
	 */
	private static String spec(String title) {
		return "{\"openapi\": \"3.0.0\", \"info\": {\"title\": \"" + title + "\", \"version\": \"1\"}, \"paths\": {}}";
	}

	/**
	 * Arguments alternate entry name and content; zero arguments give an empty archive. The stream
	 * is closed before the bytes are taken so that the archive is complete.
	 */
	private static InputStream zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private List<Object> load(InputStream input) {
		return new ArrayList<>(modelAccess.loadElements(input, new ModelAccessOptions()));
	}

	private static Set<String> titles(Collection<?> elements) {
		return elements.stream().filter(OpenApi3.class::isInstance).map(model -> ((OpenApi3) model).getInfo().getTitle()).collect(Collectors.toSet());
	}

	private List<String> messages(Severity severity) {
		return modelAccess.getMessages().stream().filter(message -> message.getKey() == severity).map(Map.Entry::getValue).collect(Collectors.toList());
	}

	///
	/// jobs
	///

	@Test
	public void loadsTheSpecsOfTheZipWithTheirReferencesAndAllModelsLast() throws Exception {
		// Snapshot of the threads running before the load, so that threads started by loading can
		// be told apart afterwards.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		List<Object> elements = load(zip("pets.yaml", PETS, "shared/types.yaml", TYPES, "store.json", spec("Store")));
		assertTrue("no thread left that holds the JVM", Thread.getAllStackTraces().keySet().stream().allMatch(thread -> thread.isDaemon() || threads.contains(thread)));

		// Three entries give three elements: the two specs and the all-models collection, because
		// the fragment is not returned as a model.
		assertEquals(3, elements.size());
		assertEquals(new HashSet<>(Arrays.asList("Pets", "Store")), titles(elements));
		Collection<?> allModels = (Collection<?>) elements.get(2);
		assertEquals(new HashSet<>(elements.subList(0, 2)), new HashSet<>(allModels));
		OpenApi3 pets = elements.stream().filter(OpenApi3.class::isInstance).map(OpenApi3.class::cast).filter(model -> "Pets".equals(model.getInfo().getTitle())).findFirst().get();
		assertTrue(pets.getPath("/pets").getGet().getResponse("200").getContentMediaType("application/json").getSchema().getProperties().containsKey("name"));
		assertTrue(modelAccess.getMessages().isEmpty());
	}

	@Test
	public void loadsTheSpecAtTheUrlOfAPropertiesEntry() throws Exception {
		// Its file: URI becomes the value of the properties entry.
		File file = File.createTempFile("remote", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), spec("Remote").getBytes(StandardCharsets.UTF_8));

		assertEquals(new HashSet<>(Arrays.asList("Remote")), titles(load(zip("specs.properties", "remote = " + file.toURI() + "\n"))));
	}

	@Test
	public void reportsTheFindingsOfAnInvalidSpecBySeverityButNotTheMissingFieldsOfAFragment() throws Exception {
		// Lacks info.version and has a pattern that is not a valid regular expression; the
		// fragment beside it lacks openapi, info and paths.
		load(zip("bad.yaml", "openapi: 3.0.0\ninfo: {title: Bad}\npaths: {}\ncomponents: {schemas: {Code: {type: string, pattern: '[a-'}}}\n",
				"shared/types.yaml", TYPES));

		assertTrue(messages(Severity.ERROR).stream().anyMatch(message -> message.contains("Required field 'version' is missing")));
		assertTrue(messages(Severity.WARNING).stream().anyMatch(message -> message.contains("Pattern is not a valid Java Regular Expression")));
		assertFalse(modelAccess.getMessages().stream().anyMatch(message -> message.getValue().matches(".*'(openapi|info)'.*|.*List may not be empty.*")));
	}

	@Test
	public void readsTheBytesOfTheCurrentZipEntryAndWrapsAFailingStream() throws Exception {
		// Skips to the second entry to show that only the bytes of the current entry are returned.
		ZipInputStream in = new ZipInputStream(zip("a.yaml", "first", "b.yaml", "second"));
		in.getNextEntry();
		ZipEntry entry = in.getNextEntry();
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), OpenApi3ModelAccess.getByteArrayContentOfZipEntry(in, entry));

		// Every read fails, and the test expects the IOException as the cause of the
		// ModelAccessException.
		ZipInputStream failing = new ZipInputStream(zip()) {
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				throw new IOException("broken");
			}
		};
		try {
			OpenApi3ModelAccess.getByteArrayContentOfZipEntry(failing, entry);
			throw new AssertionError("no ModelAccessException");
		} catch (ModelAccessException expected) {
			assertTrue(expected.getCause() instanceof IOException);
		}
	}

	///
	/// rules and error paths
	///

	@Test(expected = NullPointerException.class)
	public void refusesANullInput() {
		load(null);
	}

	@Test(expected = ModelAccessException.class)
	public void failsOnAPropertiesUrlThatCannotBeRead() throws Exception {
		load(zip("specs.properties", "missing = file:/nonexistent/missing.yaml\n"));
	}

	@Test
	public void skipsEntriesOutsideTheTemporaryFolderAndReadsThoseWithALeadingSlash() throws Exception {
		// Expects the entry whose name climbs out with ../ to be dropped and the one with a
		// leading slash to be loaded.
		assertEquals(new HashSet<>(Arrays.asList("Inside")), titles(load(zip("../outside.json", spec("Outside"), "/inside.json", spec("Inside")))));
	}
}
