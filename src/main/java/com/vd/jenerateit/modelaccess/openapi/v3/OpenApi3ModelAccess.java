/*
 * Reads a ZIP archive of OpenAPI 3 inputs, parses each input into an OpenApi3 model, and reports
 * validation findings as error, warning or info messages. In loadElements, a ".properties" entry
 * lists URLs that are parsed at once. Specification entries are written to a fresh temporary
 * directory and parsed by file URI only after the whole archive is extracted, so every file is on
 * disk when any is parsed. The open, close and isOpen methods only track a flag, and init and
 * loadElements merge their options into one shared options object.
 */
package com.vd.jenerateit.modelaccess.openapi.v3;

import com.reprezen.jsonoverlay.Overlay;
import com.reprezen.kaizen.oasparser.OpenApi3Parser;
import com.reprezen.kaizen.oasparser.model3.OpenApi3;
import com.reprezen.kaizen.oasparser.model3.Schema;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.osgi.service.log.LogService;

/**
 * model access that loads OpenAPI 3 specifications from a ZIP archive
 */
public class OpenApi3ModelAccess extends MessageProviderModelAccess {

	/**
	 * Set by open() and cleared by close(); only isOpen reads it.
	 */
	private boolean open = false;
	/**
	 * Options from init and loadElements accumulate here, and putAll lets a later value replace an
	 * earlier one with the same key.
	 */
	private final ModelAccessOptions maOptions = new ModelAccessOptions();
	private LogService logger;
	
	///
	/// static helper methods to read bytes from ZIP input streams
	///

	public static byte[] getByteArrayContentOfZipEntry(ZipInputStream in, ZipEntry entry) {
		// Reads in 2048-byte chunks until read returns -1, which on a ZipInputStream marks the end
		// of the current entry, not of the archive. Closing bos closes only the byte array stream,
		// so the ZIP stream stays positioned for getNextEntry.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		BufferedOutputStream bos = new BufferedOutputStream(out);
		int size = 0;
		try {
			while ((size = in.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, size);
			}
			bos.flush();
			bos.close();
		} catch (IOException ex) {
			// The IOException is wrapped in the unchecked ModelAccessException.
			throw new ModelAccessException("unable to convert the zip content to a byte array (content is an OpenAPI spcification, which uses JSON format)", ex);
		}
		return out.toByteArray();
	}


	///
	/// constructors
	///
	public OpenApi3ModelAccess(LogService logger) {
		this.logger = logger;
	}

	///
	/// methods
	///

	@Override
	public void init(ModelAccessOptions options) {
		// A null options object leaves the stored options unchanged.
		if (options != null) {
			maOptions.putAll(options);
		}
	}

