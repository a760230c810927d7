package org.prisavel.cuttingboard.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorkbox.version.Version;

/**
 * Client of the download server, found at the DownloadUrl preference (or, when set, the TestUpdateUrl preference).
 * <p>Protocol:</p>
 * <ul>
 * <li>{@code GET <url>} answers plain UTF-8 text: its first non-blank line is the newest version (e.g. "1.4.0"), the
 * remaining lines are a message for the user. A message starting with "Regeneration Required!" means that the update
 * needs the database to be regenerated.</li>
 * <li>{@code GET <url>/cuttingboard_v<version>.zip} answers the update package, which is downloaded and unpacked into
 * the update directory of the artifact directory; the launcher applies it at the next start.</li>
 * </ul>
 */
public final class UpdateClient {
	// ************************ STATIC ************************
	@SuppressWarnings("unchecked")
	public static final Class<UpdateClient> class_c = (Class<UpdateClient>) MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String packagePrefix_c = "cuttingboard_v";
	private static final String packageExtension_c = ".zip";
	
	// ************************ MEMBERS ************************
	private Version updateVersion = null;
	private String updateMessage = "";
	
	// ************************ CONSTRUCTORS ************************
	private UpdateClient() {}
	
	// ************************ SINGLETON PATTERN ************************
	private static class SingletonSupport { private static final UpdateClient instance_c = new UpdateClient(); }
	
	public static UpdateClient getInstance() { return SingletonSupport.instance_c; }
	
	// ************************ ACCESSOR METHODS ************************
	/** The newest version the server offered at the last check, or null. */
	public Version getUpdateVersion() { return updateVersion; }
	
	/** The server's message of the last check ("" when none). */
	public String getUpdateMessage() { return updateMessage; }
	
	/** Tells the user that the update cannot be applied while the data (artifact) directory is the application directory. */
	public static void issueInvalidConfigAlert(String userMessage) {
		String msg = "An update is available, but it cannot be applied while the data directory is the application directory, "
				+ Provision.getInstance().getApplicationDirectory() + ". Choose another data directory in the Preferences, restart, and check again."
				+ (Strings.isNotBlank(userMessage) ? " " + userMessage : "");
		UiUtility.issueUserAlert(msg, title_c, "Invalid Configuration", Alert.AlertType.WARNING);
	}
	
	// ************************ METHODS ************************
	/**
	 * Asks the download server for the newest version.
	 * @param currentVersion the running version
	 * @return true when the server offers a newer version than the running one
	 */
	public Boolean isUpdateAvailable(String currentVersion) {
		Boolean available = false;
		// Reset first, so a failed check leaves no values from an earlier one.
		updateVersion = null;
		updateMessage = "";
		String url = getServerUrl();
		try {
			String text = get(url);
			// Leading blank lines are stripped, then the text is split at the first line break
			// only, so the whole message stays one piece. For example, "1.4.0\nRegeneration
			// Required! ..." gives ["1.4.0", "Regeneration Required! ..."]. An empty answer gives
			// [""] and sets nothing.
			String[] lines = text.strip().split("\\R", 2);
			if (Strings.isNotBlank(lines[0])) {
				updateVersion = new Version(lines[0].strip());
				updateMessage = lines.length > 1 ? lines[1].strip() : "";
				// A blank current version is compared as "0".
				Version current = new Version(Strings.isBlank(currentVersion) ? "0" : currentVersion.strip());
				available = updateVersion.greaterThan(current);
			}
			if (logger_c.isInfoEnabled()) logger_c.info("Update server {}: newest version = {}, current version = {}", url, updateVersion, currentVersion);
		} catch (IOException e) {
			if (logger_c.isWarnEnabled()) logger_c.warn("Unable to reach the update server at {}: {}", url, e.toString());
			ResourceManager.postStatusWarn("Unable to reach the update server at " + url + ": " + e.getMessage());
		} catch (RuntimeException e) {			// a version that is not a semantic version
			if (logger_c.isWarnEnabled()) logger_c.warn("Unable to compare versions (newest = {}, current = {}): {}", updateVersion, currentVersion, e.getMessage());
			available = false;
		}
		return available;
	}
	
