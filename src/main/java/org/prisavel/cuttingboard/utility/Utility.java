package org.prisavel.cuttingboard.utility;

import java.awt.Desktop;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.text.ParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.Fraction;
import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the whole application: logging, files and resources, URLs, text, numbers.
 */
public final class Utility {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<Utility> class_c = (Class<Utility>) MethodHandles.lookup().lookupClass();

	/** The Constant className_c. */
	public static final String className_c = class_c.getName();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	/** The Constant logger_c. */
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Significant digits used when presenting quantities. */
	public static final Integer threeSigDigs_c = 3;
	public static final Integer twoSigDigs_c = 2;

	/** Frequently used magnitudes. */
	public static final Number one_c = 1.0f;
	public static final Number oneThousandth_c = 0.001f;
	public static final Number oneHundred_c = 100.0f;

	/** Added to a value before it is truncated so that it rounds half up. */
	public static final float roundingFactor_c = 0.5f;

	private static final StackWalker walker_c = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private static final Pattern schemePattern_c = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");
	private static final Pattern digitsPattern_c = Pattern.compile("(\\d+)");
	private static final Pattern portionPattern_c = Pattern.compile("^\\s*((?:\\d+\\s+)?\\d+\\s*/\\s*\\d+|\\d*\\.?\\d+(?:\\s*[\u00BC-\u00BE\u2150-\u215E])?|[\u00BC-\u00BE\u2150-\u215E])?\\s*(.*?)\\s*$");
	private static final String vulgarFractions_c = "\u00BC\u00BD\u00BE\u2150\u2151\u2152\u2153\u2154\u2155\u2156\u2157\u2158\u2159\u215A\u215B\u215C\u215D\u215E";
	private static final float[] vulgarFractionValues_c = {
			1f/4, 1f/2, 3f/4, 1f/7, 1f/9, 1f/10, 1f/3, 2f/3, 1f/5, 2f/5, 3f/5, 4f/5, 1f/6, 5f/6, 1f/8, 3f/8, 5f/8, 7f/8 };
	private static final int[] cookingDenominators_c = { 2, 3, 4, 8 };

	/** A descriptor (e.g. a nutrient name) with its amount. */
	public record DescribedAmount(String descriptor, Amount amount) { }

	/** A portion descriptor with its amount. */
	public record DescribedPortion(String descriptor, Amount portion) { }

	/** A portion descriptor with its unit name and quantity. */
	public record PortionComponents(String descriptor, String unitName, Float quantity) { }

	/** An amount text (e.g. "8 Fluid Ounce") split into its parts. */
	public record ParsedAmountComponents(String descriptor, Double quantity, String quantityStr, String unitName) { }

	/** A household portion text (e.g. "1/2 cup") split into its parts. */
	public record ParsedPortionComponents(Float quantity, String unitName) { }

	/** A range of quantities (e.g. "2-3"). */
	public record RationalRange(Float start, Float end) { }

	/** The members added to and removed from a set. */
	public record SetChanges(Set<String> added, Set<String> removed) { }

	/** The outcome of a URL validation with the resource to use. */
	public record UrlDisposition(Boolean valid, String resource) { }

	private Utility() { }

	// ===== LOGGING AND DEBUG

	/**
	 * Logs a throwable with its stack trace on behalf of the calling class.
	 */
	public static void logException(Throwable t) {
		logException(t, null);
	}

	/**
	 * Logs a throwable with its stack trace and a leading text on behalf of the calling class.
	 */
	public static void logException(Throwable t, String prefix) {
		Logger logger = getCallerLogger();
		if (logger.isErrorEnabled()) {
			String message = t != null ? t.getClass().getSimpleName() + ": " + t.getMessage() : "null throwable";
			logger.error(Strings.isNotBlank(prefix) ? prefix + " " + message : message, t);
		}
	}

	/**
	 * Logs an exception and posts the message to the status line.
	 */
	public static void logExceptionAndPost(Exception e, String message) {
		logException(e, message);
		ResourceManager.postStatusError(message);
	}

