/*
 * Stand-in for mslinks.ShellLinkHelper (DmitriiShamrikov/mslinks 1.0.8 and later), which the served
 * com.github.vatbub:mslinks 1.0.6.2 lacks. Only the members CuttingBoard calls; the work is handed on to the
 * served mslinks.ShellLink.
 */
package mslinks;

import java.io.IOException;

/**
 * Sets the target of a shell link (.lnk) to a local file or directory and saves the link.
 */
public class ShellLinkHelper {
	/** How the target is typed: as its path says, or forced to a directory or a file. */
	public enum Options { None, ForceTypeDirectory, ForceTypeFile }
	
	private final ShellLink link;
	
	public ShellLinkHelper(ShellLink link) {
		this.link = link;
	}
	
	/**
	 * Targets a path on a local drive.
	 * @param drive the drive root, e.g. "C:\"
	 * @param absolutePath the target path, with or without the drive
	 * @param options forced type of the target; a directory target ends in a separator
	 * @return this helper
	 * @throws ShellLinkException when the drive or the path is missing
	 */
	public ShellLinkHelper setLocalTarget(String drive, String absolutePath, Options options) throws ShellLinkException {
		if (drive == null || drive.isBlank() || absolutePath == null || absolutePath.isBlank()) throw new ShellLinkException("Drive and path of a local target are required");
		String d = drive.endsWith("\\") ? drive : drive + "\\";
		String path = absolutePath.replace('/', '\\');
		if (!path.regionMatches(true, 0, d, 0, d.length() - 1)) path = d + (path.startsWith("\\") ? path.substring(1) : path);
		if (options == Options.ForceTypeDirectory && !path.endsWith("\\")) path = path + "\\";
		else if (options == Options.ForceTypeFile) while (path.endsWith("\\") && path.length() > d.length()) path = path.substring(0, path.length() - 1);
		link.setTarget(path);
		return this;
	}
	
	/**
	 * Writes the link file.
	 * @param fileName the .lnk file
	 * @return this helper
	 */
	public ShellLinkHelper saveTo(String fileName) throws IOException, ShellLinkException {
		link.saveTo(fileName);
		return this;
	}
}
