package org.prisavel.cuttingboard.ui.utility;

import java.net.URI;
import java.net.URISyntaxException;

import com.dlsc.formsfx.model.validators.CustomValidator;

/**
 * Validator of a preference setting holding a web address: valid if it is a well-formed http or https URL
 * with a host.
 */
public class UrlValidator extends CustomValidator<String> {

	public UrlValidator(String errorMessage) {
		super(UrlValidator::isValidUrl, errorMessage);
	}

	private static boolean isValidUrl(String text) {
		boolean valid = false;
		if (text != null && !text.isBlank()) {
			try {
				URI uri = new URI(text.strip());
				String scheme = uri.getScheme();
				valid = scheme != null
					&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& uri.getHost() != null && !uri.getHost().isBlank();
				if (valid) {
					uri.toURL();
				}
			} catch (URISyntaxException | java.net.MalformedURLException | IllegalArgumentException e) {
				valid = false;
			}
		}
		return valid;
	}
}