	/**
	 * Creates the text describing an exception that occurred under the given condition.
	 */
	public static String createExceptionMessage(Exception e, String condition) {
		StringBuilder sb = new StringBuilder();
		if (Strings.isNotBlank(condition)) sb.append(condition);
		if (e != null) {
			if (sb.length() > 0) sb.append(": ");
			sb.append(e.getClass().getSimpleName());
			if (Strings.isNotBlank(e.getMessage())) sb.append(": ").append(e.getMessage());
			Throwable cause = e.getCause();
			if (cause != null && cause != e) sb.append(" (caused by ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage()).append(")");
		}
		return sb.toString();
	}

	/**
	 * Null-safe text of an object for logs and messages: a class gives its simple name, an array its members.
	 */
	public static String out(Object o) {
		String text;
		if (o == null) text = "null";
		else if (o instanceof Class<?> c) text = c.getSimpleName();
		else if (o instanceof Object[] a) text = Arrays.deepToString(a);
		else if (o instanceof float[] a) text = Arrays.toString(a);
		else if (o instanceof int[] a) text = Arrays.toString(a);
		else if (o instanceof double[] a) text = Arrays.toString(a);
		else if (o instanceof long[] a) text = Arrays.toString(a);
		else text = String.valueOf(o);
		return text;
	}

	/**
	 * Labelled text of an object; a map is given one entry per line.
	 */
	public static String out(String label, Object o) {
		StringBuilder sb = new StringBuilder(label == null ? "" : label);
		if (o instanceof Map<?, ?> m) {
			sb.append(" size = ").append(m.size());
			m.forEach((k, v) -> sb.append(System.lineSeparator()).append("  ").append(out(k)).append(" = ").append(out(v)));
		} else {
			sb.append(" ").append(out(o));
		}
		return sb.toString();
	}

	/**
	 * The current stack trace (without this method) as text.
	 */
	public static String getStackTrace() {
		return walker_c.walk(s -> s.skip(1)
				.map(f -> "\tat " + f.getClassName() + "." + f.getMethodName() + "(" + f.getFileName() + ":" + f.getLineNumber() + ")")
				.collect(Collectors.joining(System.lineSeparator())));
	}

	/**
	 * The name of the method that called the method calling this one.
	 */
	public static String getGrandCallerMethodName() {
		return walker_c.walk(s -> s.skip(2).findFirst()
				.map(f -> f.getClassName() + "." + f.getMethodName()).orElse(""));
	}

	/**
	 * The chain of methods (nearest first) that led to the method calling this one.
	 */
	public static String getAncientCallerMethodName() {
		return walker_c.walk(s -> s.skip(2).limit(5)
				.map(f -> getLastDotted(f.getClassName()) + "." + f.getMethodName())
				.collect(Collectors.joining(" < ")));
	}