	/**
	 * Downloads the package of the version found by {@link #isUpdateAvailable(String)} and unpacks it into the update
	 * directory. Runs off the JavaFX thread.
	 * @return true when downloaded and unpacked
	 */
	public Boolean applyUpdate() {
		Boolean success = false;
		// With no version from a prior check, returns false without contacting the server.
		if (updateVersion == null) return success;
		String packageName = packagePrefix_c + updateVersion + packageExtension_c;
		// Removes one trailing slash to avoid a double slash. For example, "base/" and "base" both
		// give "base/cuttingboard_v1.4.0.zip" for version 1.4.0.
		String url = stripSlash(getServerUrl()) + "/" + packageName;
		ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_INITIATED"), updateVersion));
		try {
			Path dir = Path.of(Provision.getInstance().getUpdateInProgressDirectory());
			Files.createDirectories(dir);
			Path packageFile = dir.resolve(packageName);
			HttpURLConnection connection = open(url);
			// A package left by an earlier attempt is overwritten. The connection is closed even
			// if the copy fails.
			try (InputStream is = connection.getInputStream()) { Files.copy(is, packageFile, StandardCopyOption.REPLACE_EXISTING); }
			finally { connection.disconnect(); }
			ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_DOWNLOADED"), packageName));
			unzip(packageFile, dir);
			// Deleted only after a successful unpack. If unzip throws, the package stays in the
			// update directory.
			Files.deleteIfExists(packageFile);
			ResourceManager.postStatusNote(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_UNPACKED"), packageName));
			success = true;
		} catch (IOException e) {
			if (logger_c.isErrorEnabled()) logger_c.error("Update from {} failed: {}", url, e.toString());
			ResourceManager.postStatusError(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UPDATE_FAILURE"), updateVersion, e.getMessage()));
		}
		return success;
	}
	
	// ************************ HELPERS ************************
	private static String getServerUrl() {
		Preference p = Preference.getInstance();
		String url = p.getTestUpdateUrl();
		// The test URL wins whenever it is not blank.
		if (Strings.isBlank(url)) url = p.getDownloadUrl();
		return url;
	}
	
	private static String stripSlash(String url) { return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url; }
	
	private static HttpURLConnection open(String urlText) throws IOException {
		URL url = Utility.toUrl(urlText);
		// An unparseable URL becomes an IOException, which callers report like an unreachable
		// server.
		if (url == null) throw new IOException("Invalid URL: " + urlText);
		Preference p = Preference.getInstance();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		// The preferences are in seconds and the timeouts are in milliseconds. For example, 5
		// gives 5000. Provision defaults apply when a preference is null.
		connection.setConnectTimeout(1000 * (p.getConnectionTimeout() != null ? p.getConnectionTimeout() : Provision.defConnectionTimeout_c));
		connection.setReadTimeout(1000 * (p.getSocketTimeout() != null ? p.getSocketTimeout() : Provision.defSocketTimeout_c));
		// getResponseCode sends the request. Any status but 200 closes the connection and throws.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP status " + status + " from " + urlText);
		}
		return connection;
	}
	
	private static String get(String urlText) throws IOException {
		HttpURLConnection connection = open(urlText);
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) sb.append(line).append('\n');
		} finally { connection.disconnect(); }
		return sb.toString();
	}
	
	/** Unpacks a zip file into a directory, refusing entries that would land outside it. */
	private static void unzip(Path zipFile, Path dir) throws IOException {
		// Both sides of the startsWith check are normalized absolute paths. An entry such as
		// "../x" aborts the whole unpack, and files already written stay.
		Path root = dir.toAbsolutePath().normalize();
		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) throw new IOException("Package entry outside the update directory: " + entry.getName());
				if (entry.isDirectory()) Files.createDirectories(target);
				else {
					// Parent directories are created because the archive may omit directory
					// entries.
					Files.createDirectories(target.getParent());
					Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
					// ZipInputStream restores no file permissions, so shell scripts are made
					// executable here. The result of setExecutable is ignored.
					if (target.toString().endsWith(".sh")) target.toFile().setExecutable(true);
				}
			}
		}
		if (logger_c.isDebugEnabled()) logger_c.debug("Unpacked {} into {}", zipFile, dir + File.separator);
	}
}
