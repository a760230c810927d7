package org.prisavel.cuttingboard.model.keywords;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventType;

import javax.xml.stream.XMLEventWriter;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.FoodData;
import org.prisavel.cuttingboard.contexts.requests.FoodUnitData;
import org.prisavel.cuttingboard.contexts.requests.KeywordData;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.contexts.requests.NutrientData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base of every keyword vertex: tags, foods, food units and nutrients.
 */
public class Keyword extends DbVertex implements KeywordIf {
	public static final Class<Keyword> class_c = (Class<Keyword>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	protected static String exportFilename = "";
	protected static Integer objectId = 0;
	protected static XMLEventWriter xmlEventWriter = null;

	private static Boolean importingFromDb = false;

	/** Keyword classes a comma-separated search text is matched against. */
	private static final List<Class<? extends Keyword>> csStringClasses_c = Arrays.asList(
			Food.class, Category.class, CookingStyle.class, Course.class, Cuisine.class, Custom.class,
			Diet.class, DishType.class, Effect.class, Occasion.class, Seasonal.class);

	/** Descriptor and number of keywords in the database. */
	public record DbKeywordMetric(String descriptor, Long count) {}

	@Override public Logger getLogger() { return logger_c; }
	@Override public String getTitle() { return title_c; }

	public Keyword() {
	}

	private static class SingletonSupport {
		private static final Keyword instance_c = new Keyword();
	}

	public static Keyword getInstance() {
		return SingletonSupport.instance_c;
	}

	/**
	 * Create (or update) the keyword of the class held by the data request.
	 * @param dr data request of a keyword
	 * @return the keyword, or null if the class is not a keyword class
	 */
	public static Keyword create(MoData dr) {
		Keyword k = null;
		Class<?> clazz = (dr instanceof KeywordData kd && kd.getKeywordClass() != null) ? kd.getKeywordClass() : dr.getMoClass();
		KeywordEnum e = KeywordEnum.get(clazz);
		if (e != null) {
			switch (e) {
				case Attribute_c:    k = Attribute.create(dr);              break;
				case Category_c:     k = Category.create(dr);               break;
				case CookingStyle_c: k = CookingStyle.create(dr);           break;
				case Course_c:       k = Course.create(dr);                 break;
				case Cuisine_c:      k = Cuisine.create(dr);                break;
				case Custom_c:       k = Custom.create(dr);                 break;
				case Diet_c:         k = Diet.create(dr);                   break;
				case DishType_c:     k = DishType.create(dr);               break;
				case Effect_c:       k = Effect.create(dr);                 break;
				case Food_c:         k = (dr instanceof FoodData fd) ? Food.create(fd) : null;             break;
				case FoodUnit_c:     k = (dr instanceof FoodUnitData fud) ? FoodUnit.create(fud) : null;   break;
				case Nutrient_c:     k = (dr instanceof NutrientData nd) ? Nutrient.create(nd) : null;     break;
				case Occasion_c:     k = Occasion.create(dr);               break;
				case Rating_c:       k = Rating.create(dr);                 break;
				case Seasonal_c:     k = Seasonal.create(dr);               break;
				case Source_c:       k = Source.create(dr);                 break;
			}
		}
		if (k == null && logger_c.isErrorEnabled())
			logger_c.error("Unable to create a keyword of class {} from a {}", clazz, dr.getClass().getSimpleName());
		return k;
	}

	/**
	 * @param descriptor name of the keyword
	 * @param clazz keyword class, or null to look among all keyword classes
	 * @return the keyword so named, or null if none
	 */
	public static Keyword get(String descriptor, Class<? extends Keyword> clazz) {
		return (clazz == null) ? DbGraphIf.getTag(RegExp.getMatchingReqExp(descriptor, Boolean.FALSE)) : DbGraphIf.get(clazz, descriptor);
	}

	/**
	 * Split comma-separated text into the keywords it names, by keyword class.
	 * Every class key is present; words that name no keyword are kept under String.class.
	 * @param csText comma-separated keyword names (a comma may be escaped by a backslash)
	 * @return keywords (and unmatched words) by class
	 */
	@SuppressWarnings("unchecked")
	public static Map<Class<? extends Object>, Set<? extends Object>> getKeywordsFromCsString(String csText) {
		Map<Class<? extends Object>, Set<? extends Object>> keywords = new LinkedHashMap<>();
		Set<String> unmatched = new LinkedHashSet<>();
		keywords.put(String.class, unmatched);
		for (Class<? extends Keyword> c : csStringClasses_c)
			keywords.put(c, new LinkedHashSet<Keyword>());
		if (Strings.isNotBlank(csText)) {
			for (String token : csText.split(RegExp.splitOnCommaUnlessEscaped_c)) {
				String word = token.replace("\\,", ",").strip();
				if (word.isEmpty())
					continue;
				boolean matched = false;
				for (Class<? extends Keyword> c : csStringClasses_c) {
					Keyword k = DbGraphIf.get(c, word);
					if (k != null) {
						((Set<Keyword>) keywords.get(c)).add(k);
						matched = true;
					}
				}
				if (!matched)
					unmatched.add(word);
			}
		}
		if (logger_c.isDebugEnabled()) logger_c.debug("csText = {}, keywords = {}", csText, keywords);
		return keywords;
	}

	/**
	 * @return the total number of keywords first, then the number of each keyword class
	 */
	public static List<DbKeywordMetric> getKeywordMetricsFromDb() {
		List<DbKeywordMetric> metrics = new ArrayList<>();
		Inflector i = Inflector.getInstance();
		long total = 0L;
		for (Class<? extends Keyword> c : KeywordEnum.getAllDerivedClasses()) {
			Long count = DbGraphIf.getCount(c);
			if (count == null) count = 0L;
			total += count;
			metrics.add(new DbKeywordMetric(i.pluralize(c.getSimpleName()), count));
		}
		metrics.add(0, new DbKeywordMetric(title_c, total));
		return metrics;
	}

	public static Boolean isImportingFromDb() {
		return importingFromDb;
	}
	public static void setImportingFromDb(Boolean importing) {
		importingFromDb = importing;
	}

	public String getSuperClass() {
		return getProperty("superClass");
	}
	public void setSuperClass(String superClass) {
		setProperty("superClass", superClass);
	}

	/**
	 * @return True if the user defined this keyword (false if it was provisioned)
	 */
	public Boolean isUserDefined() {
		Boolean userDefined = getProperty("userDefined");
		return userDefined != null && userDefined;
	}
	public void setUserDefined(Boolean userDefined) {
		setProperty("userDefined", userDefined);
	}

	/**
	 * @return 0 if deletable, 1 if critical (deletable only if user-defined), 2 if referenced by other objects
	 */
	public Integer isDeletable() {
		Integer status = 0;
		if (getIncomingUnbreakableLinkCount() > 0)
			status = 2;
		else if (getProperty("userDefined") != null && !isUserDefined())
			status = 1;
		return status;
	}

	/**
	 * Remove this keyword from the database, notifying the user.
	 * @return True if successful
	 */
	public Boolean discard() {
		// listeners read the keyword, so they hear of it before it goes; what the caller did first is kept
		commit();
		ControllerIf.fireEvent(getDestructionEvent(), new ArrayList<>(Arrays.asList(this)));
		Boolean success = discard(Boolean.TRUE);
		if (success) commit();
		return success;
	}

	/**
	 * Set the descriptor as given, bypassing any dressing a subclass applies in setDescriptor.
	 */
	protected Boolean setDescriptorUndressed(String descriptor) {
		return super.setDescriptor(descriptor);
	}

	/**
	 * Update this keyword from its data request: rename it if the descriptor changed, then save.
	 * @param dataRequest keyword data request
	 * @return True if successful
	 */
	public <D extends DataRequestIf> Boolean update(D dataRequest) {
		Boolean success = false;
		if (dataRequest instanceof MoData dr && Strings.isNotBlank(dr.getDescriptor())) {
			String descriptor = dr.getDescriptor().strip();
			success = descriptor.equals(getDescriptor()) || setDescriptor(descriptor);
			if (success)
				success = save();
		}
		return success;
	}

	/** @return the event fired when a keyword of this class is added */
	public EventType<AppEvent> getCreationEvent() {
		return AppEvent.KEYWORD_ADDED;
	}

	/** @return the event fired when a keyword of this class is changed */
	public EventType<AppEvent> getModificationEvent() {
		return AppEvent.KEYWORD_CHANGED;
	}

	/** @return the event fired when a keyword of this class is removed */
	public EventType<AppEvent> getDestructionEvent() {
		return AppEvent.KEYWORD_REMOVED;
	}

	public Set<String> getAlternates() {
		return new LinkedHashSet<>();
	}

	public String getAlternatesDisplayable() {
		return DemarcatedDescriptor.toDemarcatedString(getAlternates());
	}
}