	@Override
	public Object open() {
		open = true;
		return this;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isProgram() {
		return false;
	}

	@Override
	public void selectElements(Collection<?> elements) {
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String getDescription() {
		return "model access to load OpenAPI specifications, from a repository or sent by a cloud connector";
	}

	@Override
	protected Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {
		// parse either the ZIP stream input or the OpenAPI URLs from properties files
		if (input == null) {
			throw new NullPointerException("The input for a model access may not be null");
		}

		// Insertion-ordered, so models appear in parse order, and equal elements are kept once.
		Collection<Object> result = new LinkedHashSet<>();
		Collection<OpenApi3> allModels = new LinkedHashSet<>();

		if (options != null) {
			if (this.maOptions != null) {
				this.maOptions.putAll(options);
			}
		}
		
		final OpenApi3Parser openApi3Parser = new OpenApi3Parser();

		try (ZipInputStream zipInputStream = new ZipInputStream(input)) {

			// when preparing to parse complete specifications, they are not parsed as individual inputs, we use a zipped OpenAPI specification as input
			ZipEntry zipEntry = null;
			// The random UUID gives each call its own directory under java.io.tmpdir, or under
			// /tmp if that property is unset.
			File tempDirectory = new File(System.getProperty("java.io.tmpdir", "/tmp") + "/openapi3-model-" + UUID.randomUUID().toString());
			tempDirectory.deleteOnExit();
			tempDirectory.mkdir();
			// Core pool size 0 and daemon threads mean the pending deletion cannot keep the JVM
			// running.
			ScheduledExecutorService deleter = new ScheduledThreadPoolExecutor(0, runnable -> {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			});
			// After five minutes the tree is walked in reverse order, which puts children before
			// their parent directories, so each directory is already empty when it is deleted. A
			// failed File.delete is ignored.
			deleter.schedule(
					() -> { 
						try {
							Files
								.walk(tempDirectory.toPath())
								.sorted(Comparator.reverseOrder())
								.map(Path::toFile)
								.forEach(File::delete);
						} catch (IOException ioException) {
							ioException.printStackTrace();
						}
					}, 
					5,
					TimeUnit.MINUTES);
			// By default a ScheduledThreadPoolExecutor still runs already scheduled delayed tasks
			// after shutdown, so the deletion still happens while no new tasks are accepted.
			deleter.shutdown();
			
			// A HashSet, so file models are parsed in no particular order, not in archive order.
			Set<URI> uris = new HashSet<>();
			
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.getName().endsWith(".properties")) {
					// keeps the ZIP stream open when the properties have been read
					InputStream inputNotClose = new BufferedInputStream(zipInputStream) {
						@Override
						public void close() throws IOException {
						}
					};
					Properties properties = new Properties();
					properties.load(inputNotClose);
					for (Object key: properties.keySet()) {
						// Only property values are used, each trimmed and taken as a URI. A
						// malformed value throws URISyntaxException, which the outer catch wraps.
						String url = properties.getProperty(key.toString()).trim();
						OpenApi3 model = openApi3Parser.parse(new URI(url));
						// A null openapi field marks a failed parse; such a model is not returned,
						// and only its remaining findings are reported.
						if (model.getOpenApi() != null) {
							result.add(model);
							allModels.add(model);
						} else {
							// parsing failed, but still there's something in the model object that got parsed successfully (e.g. to print which problems occured during the parsing process) 
							validate(model, true);
						}
					}
				} else if (zipEntry.getName().endsWith(".yml") ||
						   zipEntry.getName().endsWith(".yaml") ||
						   zipEntry.getName().endsWith(".js") ||
						   zipEntry.getName().endsWith(".json")) {
					byte[] fileContent = getByteArrayContentOfZipEntry(zipInputStream, zipEntry);
					String fileName;
					// Stripping a leading "/" keeps resolve from treating the name as an absolute
					// path.
					if (zipEntry.getName().startsWith("/")) {
						fileName = zipEntry.getName().substring(1);
					} else {
						fileName = zipEntry.getName();
					}
					// Normalizing collapses "..", so "../x.json" becomes a sibling of the
					// temporary directory and fails the check below.
					Path target = tempDirectory.toPath().resolve(fileName).normalize();
					// entries that would be written outside of the temporary directory are skipped
					if (!target.startsWith(tempDirectory.toPath().normalize())) {
						continue;
					}
					File modelFile = target.toFile();
					modelFile.getParentFile().mkdirs();
					modelFile.deleteOnExit();
					Path path = Files.write(modelFile.toPath(), fileContent);
					uris.add(path.toAbsolutePath().toUri());
				}
			}
			
			for (URI uri : uris) {
				OpenApi3 model = openApi3Parser.parse(uri);
				if (model.getOpenApi() != null) {
					result.add(model);
					allModels.add(model);
				} else {
					// parsing failed, but still there's something in the model object that got parsed successfully (e.g. to print which problems occured during the parsing process) 
					validate(model, true);
					
					// accesses the overlays of the schemas and of their properties
					model.getSchemas().entrySet().stream().forEach(schemaEntry -> {
						Schema schema = schemaEntry.getValue();
						schema.getProperties().entrySet().stream().forEach(schemaPropertiesEntry -> {
							Schema property = schemaPropertiesEntry.getValue();
							Overlay<Schema> propertyOverlay = Overlay.of(property);
							propertyOverlay.getParent();
							propertyOverlay.getReference(0);
						});
						Overlay<Schema> schemaOverlay = Overlay.of(schema);
						schemaOverlay.getReference(0);
					});				
				}
			}
			
		} catch (Exception ex) {
			// Any failure, including malformed URIs and parser exceptions, ends the whole load.
			ex.printStackTrace();
			throw new ModelAccessException("a problem occurred during processing of generator input for a generator that uses the OpenAPI 3 model access", ex);
		}

		// The filter passes only the parsed models, and each of them gets a full validation with
		// no findings suppressed.
		result.stream().filter(OpenApi3.class::isInstance).map(OpenApi3.class::cast).forEach(model -> validateAllErrors(model));
		// The set of all valid models is added as one element after validation, so it comes last
		// in the returned collection.
		result.add(allModels);
		
		return result;
	}

	private void validateAllErrors(OpenApi3 model) {
		validate(model, false);
	}

	/**
	 * The flag suppresses findings about a missing openapi or info field and empty lists, which
	 * are expected when a parse has failed.
	 */
	private void validate(OpenApi3 model, boolean ignoreMissingOpenapiAndInfoFields) {
		model.validate();
		if (!model.isValid()) {
			model.getValidationItems().stream().forEach(validationItem -> {
				// Findings are matched by substring of their text, so a change in the parser's
				// message wording would stop the suppression.
				if (ignoreMissingOpenapiAndInfoFields && ( 
						   validationItem.toString().contains("Required field 'openapi' is missing")
						|| validationItem.toString().contains("Required field 'info' is missing")
						|| validationItem.toString().contains("List may not be empty")
					)) {
					// these findings are ignored when requested
				} else {
					// Severity NONE is reported as an error, like ERROR and any unlisted severity.
					switch(validationItem.getSeverity()) {
						case NONE :
						case ERROR: 
							addError("Validation failed: " + validationItem.toString());
							break;
						case INFO:
							addInfo("Validation failed: " + validationItem.toString());
							break;
						case WARNING:
							addWarning("Validation failed: " + validationItem.toString());
							break;
						default:
							addError("Validation failed: " + validationItem.toString());
							break;
					}
				}
			});
		}

	}
}
