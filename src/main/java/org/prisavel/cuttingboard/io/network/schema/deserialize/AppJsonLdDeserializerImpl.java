package org.prisavel.cuttingboard.io.network.schema.deserialize;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weedow.schemaorg.commons.model.JsonLdDataType;
import com.weedow.schemaorg.commons.model.JsonLdNode;
import com.weedow.schemaorg.commons.model.JsonLdNodeImpl;
import com.weedow.schemaorg.serializer.JsonLdException;
import com.weedow.schemaorg.serializer.converter.impl.AbstractConverter;
import com.weedow.schemaorg.serializer.deserialization.JsonLdDeserializer;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.network.schema.datatype.DurationAmount;
import org.prisavel.cuttingboard.io.network.schema.datatype.EnergyAmount;
import org.prisavel.cuttingboard.io.network.schema.datatype.EnergyAmountConverter;
import org.prisavel.cuttingboard.io.network.schema.datatype.MassAmount;
import org.prisavel.cuttingboard.io.network.schema.datatype.MassAmountConverter;
import org.schema.model.AggregateRating;
import org.schema.model.DefinedTerm;
import org.schema.model.HowToSection;
import org.schema.model.HowToStep;
import org.schema.model.HowToTip;
import org.schema.model.MediaObject;
import org.schema.model.NutritionInformation;
import org.schema.model.Organization;
import org.schema.model.Person;
import org.schema.model.RestrictedDietEnum;
import org.schema.model.datatype.Date;
import org.schema.model.datatype.DateTime;
import org.schema.model.datatype.Text;
import org.schema.model.datatype.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's JSON-LD deserializer: reads a schema.org document (a recipe) into the schema.org model, with the
 * application data types for energy (EnergyAmount), mass (MassAmount) and duration (DurationAmount) values.
 *
 * <p>Every property is read as a list of values; a single value and an array are both accepted.
 * Properties the application does not use are skipped.
 */
public class AppJsonLdDeserializerImpl implements JsonLdDeserializer {

	/** The Constant class_c. */
	@SuppressWarnings("unchecked")
	public static final Class<AppJsonLdDeserializerImpl> class_c = (Class<AppJsonLdDeserializerImpl>) MethodHandles.lookup().lookupClass();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** How the value of a schema.org property is read. */
	private enum KindEnum {
		TEXT, KEYWORD, URL, URL_OR_TEXT, DATE, DURATION, ENERGY, MASS, INTEGER, NUMBER_OR_TEXT, DIET, YIELD, NODE
	}

	/** The kinds of the properties read, by property name. */
	private static final Map<String, KindEnum> kinds_c = new HashMap<>();

	/** The node class of an object value without a known @type, by property name. */
	private static final Map<String, Class<? extends JsonLdNodeImpl>> defaultClasses_c = new HashMap<>();

	static {
		for (String p : new String[] { "name", "text", "description", "recipeCategory", "recipeCuisine", "cookingMethod", "recipeIngredient", "servingSize" }) {
			kinds_c.put(p, KindEnum.TEXT);
		}
		kinds_c.put("keywords", KindEnum.KEYWORD);
		kinds_c.put("url", KindEnum.URL);
		kinds_c.put("schemaVersion", KindEnum.URL_OR_TEXT);
		for (String p : new String[] { "dateCreated", "dateModified", "datePublished", "uploadDate" }) {
			kinds_c.put(p, KindEnum.DATE);
		}
		for (String p : new String[] { "prepTime", "performTime", "cookTime", "totalTime" }) {
			kinds_c.put(p, KindEnum.DURATION);
		}
		kinds_c.put("calories", KindEnum.ENERGY);
		for (String p : new String[] { "carbohydrateContent", "cholesterolContent", "fatContent", "fiberContent", "proteinContent",
				"saturatedFatContent", "sodiumContent", "sugarContent", "transFatContent", "unsaturatedFatContent" }) {
			kinds_c.put(p, KindEnum.MASS);
		}
		kinds_c.put("position", KindEnum.INTEGER);
		kinds_c.put("ratingValue", KindEnum.NUMBER_OR_TEXT);
		kinds_c.put("suitableForDiet", KindEnum.DIET);
		kinds_c.put("recipeYield", KindEnum.YIELD);

		defaultClasses_c.put("recipeInstructions", HowToStep.class);
		defaultClasses_c.put("itemListElement", HowToStep.class);
		defaultClasses_c.put("nutrition", NutritionInformation.class);
		defaultClasses_c.put("aggregateRating", AggregateRating.class);
		defaultClasses_c.put("associatedMedia", MediaObject.class);
		defaultClasses_c.put("video", MediaObject.class);
		defaultClasses_c.put("author", Person.class);
		defaultClasses_c.put("publisher", Organization.class);
		defaultClasses_c.keySet().forEach(p -> kinds_c.put(p, KindEnum.NODE));
	}

