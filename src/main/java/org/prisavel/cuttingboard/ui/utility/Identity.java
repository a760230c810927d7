package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.List;

import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source-tagged food ids: a source prefix, a separator and the id within the source (for example "FDC:171705").
 */
public final class Identity {

	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Separator between the source prefix and the id. */
	public static final String separator_c = ":";
	/** Phrase of the FoodData Central source. */
	public static final String fdcSourceName_c = "FoodData Central";

	/**
	 * Components of a source-tagged id.
	 * @param sidEnum source, or null if the id is not source-tagged
	 * @param object id within the source (an Integer), or the untagged id
	 */
	public record SourceId(SourceIdEnum sidEnum, Object object) {
	}

	/**
	 * Sources of food nutrition.
	 */
	public enum SourceIdEnum {
		FDC("FDC", fdcSourceName_c),
		NUTRITION_PROFILE_GENERIC("NPG", "Nutrition Profile"),
		NUTRITION_PROFILE_FOOD("NPF", "Food Nutrition Profile"),
		NUTRITION_PROFILE_RECIPE("NPR", "Recipe Nutrition Profile");

		private final String prefix;
		private final String phrase;

		SourceIdEnum(final String prefix, final String phrase) {
			this.prefix = prefix;
			this.phrase = phrase;
		}

		/**
		 * @return the source's display name
		 */
		public String getPhrase() {
			return phrase;
		}

		/**
		 * @param id id within the source
		 * @return the source-tagged id
		 */
		public String craftSourceId(final Integer id) {
			return prefix + separator_c + id;
		}

		public static SourceIdEnum getDefault() {
			return FDC;
		}

		/**
		 * @param phrase display name of a source
		 * @return the source, or null if none has the name
		 */
		public static SourceIdEnum from(final String phrase) {
			SourceIdEnum source = null;
			for (SourceIdEnum e : values()) {
				if (e.phrase.equalsIgnoreCase(phrase)) {
					source = e;
					break;
				}
			}
			return source;
		}

		/**
		 * @return the display names of the sources a food query may use
		 */
		public static Collection<String> getFoodSourceDescriptors() {
			return List.of(FDC.getPhrase(), NUTRITION_PROFILE_GENERIC.getPhrase());
		}

		/**
		 * @param sourceId source-tagged id
		 * @return its source and id; the source is null if the id is not source-tagged
		 */
		public static SourceId getComponents(final String sourceId) {
			SourceId components = new SourceId(null, sourceId);
			final int at = (sourceId == null) ? -1 : sourceId.indexOf(separator_c);
			if (at > 0) {
				final String prefix = sourceId.substring(0, at);
				final Integer id = Utility.parseInteger(sourceId.substring(at + separator_c.length()).strip(), null);
				for (SourceIdEnum e : values()) {
					if (e.prefix.equals(prefix) && id != null) {
						components = new SourceId(e, id);
						break;
					}
				}
			}
			if (components.sidEnum() == null && logger_c.isWarnEnabled()) {
				logger_c.warn("Id {} is not source-tagged", sourceId);
			}
			return components;
		}
	}

	private Identity() {
	}
}