	private static Logger getCallerLogger() {
		Class<?> caller = walker_c.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(c -> c != class_c).findFirst().orElse(class_c));
		return LoggerFactory.getLogger(caller);
	}

	// ===== START-UP

	/**
	 * Applies what needs the preferences and logging to be in place: the network time-outs.
	 */
	public static void initializePostProvision() {
		Preference preference = Preference.getInstance();
		Integer connectionTimeout = preference.getConnectionTimeout();
		Integer socketTimeout = preference.getSocketTimeout();
		if (connectionTimeout != null && socketTimeout != null) {
			WebIf.setTimeouts(connectionTimeout, socketTimeout);
		}
		if (logger_c.isDebugEnabled()) logger_c.debug("Post provision: connection timeout = {}s, socket timeout = {}s", connectionTimeout, socketTimeout);
	}

	// ===== FILES AND RESOURCES

	private static InputStream openResource(String resourceName) {
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		InputStream is = class_c.getClassLoader().getResourceAsStream(name);
		if (is == null && logger_c.isErrorEnabled()) logger_c.error("Resource not found: {}", resourceName);
		return is;
	}

	private static void createParentDirectories(Path path) throws IOException {
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) Files.createDirectories(parent);
	}

	/**
	 * Copies a class loader resource to a file, only when the file does not exist yet.
	 *
	 * @return true when the file exists afterwards
	 */
	public static Boolean copyResource(String resourceName, String destinationFileName) {
		Boolean success = false;
		if (Strings.isNotBlank(resourceName) && Strings.isNotBlank(destinationFileName)) {
			Path destination = Paths.get(destinationFileName);
			if (Files.exists(destination)) {
				success = true;
			} else {
				try (InputStream is = openResource(resourceName)) {
					if (is != null) {
						createParentDirectories(destination);
						Files.copy(is, destination);
						success = true;
						if (logger_c.isDebugEnabled()) logger_c.debug("Copied resource {} to {}", resourceName, destinationFileName);
					}
				} catch (IOException e) {
					logException(e);
				}
			}
		}
		return success;
	}

	/**
	 * Copies a text resource to a file with Unix line ends, only when the file does not exist yet.
	 * The text keeps the resource's character set.
	 */
	public static Boolean copyResourceToUnix(String resourceName, String destinationFileName, Charset sourceCharset) {
		Boolean success = false;
		if (Strings.isNotBlank(resourceName) && Strings.isNotBlank(destinationFileName)) {
			Path destination = Paths.get(destinationFileName);
			if (Files.exists(destination)) {
				success = true;
			} else {
				Charset charset = sourceCharset != null ? sourceCharset : StandardCharsets.UTF_8;
				try (InputStream is = openResource(resourceName)) {
					if (is != null) {
						String text = new String(is.readAllBytes(), charset).replace("\r\n", "\n").replace('\r', '\n');
						createParentDirectories(destination);
						Files.write(destination, text.getBytes(charset));
						success = true;
					}
				} catch (IOException e) {
					logException(e);
				}
			}
		}
		return success;
	}

	/**
	 * Copies a class loader resource to a file, replacing it, and optionally makes it executable.
	 */
	public static Boolean exportResource(String resourceName, String destinationFileName, boolean setExecutable) {
		Boolean success = false;
		try (InputStream is = openResource(resourceName)) {
			if (is != null) {
				Path destination = Paths.get(destinationFileName);
				createParentDirectories(destination);
				Files.copy(is, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				if (setExecutable) destination.toFile().setExecutable(true, false);
				success = true;
			}
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * Creates a directory and its parents when absent.
	 *
	 * @return true when the directory exists afterwards
	 */
	public static Boolean createDirectory(String directoryName) {
		return createDirectories(directoryName);
	}

	/**
	 * Creates a directory and its parents when absent, with the given attributes (null means none).
	 */
	public static Boolean createDirectories(String directoryName, FileAttribute<?>... attributes) {
		Boolean success = false;
		if (Strings.isNotBlank(directoryName)) {
			try {
				Path path = Paths.get(directoryName);
				if (Files.isDirectory(path)) success = true;
				else {
					Files.createDirectories(path, attributes != null ? attributes : new FileAttribute<?>[0]);
					success = true;
				}
			} catch (IOException | UnsupportedOperationException e) {
				logException(e);
			}
		}
		return success;
	}

	/**
	 * Creates an empty file when absent.
	 */
	public static Boolean createFile(String fileName) {
		Boolean success = false;
		try {
			Path path = Paths.get(fileName);
			if (!Files.exists(path)) {
				createParentDirectories(path);
				Files.createFile(path);
			}
			success = true;
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * Deletes a file if it exists.
	 *
	 * @return true when the file is gone
	 */
	public static Boolean deleteFile(String fileName) {
		Boolean success = false;
		try {
			Files.deleteIfExists(Paths.get(fileName));
			success = true;
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * Deletes a file or directory, read-only or not, if it exists.
	 */
	public static Boolean deleteFileForcefully(String fileName) {
		Boolean success = false;
		try {
			File file = new File(fileName);
			if (file.exists()) FileUtils.forceDelete(file);
			success = true;
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * Deletes a directory with its content if it exists.
	 */
	public static Boolean deleteDirectory(String directoryName) {
		Boolean success = false;
		try {
			File directory = new File(directoryName);
			if (directory.exists()) FileUtils.deleteDirectory(directory);
			success = true;
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * Moves a directory; the destination must not exist.
	 */
	public static Boolean moveDirectory(File source, File destination) {
		Boolean success = false;
		try {
			FileUtils.moveDirectory(source, destination);
			success = true;
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * @return the file when it exists, else null
	 */
	public static File fileExists(String fileName) {
		File file = Strings.isNotBlank(fileName) ? new File(fileName) : null;
		return file != null && file.exists() ? file : null;
	}

	/**
	 * A file name, based on the given one, that no file has yet (a counter is appended).
	 */
	public static String uniquelyQualifyFileName(String fileName) {
		String base = fileName;
		while (base.length() > 1 && (base.endsWith("/") || base.endsWith(File.separator))) base = base.substring(0, base.length() - 1);
		String candidate = base;
		for (int i = 1; new File(candidate).exists(); i++) {
			candidate = base + "_" + i;
		}
		return candidate;
	}

	/**
	 * The names of the files in the working directory whose names contain the given text.
	 */
	public static String[] getFiles(String namePart) {
		File directory = new File(System.getProperty("user.dir"));
		String[] names = directory.list((d, name) -> name.contains(namePart));
		if (names != null) Arrays.sort(names);
		return names;
	}

	/**
	 * Copies (or appends) the content of one file to another.
	 */
	public static Boolean copyContent(String sourceFileName, String destinationFileName, boolean append) {
		Boolean success = false;
		Path source = Paths.get(sourceFileName);
		if (Files.exists(source)) {
			try {
				Path destination = Paths.get(destinationFileName);
				createParentDirectories(destination);
				try (OutputStream os = Files.newOutputStream(destination, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
					Files.copy(source, os);
				}
				success = true;
			} catch (IOException e) {
				logException(e);
			}
		}
		return success;
	}

	/**
	 * Writes text (UTF-8) to a file only when the file does not exist yet.
	 */
	public static Boolean writeFileOnce(String fileName, String text) {
		Boolean success = false;
		try {
			Path path = Paths.get(fileName);
			if (!Files.exists(path)) {
				createParentDirectories(path);
				Files.writeString(path, text == null ? "" : text, StandardCharsets.UTF_8);
			}
			success = true;
		} catch (IOException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * @return the name of the file without its directory
	 */
	public static String getFileName(File file) {
		return file != null ? file.getName() : null;
	}

	public static Boolean isAbsolute(String fileName) {
		return Strings.isNotBlank(fileName) && Paths.get(fileName).isAbsolute();
	}

	/**
	 * Doubles the backslashes of a (Windows) path for use in a regular expression or its replacement.
	 */
	public static String escapePath(String path) {
		return path == null ? null : path.replace("\\", "\\\\").replace("$", "\\$");
	}

	/**
	 * @return where the program code was loaded from
	 */
	public static String getExecutableLocation() {
		String location = null;
		try {
			location = Paths.get(class_c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		} catch (URISyntaxException | SecurityException | NullPointerException | IllegalArgumentException e) {
			logException(e);
		}
		return location;
	}

	// ===== URLS

	/**
	 * @return the URL of an absolute URL text, or null when the text is not one
	 */
	public static URL toUrl(String text) {
		URL url = null;
		if (Strings.isNotBlank(text)) {
			try {
				url = new URI(text.strip()).toURL();
			} catch (URISyntaxException | IllegalArgumentException | IOException e) {
				if (logger_c.isDebugEnabled()) logger_c.debug("Not a URL: {} ({})", text, e.getMessage());
			}
		}
		return url;
	}

	/**
	 * Like toUrl, but also accepts text with characters a URI must escape (e.g. spaces).
	 */
	public static URL toUrlEx(String text) {
		URL url = toUrl(text);
		if (url == null && Strings.isNotBlank(text)) {
			String s = text.strip();
			StringBuilder sb = new StringBuilder();
			for (char c : s.toCharArray()) {
				if (c == ' ') sb.append("%20");
				else if (c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}') sb.append(String.format("%%%02X", (int) c));
				else sb.append(c);
			}
			url = toUrl(sb.toString());
		}
		return url;
	}

	/**
	 * Checks a URL typed by the user. A local file path becomes a file URL; text without a scheme gets the default one.
	 */
	public static UrlDisposition validateUrl(String text, String defaultSchemePrefix) {
		Boolean valid = false;
		String resource = text == null ? null : text.strip();
		if (Strings.isNotBlank(resource)) {
			File file = new File(resource);
			if (!schemePattern_c.matcher(resource).matches() || (SystemUtils.IS_OS_WINDOWS && resource.matches("^[a-zA-Z]:[\\\\/].*"))) {
				if (file.isAbsolute() && file.exists()) resource = file.toURI().toString();
				else if (Strings.isNotBlank(defaultSchemePrefix)) resource = defaultSchemePrefix + resource;
			}
			valid = isValidUrl(resource);
			if (!valid) {
				URL url = toUrlEx(resource);
				if (url != null && isValidUrl(url.toString())) {
					resource = url.toString();
					valid = true;
				}
			}
		}
		return new UrlDisposition(valid, resource);
	}

	/**
	 * @return whether the text is an absolute URL with a host (or a file, mailto or jar URL)
	 */
	public static Boolean isValidUrl(String text) {
		Boolean valid = false;
		URL url = toUrl(text);
		if (url != null) {
			String protocol = url.getProtocol().toLowerCase();
			switch (protocol) {
				case "file", "mailto", "jar" -> valid = true;
				default -> valid = Strings.isNotBlank(url.getHost()) && (url.getHost().contains(".") || "localhost".equalsIgnoreCase(url.getHost()));
			}
		}
		return valid;
	}

	/**
	 * Opens a URL in the desktop browser (or mail program), off the calling thread.
	 */
	public static void openURL(String urlText) {
		UrlDisposition disp = validateUrl(urlText, "https://");
		if (disp.valid()) {
			String resource = disp.resource();
			Thread t = new Thread(() -> {
				try {
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(new URI(resource));
					} else if (SystemUtils.IS_OS_MAC) {
						new ProcessBuilder("open", resource).start();
					} else if (SystemUtils.IS_OS_WINDOWS) {
						new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", resource).start();
					} else {
						new ProcessBuilder("xdg-open", resource).start();
					}
				} catch (IOException | URISyntaxException | UnsupportedOperationException e) {
					logException(e);
				}
			}, "openURL");
			t.setDaemon(true);
			t.start();
		} else if (logger_c.isWarnEnabled()) {
			logger_c.warn("Not opening invalid URL: {}", urlText);
		}
	}

	/**
	 * The first balanced JSON object at the start of the text (leading text before the first '{' is skipped).
	 *
	 * @return the object text, or null when the braces do not balance
	 */
	public static String extractStructuredBody(String text) {
		String body = null;
		if (text != null) {
			int start = text.indexOf('{');
			if (start >= 0) {
				int depth = 0;
				boolean inString = false;
				boolean escaped = false;
				for (int i = start; i < text.length() && body == null; i++) {
					char c = text.charAt(i);
					if (inString) {
						if (escaped) escaped = false;
						else if (c == '\\') escaped = true;
						else if (c == '"') inString = false;
					} else if (c == '"') {
						inString = true;
					} else if (c == '{' || c == '[') {
						depth++;
					} else if (c == '}' || c == ']') {
						depth--;
						if (depth == 0) body = text.substring(start, i + 1);
					}
				}
			}
		}
		return body;
	}

	// ===== TEXT AND COLLECTIONS

	/**
	 * Removes trailing line ends and surrounding white space.
	 */
	public static String chomp(String text) {
		if (text == null) return null;
		String s = text;
		while (s.endsWith("\n") || s.endsWith("\r")) s = s.substring(0, s.length() - 1);
		return s.strip();
	}

	/**
	 * "[a, b]" gives "a, b".
	 */
	public static String stripCollectionDelimiters(String text) {
		if (text == null) return null;
		String s = text.strip();
		if (s.length() >= 2 && ((s.startsWith("[") && s.endsWith("]")) || (s.startsWith("{") && s.endsWith("}")))) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * The members of a collection without the brackets: "a, b".
	 */
	public static String stripCollectionDelimiters(Collection<?> members) {
		return members == null ? null : stripCollectionDelimiters(members.toString());
	}

	/**
	 * "Calcium, Ca" gives "Calcium".
	 */
	public static String stripToComma(String text) {
		if (text == null) return null;
		int index = text.indexOf(',');
		return (index >= 0 ? text.substring(0, index) : text).strip();
	}

	/**
	 * "a.b.C" gives "a.b".
	 */
	public static String stripLastDotted(String text) {
		if (text == null) return null;
		int index = text.lastIndexOf('.');
		return index >= 0 ? text.substring(0, index) : text;
	}

	/**
	 * "a.b.C" gives "C".
	 */
	public static String getLastDotted(String text) {
		if (text == null) return null;
		int index = text.lastIndexOf('.');
		return index >= 0 ? text.substring(index + 1) : text;
	}

	/**
	 * The last white-space separated word of a text.
	 */
	public static String getLastWord(String text) {
		if (text == null) return null;
		String[] words = text.strip().split("\\s+");
		return words[words.length - 1];
	}

	/**
	 * Removes white space and collection brackets: "[1, 2]" gives "1,2".
	 */
	public static String squash(String text) {
		return text == null ? null : stripCollectionDelimiters(text).replaceAll("\\s+", "");
	}

	/**
	 * Appends the non-blank parts to a text, separated by ", ".
	 */
	public static String extend(String text, Object... parts) {
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		if (parts != null) {
			for (Object part : parts) {
				String p = part == null ? null : part.toString();
				if (Strings.isNotBlank(p)) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(p.strip());
				}
			}
		}
		return sb.toString();
	}

	public static String getPackage(Class<?> c) {
		return c.getPackageName();
	}

	/**
	 * The members joined by ", " (empty for null).
	 */
	public static String toTextLine(Collection<?> members) {
		return members == null ? "" : members.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}

	/**
	 * The stripped, non-blank tokens of a text split on the delimiter expression, in order.
	 */
	public static LinkedHashSet<String> toSet(String text, String delimiter) {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		if (text != null) {
			Arrays.stream(text.split(delimiter)).map(String::strip).filter(Strings::isNotBlank).forEach(set::add);
		}
		return set;
	}

	/**
	 * Both collections merged, without duplicates, sorted ignoring case.
	 */
	public static List<String> toSortedMerge(List<String> list, Set<String> set) {
		TreeSet<String> merged = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (list != null) merged.addAll(list);
		if (set != null) merged.addAll(set);
		return new java.util.ArrayList<>(merged);
	}

	/**
	 * The members the new set adds to, and removes from, the old one.
	 */
	public static SetChanges getImproperSets(LinkedHashSet<String> oldSet, LinkedHashSet<String> newSet) {
		LinkedHashSet<String> added = new LinkedHashSet<>(newSet != null ? newSet : Set.of());
		LinkedHashSet<String> removed = new LinkedHashSet<>(oldSet != null ? oldSet : Set.of());
		if (oldSet != null) added.removeAll(oldSet);
		if (newSet != null) removed.removeAll(newSet);
		return new SetChanges(added, removed);
	}

	/**
	 * Whether the text (or its part before a comma) is in the set, ignoring case.
	 */
	public static Boolean isMember(String text, Set<String> set) {
		Boolean member = false;
		if (text != null && set != null) {
			String head = stripToComma(text);
			member = set.contains(text) || set.contains(text.toUpperCase()) || set.contains(head.toUpperCase())
					|| set.stream().anyMatch(m -> text.equalsIgnoreCase(m) || head.equalsIgnoreCase(m));
		}
		return member;
	}

	public static Integer size(Collection<?> c) {
		return c == null ? 0 : c.size();
	}

	public static Integer size(Map<?, ?> m) {
		return m == null ? 0 : m.size();
	}

	// ===== NUMBERS AND PARSING

	/**
	 * A decimal or fractional number text ("1.5", "1 1/2", "3/4", "½") as a Float, or null.
	 */
	public static Float toFloat(String text) {
		Float value = null;
		if (Strings.isNotBlank(text)) {
			try {
				value = Float.valueOf(text.strip());
			} catch (NumberFormatException e) {
				value = parseFraction(text);
			}
		}
		return value;
	}

	/**
	 * @return the integer, or null when the text is not one
	 */
	public static Integer parseInteger(String text) {
		return parseInteger(text, null);
	}

	/**
	 * @return the integer, or the default when the text is not one
	 */
	public static Integer parseInteger(String text, Integer defaultValue) {
		Integer value = defaultValue;
		if (Strings.isNotBlank(text)) {
			try {
				value = Integer.valueOf(text.strip());
			} catch (NumberFormatException e) {
				if (logger_c.isTraceEnabled()) logger_c.trace("Not an integer: {}", text);
			}
		}
		return value;
	}

	/**
	 * The first run of digits in a text ("12 hours" gives "12"), or an empty string.
	 */
	public static String parseDigits(String text) {
		String digits = "";
		if (text != null) {
			Matcher m = digitsPattern_c.matcher(text);
			if (m.find()) digits = m.group(1);
		}
		return digits;
	}

	/**
	 * A fractional number text ("1 1/2", "3/4", "2", "1.5", "1½", "½") as a Float, or null.
	 */
	public static Float parseFraction(String text) {
		Float value = null;
		if (Strings.isNotBlank(text)) {
			String s = text.strip();
			float vulgar = 0f;
			char last = s.charAt(s.length() - 1);
			int vIndex = vulgarFractions_c.indexOf(last);
			if (vIndex >= 0) {
				vulgar = vulgarFractionValues_c[vIndex];
				s = s.substring(0, s.length() - 1).strip();
			}
			try {
				if (s.isEmpty()) value = vulgar;
				else if (s.contains("/")) value = Fraction.getFraction(s.replaceAll("\\s*/\\s*", "/").replaceAll("\\s+", " ")).floatValue() + vulgar;
				else value = Float.valueOf(s) + vulgar;
			} catch (NumberFormatException | ArithmeticException e) {
				if (logger_c.isTraceEnabled()) logger_c.trace("Not a fraction: {}", text);
			}
		}
		return value;
	}

	public static Boolean isPositiveInteger(String text) {
		Integer i = parseInteger(text);
		return i != null && i > 0;
	}

	/**
	 * Splits a household portion ("1/2 cup", "2 slices", "cup") into its quantity (1 when absent) and unit name.
	 */
	public static ParsedPortionComponents parsePortionDescriptor(String text) {
		Float quantity = null;
		String unitName = null;
		if (text != null) {
			Matcher m = portionPattern_c.matcher(text);
			if (m.matches()) {
				quantity = m.group(1) != null ? parseFraction(m.group(1)) : null;
				unitName = m.group(2);
				if (quantity == null && Strings.isNotBlank(unitName)) quantity = 1f;
				if (Strings.isBlank(unitName)) unitName = null;
			}
		}
		return new ParsedPortionComponents(quantity, unitName);
	}

	/**
	 * A value with the given significant digits, trailing zeros stripped; the whole part is never rounded.
	 */
	public static String asString(Float value, Integer significantDigits) {
		return asString(value, significantDigits, true);
	}

	/**
	 * A value with the given significant digits; the whole part is never rounded.
	 *
	 * @param stripTrailingZeros whether to strip the trailing zeros of the decimals
	 */
	public static String asString(Float value, Integer significantDigits, boolean stripTrailingZeros) {
		if (value == null) return "";
		if (value.isNaN() || value.isInfinite()) return value.toString();
		BigDecimal bd = new BigDecimal(value.toString());
		int digits = significantDigits != null && significantDigits > 0 ? significantDigits : threeSigDigs_c;
		int wholeDigits = bd.abs().compareTo(BigDecimal.ONE) >= 0 ? bd.abs().setScale(0, RoundingMode.DOWN).precision() : 0;
		if (wholeDigits >= digits) bd = bd.setScale(0, RoundingMode.HALF_UP);
		else bd = bd.round(new MathContext(digits, RoundingMode.HALF_UP));
		if (stripTrailingZeros) bd = bd.stripTrailingZeros();
		if (bd.scale() < 0) bd = bd.setScale(0);
		return bd.signum() == 0 ? "0" : bd.toPlainString();
	}

	/**
	 * A value as a fraction.
	 *
	 * @param mixed true: rounded to the nearest cooking fraction (halves, thirds, quarters, eighths) as a mixed number ("1 1/2");
	 *              false: the closest simple fraction ("3/2")
	 */
	public static String getFractionAsString(double value, boolean mixed) {
		String text;
		if (mixed) {
			double magnitude = Math.abs(value);
			long whole = (long) Math.floor(magnitude);
			double rest = magnitude - whole;
			int bestNumerator = 0;
			int bestDenominator = 1;
			double bestError = rest;
			for (int d : cookingDenominators_c) {
				int n = (int) Math.round(rest * d);
				double error = Math.abs(rest - (double) n / d);
				if (error < bestError - 1e-9) { bestError = error; bestNumerator = n; bestDenominator = d; }
			}
			if (bestNumerator == bestDenominator) { whole++; bestNumerator = 0; }
			StringBuilder sb = new StringBuilder(value < 0 ? "-" : "");
			if (whole > 0 || bestNumerator == 0) sb.append(whole);
			if (bestNumerator > 0) {
				if (whole > 0) sb.append(" ");
				Fraction f = Fraction.getFraction(bestNumerator, bestDenominator).reduce();
				sb.append(f.getNumerator()).append("/").append(f.getDenominator());
			}
			text = sb.toString();
		} else {
			Fraction f = Fraction.getFraction(value).reduce();
			text = f.getDenominator() == 1 ? String.valueOf(f.getNumerator()) : f.toString();
		}
		return text;
	}

	/**
	 * An amount as "quantity unit" with the given significant digits.
	 *
	 * @param scale whether to scale the amount first (e.g. 0.5 g to 500 mg)
	 */
	public static String getAmountAsString(Amount amount, Integer significantDigits, Boolean scale) {
		if (amount == null) return "";
		Amount a = Boolean.TRUE.equals(scale) ? amount.scale() : amount;
		return getAmountAsString(a.getValue().floatValue(), a.getUnitName(), significantDigits);
	}

	/**
	 * A quantity and unit as "quantity unit", the unit name in its displayable (plural when needed) form.
	 */
	public static String getAmountAsString(Float quantity, String unitName, Integer significantDigits) {
		String quantityText = asString(quantity, significantDigits);
		String unitText = quantity != null ? Amount.getDisplayableUnitName(quantity, unitName) : unitName;
		return Strings.isNotBlank(unitText) ? quantityText + " " + unitText : quantityText;
	}

	// ===== MISCELLANEOUS

	/**
	 * Prints a document after the user confirms the print dialog.
	 *
	 * @return true when printed
	 */
	public static Boolean print(PDDocument document) {
		Boolean success = false;
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPageable(new PDFPageable(document));
			if (job.printDialog()) {
				job.print();
				success = true;
			}
		} catch (PrinterException | java.awt.HeadlessException e) {
			logException(e);
		}
		return success;
	}

	/**
	 * The frequency of an RFC 2445 recurrence rule (without its "RRULE:" prefix), or null.
	 */
	public static Frequency getRecurrenceFrequency(String rule) {
		Frequency frequency = null;
		if (Strings.isNotBlank(rule)) {
			try {
				String r = rule.strip();
				frequency = new RRule(r.toUpperCase().startsWith("RRULE:") ? r : "RRULE:" + r).getFreq();
			} catch (ParseException | IllegalArgumentException e) {
				logException(e);
			}
		}
		return frequency;
	}

	/**
	 * The time unit of an RFC 2445 recurrence rule's frequency, or null.
	 */
	public static ChronoUnit getRecurrenceChronoUnit(String rule) {
		ChronoUnit unit = null;
		Frequency frequency = getRecurrenceFrequency(rule);
		if (frequency != null) {
			unit = switch (frequency) {
				case YEARLY -> ChronoUnit.YEARS;
				case MONTHLY -> ChronoUnit.MONTHS;
				case WEEKLY -> ChronoUnit.WEEKS;
				case DAILY -> ChronoUnit.DAYS;
				case HOURLY -> ChronoUnit.HOURS;
				case MINUTELY -> ChronoUnit.MINUTES;
				case SECONDLY -> ChronoUnit.SECONDS;
			};
		}
		return unit;
	}
}