	/** Old name of a property, replaced by the current one when the node lacks the latter. */
	private static final Map<String, String> supersededNames_c = Map.of("ingredients", "recipeIngredient");

	private final ObjectMapper mapper;
	private final Map<String, Class<?>> topTypes;
	private final Map<String, Class<?>> types;
	private final List<AbstractConverter> converters;

	/**
	 * @param otherTypes The top-level schema.org types to read, by type name, e.g. "Recipe" to RecipeImpl.
	 */
	public AppJsonLdDeserializerImpl(Map<String, Class<?>> otherTypes) {
		this.mapper = new ObjectMapper();
		this.topTypes = new HashMap<>(otherTypes);
		this.types = new HashMap<>();
		types.put("HowToStep", HowToStep.class);
		types.put("HowToSection", HowToSection.class);
		types.put("HowToTip", HowToTip.class);
		types.put("NutritionInformation", NutritionInformation.class);
		types.put("AggregateRating", AggregateRating.class);
		types.put("DefinedTerm", DefinedTerm.class);
		for (String t : new String[] { "MediaObject", "ImageObject", "VideoObject", "AudioObject" }) {
			types.put(t, MediaObject.class);
		}
		types.put("Person", Person.class);
		for (String t : new String[] { "Organization", "Corporation", "NewsMediaOrganization", "LocalBusiness", "EducationalOrganization" }) {
			types.put(t, Organization.class);
		}
		types.putAll(otherTypes);
		this.converters = List.of(EnergyAmountConverter.INSTANCE, MassAmountConverter.INSTANCE);

		if (logger_c.isDebugEnabled()) logger_c.debug("Initialized for top-level types {}", topTypes.keySet());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends JsonLdNode> T deserialize(String json) throws JsonLdException {
		try {
			JsonNode root = mapper.readTree(json);
			JsonNode top = findTopNode(root);
			if (top == null) {
				throw new JsonLdException("No node of type " + topTypes.keySet() + " in the JSON-LD document", null);
			}
			return (T) createNode(top, null);
		} catch (JsonProcessingException e) {
			throw new JsonLdException("Unable to read the JSON-LD document: " + e.getOriginalMessage(), e);
		} catch (RuntimeException e) {
			throw new JsonLdException("Unable to interpret the JSON-LD document: " + e.getMessage(), e);
		}
	}

	/**
	 * @return The first node, of the document, an array or a @graph, whose @type is a registered top-level type.
	 */
	private JsonNode findTopNode(JsonNode node) {
		JsonNode found = null;
		if (node != null) {
			if (node.isArray()) {
				for (Iterator<JsonNode> it = node.elements(); it.hasNext() && found == null;) {
					found = findTopNode(it.next());
				}
			} else if (node.isObject()) {
				if (resolveClass(node, topTypes) != null) {
					found = node;
				} else if (node.has("@graph")) {
					found = findTopNode(node.get("@graph"));
				}
			}
		}
		return found;
	}

	/**
	 * @return The class registered for the (first known) @type of the node, or null.
	 */
	private Class<?> resolveClass(JsonNode node, Map<String, Class<?>> registry) {
		Class<?> cls = null;
		JsonNode type = node.get("@type");
		if (type != null) {
			if (type.isArray()) {
				for (Iterator<JsonNode> it = type.elements(); it.hasNext() && cls == null;) {
					cls = registry.get(it.next().asText());
				}
			} else {
				cls = registry.get(type.asText());
			}
		}
		return cls;
	}

	/**
	 * Creates the model object of a JSON object: the class of its @type, else the given default class.
	 */
	private JsonLdNodeImpl createNode(JsonNode node, Class<? extends JsonLdNodeImpl> defaultClass) {
		JsonLdNodeImpl n = null;
		Class<?> cls = resolveClass(node, types);
		if (cls == null) {
			cls = defaultClass;
		}
		if (cls != null && JsonLdNodeImpl.class.isAssignableFrom(cls)) {
			try {
				n = (JsonLdNodeImpl) cls.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to create " + cls.getName(), e);
			}
			JsonNode type = node.get("@type");
			if (type != null && type.isTextual()) {
				n.setType(type.asText());
			}
			n.setContext(textOf(node.get("@context")));
			n.setId(textOf(node.get("@id")));

			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				String name = e.getKey();
				String current = supersededNames_c.get(name);
				if (current != null) {
					if (node.has(current)) {
						continue;
					}
					name = current;
				}
				KindEnum kind = kinds_c.get(name);
				if (kind != null && !name.startsWith("@")) {
					JsonNode value = e.getValue();
					if (value.isArray()) {
						for (JsonNode v : value) {
							n.addProperty(name, convert(name, kind, v));
						}
					} else {
						n.addProperty(name, convert(name, kind, value));
					}
				}
			}
		} else if (logger_c.isDebugEnabled()) {
			logger_c.debug("Node of type {} skipped", node.get("@type"));
		}
		return n;
	}

	/**
	 * @return The model value of one JSON value of the property, or null when it cannot be read.
	 */
	private Object convert(String name, KindEnum kind, JsonNode v) {
		Object value = null;
		if (v != null && !v.isNull()) {
			String text = v.isValueNode() ? clean(v.asText()) : null;
			switch (kind) {
				case TEXT -> value = text != null ? Text.of(text) : null;
				case KEYWORD -> value = text != null ? Text.of(text) : v.isObject() ? createNode(v, DefinedTerm.class) : null;
				case URL -> value = text != null ? URL.of(text) : v.isObject() ? urlOf(v) : null;
				case URL_OR_TEXT -> value = text == null ? null : text.matches("(?i)https?://.*") ? URL.of(text) : Text.of(text);
				case DATE -> value = dateOf(text);
				case DURATION -> value = durationOf(text);
				case ENERGY -> value = amountOf(text != null ? text : quantitativeText(v), EnergyAmount.class);
				case MASS -> value = amountOf(text != null ? text : quantitativeText(v), MassAmount.class);
				case INTEGER -> value = integerOf(v);
				case NUMBER_OR_TEXT -> value = v.isNumber() ? org.schema.model.datatype.Number.of(v.numberValue()) : text != null ? Text.of(text) : null;
				case DIET -> value = text != null ? RestrictedDietEnum.from(text) : v.isObject() ? RestrictedDietEnum.from(textOf(v.get("@id"))) : null;
				case YIELD -> {
					String yield = text != null ? text : quantitativeText(v);
					value = Strings.isNotBlank(yield) ? Text.of(yield) : null;
				}
				case NODE -> value = v.isObject() ? createNode(v, defaultClasses_c.get(name)) : nodeOf(name, text);
			}
			if (value == null && logger_c.isDebugEnabled()) {
				logger_c.debug("Value of {} not read: {}", name, v);
			}
		}
		return value;
	}

	/**
	 * @return The node standing for a plain text value of a node property (a name, or the text of a step), or the text itself.
	 */
	private Object nodeOf(String name, String text) {
		Object value = null;
		if (Strings.isNotBlank(text)) {
			switch (name) {
				case "author", "publisher" -> {
					JsonLdNodeImpl n = name.equals("author") ? new Person() : new Organization();
					boolean isUrl = text.matches("(?i)https?://.*");
					n.addProperty(isUrl ? "url" : "name", isUrl ? URL.of(text) : Text.of(text));
					value = n;
				}
				case "itemListElement" -> {
					HowToStep step = new HowToStep();
					step.addProperty("text", Text.of(text));
					value = step;
				}
				case "recipeInstructions" -> value = Text.of(text);
				default -> value = null;
			}
		}
		return value;
	}

	/**
	 * @return The text, with HTML entities decoded (the scraped schema text is HTML-cleaned before it is read).
	 */
	private static String clean(String text) {
		return text == null ? null : StringEscapeUtils.unescapeHtml4(text).strip();
	}

	private static String textOf(JsonNode node) {
		return (node != null && node.isValueNode()) ? node.asText() : null;
	}

	/**
	 * @return The text "value unit" of a QuantitativeValue-like object, e.g. {"value": 4, "unitText": "servings"}.
	 */
	private static String quantitativeText(JsonNode v) {
		String text = null;
		if (v.isObject()) {
			JsonNode value = v.has("value") ? v.get("value") : v.get("maxValue");
			String unit = textOf(v.has("unitText") ? v.get("unitText") : v.get("unitCode"));
			if (value != null && value.isValueNode()) {
				text = clean(value.asText()) + (Strings.isNotBlank(unit) ? " " + clean(unit) : "");
			}
		}
		return text;
	}

	private static URL urlOf(JsonNode v) {
		String text = textOf(v.has("url") ? v.get("url") : v.get("@id"));
		return Strings.isNotBlank(text) ? URL.of(text.strip()) : null;
	}

	private static org.schema.model.datatype.Integer integerOf(JsonNode v) {
		org.schema.model.datatype.Integer value = null;
		if (v.isNumber()) {
			value = org.schema.model.datatype.Integer.of(v.intValue());
		} else if (v.isTextual() && v.asText().strip().matches("[+-]?\\d+")) {
			value = org.schema.model.datatype.Integer.of(Integer.valueOf(v.asText().strip()));
		}
		return value;
	}

	/**
	 * @return A Date for an ISO date ("2024-03-01"), a DateTime for an ISO date-time (with or without offset), else null.
	 */
	private static Object dateOf(String text) {
		Object value = null;
		if (Strings.isNotBlank(text)) {
			String t = text.strip().replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) (\\d)", "$1T$2");
			try {
				value = Date.of(LocalDate.parse(t));
			} catch (DateTimeParseException e0) {
				try {
					value = DateTime.of(OffsetDateTime.parse(t).toLocalDateTime());
				} catch (DateTimeParseException e1) {
					try {
						value = DateTime.of(LocalDateTime.parse(t));
					} catch (DateTimeParseException e2) {
						if (t.length() > 10 && t.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
							value = dateOf(t.substring(0, 10));
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * @return The DurationAmount of an ISO-8601 duration ("PT1H20M"; zero years and months, as in "P0Y0M0DT0H20M", are accepted).
	 */
	private static DurationAmount durationOf(String text) {
		DurationAmount value = null;
		if (Strings.isNotBlank(text)) {
			String t = text.strip().toUpperCase().replaceFirst("^P(0+Y)?(0+M)?", "P");
			try {
				value = DurationAmount.of(Duration.parse(t));
			} catch (DateTimeParseException e) {
				if (logger_c.isDebugEnabled()) logger_c.debug("Duration, {}, not ISO-8601", text);
			}
		}
		return value;
	}

	/**
	 * @return The amount data type made from the text by the converter supporting the type, or null when the text is not an amount.
	 */
	private JsonLdDataType<?> amountOf(String text, Class<? extends JsonLdDataType<?>> dataType) {
		JsonLdDataType<?> value = null;
		if (Strings.isNotBlank(text)) {
			for (AbstractConverter converter : converters) {
				if (converter.supports(dataType, String.class)) {
					value = converter.convert(text, dataType);
					break;
				}
			}
			if (value != null && value.getValue() == null) {
				value = null;
			}
		}
		return value;
	}
}
