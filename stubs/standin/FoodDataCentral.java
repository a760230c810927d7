/*
 * Stand-in for the USDA FoodData Central (FDC) API v1 (https://api.nal.usda.gov/fdc/v1/), which cannot be reached here.
 * It answers the three calls CuttingBoard makes (WebFdc): GET food/{fdcId}, GET foods?fdcIds=..&format=full and
 * POST foods/search (body: generalSearchInput or query with field:value filters, includeDataTypes or dataType,
 * requireAllWords, pageNumber, pageSize), from the foods in fdc_foods.json beside it (full FDC food records).
 * Searches are filtered, scored and paged for real; every call needs an api_key; rate-limit headers are sent.
 * Start: java -cp "target/cuttingboard-1.0.0.jar:target/lib/*" standin.FoodDataCentral PORT
 * then set the Preferences "FDC URL" to http://localhost:PORT/fdc (and any 40-character FDC API key).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small FoodData Central server over the foods of its data file.
 */
public class FoodDataCentral {
	public static final String dataFile_c = "/standin/fdc_foods.json";
	public static final String basePath_c = "/fdc/v1/";
	public static final int rateLimit_c = 1000;
	public static final int maxPageSize_c = 200;
	public static final int defaultPageSize_c = 50;
	private static final List<String> dataTypes_c = List.of("Foundation", "SR Legacy", "Survey (FNDDS)", "Branded");
	private static final Set<String> fields_c = Set.of("description", "foodcategory", "foodnutrients.nutrientnumber", "nutrientnumber",
			"datatype", "brandowner", "ingredients", "fdcid", "gtinupc", "ndbnumber", "foodcode");
	/** field:'quoted value' | field:"quoted value" | "phrase" | field:value | word */
	private static final Pattern token_c = Pattern.compile("([\\w.]+):'([^']*)'|([\\w.]+):\"([^\"]*)\"|\"([^\"]*)\"|([\\w.]+):(\\S+)|(\\S+)");

	private static final ObjectMapper mapper_c = new ObjectMapper();

	private final Map<Integer, ObjectNode> foods = new LinkedHashMap<>();
	private final Map<String, int[]> usage = new ConcurrentHashMap<>(); // api key -> {hour, requests}

	public FoodDataCentral() throws IOException {
		try (InputStream in = FoodDataCentral.class.getResourceAsStream(dataFile_c)) {
			if (in == null) throw new IOException("Data file not on the classpath: " + dataFile_c);
			for (JsonNode f : mapper_c.readTree(in)) foods.put(f.path("fdcId").asInt(), (ObjectNode) f);
		}
	}

	/** Starts the server on the port (0: a free one) of localhost. */
	public static HttpServer start(int port) throws IOException {
		FoodDataCentral fdc = new FoodDataCentral();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(basePath_c, fdc::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = start(port);
		System.out.println("FoodData Central stand-in: http://localhost:" + server.getAddress().getPort() + "/fdc");
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().substring(basePath_c.length()).replaceAll("/+$", "");
			Map<String, List<String>> params = parseQuery(x.getRequestURI().getRawQuery());
			String method = x.getRequestMethod();
			String key = first(params, "api_key");
			if (key == null || key.isBlank()) {
				reply(x, 403, error("API_KEY_MISSING", "No api_key was supplied. Get one at https://api.nal.usda.gov:443"), null);
				return;
			}
			int remaining = count(key);
			if (remaining < 0) {
				reply(x, 429, error("OVER_RATE_LIMIT", "You have exceeded your rate limit. Try again later."), 0);
			} else if (path.startsWith("food/") && "GET".equals(method)) {
				getFood(x, path.substring("food/".length()), remaining);
			} else if (path.equals("foods") && "GET".equals(method)) {
				getFoods(x, params, remaining);
			} else if (path.equals("foods/search") && ("POST".equals(method) || "GET".equals(method))) {
				JsonNode body = "POST".equals(method) ? mapper_c.readTree(x.getRequestBody()) : paramsNode(params);
				if (body == null || !body.isObject()) {
					reply(x, 400, status(400, "Bad Request", "A JSON request body is required", x), remaining);
				} else {
					search(x, body, remaining);
				}
			} else {
				reply(x, 404, status(404, "Not Found", "No endpoint " + method + " " + path, x), remaining);
			}
		} catch (Exception e) {
			reply(x, 500, status(500, "Internal Server Error", String.valueOf(e.getMessage()), x), null);
		} finally {
			x.close();
		}
	}

	//#region Calls
	private void getFood(HttpExchange x, String id, int remaining) throws IOException {
		// Only the id in the path is read, so any format or nutrients query parameter is ignored
		// and the full stored record is always sent, whereas the FoodData Central service also
		// accepts format=abridged and a nutrients list to trim the reply.
		Integer fdcId = parseInt(id);
		if (fdcId == null) {
			reply(x, 400, status(400, "Bad Request", "Invalid fdcId: " + id, x), remaining);
		} else if (!foods.containsKey(fdcId)) {
			reply(x, 404, status(404, "Not Found", "No food found for fdcId " + fdcId, x), remaining);
		} else {
			reply(x, 200, foods.get(fdcId), remaining);
		}
	}

	private void getFoods(HttpExchange x, Map<String, List<String>> params, int remaining) throws IOException {
		List<String> ids = new ArrayList<>();
		// Only fdcIds is read from the query, so format and nutrients are ignored and each known
		// food comes back as its full stored record, whereas the FoodData Central service can
		// return abridged records and filter their nutrients.
		params.getOrDefault("fdcIds", List.of()).forEach(v -> Arrays.stream(v.replaceAll("[\\[\\]\\s]", "").split(",")).filter(s -> !s.isEmpty()).forEach(ids::add));
		if (ids.isEmpty() || ids.size() > 20) {
			reply(x, 400, status(400, "Bad Request", "fdcIds must list 1 to 20 food ids", x), remaining);
			return;
		}
		ArrayNode array = mapper_c.createArrayNode();
		for (String id : ids) {
			Integer fdcId = parseInt(id);
			if (fdcId != null && foods.containsKey(fdcId)) array.add(foods.get(fdcId)); // unknown ids are left out
		}
		reply(x, 200, array, remaining);
	}

	private void search(HttpExchange x, JsonNode body, int remaining) throws IOException {
		String text = body.hasNonNull("generalSearchInput") ? body.get("generalSearchInput").asText() : body.hasNonNull("query") ? body.get("query").asText() : null;
		if (text == null) {
			reply(x, 400, status(400, "Bad Request", "generalSearchInput or query is required", x), remaining);
			return;
		}
		Set<String> types = new LinkedHashSet<>();
		JsonNode include = body.path("includeDataTypes");
		if (include.isObject()) {
			include.fields().forEachRemaining(e -> { if (e.getValue().asBoolean() || "true".equalsIgnoreCase(e.getValue().asText())) types.add(e.getKey()); });
		} else if (body.path("dataType").isArray()) {
			body.get("dataType").forEach(t -> types.add(t.asText()));
		} else {
			types.addAll(dataTypes_c);
		}
		boolean allWords = body.path("requireAllWords").asBoolean() || "true".equalsIgnoreCase(body.path("requireAllWords").asText());
		int pageSize = Math.max(1, Math.min(maxPageSize_c, asInt(body.path("pageSize"), defaultPageSize_c)));
		int pageNumber = Math.max(1, asInt(body.path("pageNumber"), 1));

		List<String> words = new ArrayList<>();
		List<String> phrases = new ArrayList<>();
		Map<String, String> filters = new LinkedHashMap<>();
		Matcher m = token_c.matcher(text);
		while (m.find()) {
			String field = m.group(1) != null ? m.group(1) : m.group(3) != null ? m.group(3) : m.group(6);
			String value = m.group(2) != null ? m.group(2) : m.group(4) != null ? m.group(4) : m.group(7);
			if (field != null && fields_c.contains(field.toLowerCase(Locale.ROOT))) {
				filters.put(field.toLowerCase(Locale.ROOT).replace("foodnutrients.", ""), value);
			} else if (m.group(5) != null) {
				if (!m.group(5).isBlank()) phrases.add(normalize(m.group(5)));
			} else {
				words.addAll(wordsOf(m.group()));
			}
		}

		List<ObjectNode> hits = new ArrayList<>();
		for (ObjectNode f : foods.values()) {
			if (!types.contains(f.path("dataType").asText())) continue;
			Float score = score(f, words, phrases, filters, allWords);
			if (score != null) {
				ObjectNode hit = searchResultFood(f, words);
				hit.put("score", score);
				hits.add(hit);
			}
		}
		// Hits are always ordered by descending score, then by description, because sortBy and
		// sortOrder in the request are never read, whereas the FoodData Central search lets the
		// caller sort by fields such as description, fdcId or published date, in either direction.
		hits.sort(Comparator.comparingDouble((ObjectNode h) -> -h.get("score").asDouble()).thenComparing(h -> h.get("description").asText()));

		int totalPages = (hits.size() + pageSize - 1) / pageSize;
		ObjectNode result = mapper_c.createObjectNode();
		result.put("totalHits", hits.size());
		result.put("currentPage", pageNumber);
		result.put("totalPages", totalPages);
		ArrayNode pageList = result.putArray("pageList");
		for (int p = Math.max(1, pageNumber - 5); p <= Math.min(totalPages, Math.max(1, pageNumber - 5) + 9); p++) pageList.add(p);
		ObjectNode criteria = result.putObject("foodSearchCriteria");
		criteria.put("query", text);
		criteria.put("generalSearchInput", text);
		types.forEach(criteria.putArray("dataType")::add);
		criteria.put("pageNumber", pageNumber);
		criteria.put("numberOfResultsPerPage", pageSize);
		criteria.put("pageSize", pageSize);
		criteria.put("requireAllWords", allWords);
		ArrayNode page = result.putArray("foods");
		hits.stream().skip((long) (pageNumber - 1) * pageSize).limit(pageSize).forEach(page::add);
		ObjectNode byType = result.putObject("aggregations").putObject("dataType");
		for (String t : dataTypes_c) {
			long n = hits.stream().filter(h -> t.equals(h.get("dataType").asText())).count();
			if (n > 0) byType.put(t, n);
		}
		reply(x, 200, result, remaining);
	}
	//#endregion

	//#region Matching
	/** @return the score of the food, or null when it does not match. */
	private Float score(ObjectNode f, List<String> words, List<String> phrases, Map<String, String> filters, boolean allWords) {
		for (Map.Entry<String, String> e : filters.entrySet()) {
			String v = e.getValue().toLowerCase(Locale.ROOT);
			boolean ok = switch (e.getKey()) {
				case "description" -> wordsOf(f.path("description").asText()).containsAll(wordsOf(v));
				case "foodcategory" -> category(f).toLowerCase(Locale.ROOT).contains(v);
				case "nutrientnumber" -> hasNutrient(f, v);
				case "datatype" -> f.path("dataType").asText().equalsIgnoreCase(v);
				case "brandowner" -> f.path("brandOwner").asText().toLowerCase(Locale.ROOT).contains(v);
				case "ingredients" -> wordsOf(f.path("ingredients").asText()).containsAll(wordsOf(v));
				case "fdcid" -> f.path("fdcId").asText().equals(v);
				default -> f.path(e.getKey().equals("gtinupc") ? "gtinUpc" : e.getKey().equals("ndbnumber") ? "ndbNumber" : "foodCode").asText().equals(v);
			};
			if (!ok) return null;
		}
		String description = normalize(f.path("description").asText());
		for (String p : phrases) {
			if (!(" " + description + " ").contains(" " + p + " ")) return null;
		}
		Set<String> inDescription = wordsOf(f.path("description").asText());
		Set<String> inOther = wordsOf(String.join(" ", category(f), f.path("brandOwner").asText(), f.path("ingredients").asText(), f.path("scientificName").asText()));
		float score = phrases.size() * 100f;
		int matched = 0;
		for (String w : words) {
			if (inDescription.contains(w)) { score += 100f / inDescription.size() + 10f; matched++; }
			else if (inOther.contains(w)) { score += 5f; matched++; }
		}
		if (!words.isEmpty() && (allWords ? matched < words.size() : matched == 0)) return null;
		if (words.isEmpty() && phrases.isEmpty()) score = 1f;
		return Math.round(score * 100f) / 100f;
	}

	private static boolean hasNutrient(ObjectNode f, String number) {
		for (JsonNode n : f.path("foodNutrients")) {
			if (n.path("nutrient").path("number").asText().equals(number)) return true;
		}
		return false;
	}

	private static String category(ObjectNode f) {
		return switch (f.path("dataType").asText()) {
			case "Branded" -> f.path("brandedFoodCategory").asText();
			case "Survey (FNDDS)" -> f.path("wweiaFoodCategory").path("wweiaFoodCategoryDescription").asText();
			default -> f.path("foodCategory").path("description").asText();
		};
	}

	private static String normalize(String text) {
		return String.join(" ", wordList(text));
	}

	private static Set<String> wordsOf(String text) {
		return new LinkedHashSet<>(wordList(text));
	}

	/** Lower-case words, plural endings taken off (carrots, tomatoes, cheeses match carrot, tomato, cheese). */
	private static List<String> wordList(String text) {
		List<String> list = new ArrayList<>();
		for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}%]+")) {
			if (w.isEmpty()) continue;
			if (w.length() > 4 && w.endsWith("oes")) w = w.substring(0, w.length() - 2);
			else if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) w = w.substring(0, w.length() - 1);
			list.add(w);
		}
		return list;
	}
	//#endregion

	//#region Replies
	/** One search hit: the abridged food with its nutrients as the FDC search gives them. */
	private ObjectNode searchResultFood(ObjectNode f, List<String> words) {
		ObjectNode hit = mapper_c.createObjectNode();
		hit.put("fdcId", f.path("fdcId").asInt());
		hit.put("description", f.path("description").asText());
		hit.put("dataType", f.path("dataType").asText());
		for (String field : List.of("gtinUpc", "ndbNumber", "foodCode", "brandOwner", "ingredients", "scientificName", "householdServingFullText", "servingSizeUnit")) {
			if (f.hasNonNull(field)) hit.put(field, f.get(field).asText());
		}
		if (f.hasNonNull("servingSize")) hit.put("servingSize", f.get("servingSize").floatValue());
		hit.put("additionalDescriptions", "");
		hit.put("foodCategory", category(f));
		hit.put("publishedDate", isoDate(f.path("publicationDate").asText()));
		StringBuilder highlights = new StringBuilder();
		for (String field : List.of("ingredients", "brandOwner")) {
			String value = f.path(field).asText();
			if (!value.isEmpty() && words.stream().anyMatch(wordsOf(value)::contains)) {
				if (highlights.length() > 0) highlights.append(" ");
				highlights.append("<b>").append(Character.toUpperCase(field.charAt(0))).append(field.substring(1)).append(": </b>").append(value);
			}
		}
		hit.put("allHighlightFields", highlights.toString());
		ArrayNode nutrients = hit.putArray("foodNutrients");
		for (JsonNode n : f.path("foodNutrients")) {
			JsonNode nutrient = n.path("nutrient");
			ObjectNode a = nutrients.addObject();
			a.put("nutrientId", nutrient.path("id").asInt());
			a.put("nutrientName", nutrient.path("name").asText());
			a.put("nutrientNumber", nutrient.path("number").asText());
			a.put("unitName", nutrient.path("unitName").asText().toUpperCase(Locale.ROOT));
			a.put("derivationCode", n.path("foodNutrientDerivation").path("code").asText());
			a.put("derivationDescription", n.path("foodNutrientDerivation").path("description").asText());
			a.put("foodNutrientId", n.path("id").asInt());
			a.put("rank", nutrient.path("rank").asInt());
			a.put("value", n.path("amount").floatValue());
		}
		return hit;
	}

	private static ObjectNode error(String code, String message) {
		ObjectNode node = mapper_c.createObjectNode();
		node.putObject("error").put("code", code).put("message", message);
		return node;
	}

	private static ObjectNode status(int status, String error, String message, HttpExchange x) {
		ObjectNode node = mapper_c.createObjectNode();
		node.put("status", status).put("error", error).put("message", message).put("path", x.getRequestURI().getPath());
		return node;
	}

	private void reply(HttpExchange x, int status, JsonNode body, Integer remaining) throws IOException {
		byte[] bytes = mapper_c.writeValueAsBytes(body);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (remaining != null) {
			x.getResponseHeaders().set("X-RateLimit-Limit", String.valueOf(rateLimit_c));
			x.getResponseHeaders().set("X-RateLimit-Remaining", String.valueOf(remaining));
		}
		x.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Counts the request of the key in the current hour. @return the requests left, -1 when over the limit. */
	private int count(String key) {
		int hour = (int) (System.currentTimeMillis() / 3_600_000L);
		int[] u = usage.compute(key, (k, v) -> (v == null || v[0] != hour) ? new int[] { hour, 1 } : new int[] { hour, v[1] + 1 });
		return u[1] > rateLimit_c ? -1 : rateLimit_c - u[1];
	}
	//#endregion

	//#region Parameters
	private static Map<String, List<String>> parseQuery(String raw) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (pair.isEmpty()) continue;
				int i = pair.indexOf('=');
				String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return params;
	}

	private static ObjectNode paramsNode(Map<String, List<String>> params) {
		ObjectNode node = mapper_c.createObjectNode();
		params.forEach((k, v) -> {
			if (k.equals("dataType")) {
				ArrayNode types = node.putArray(k);
				v.forEach(s -> Arrays.stream(s.split(",")).forEach(types::add));
			} else if (!k.equals("api_key")) {
				node.put(k, v.get(0));
			}
		});
		return node;
	}

	private static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static Integer parseInt(String s) {
		try {
			return Integer.valueOf(s.strip());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int asInt(JsonNode node, int defaultValue) {
		Integer i = node.isNumber() ? Integer.valueOf(node.asInt()) : parseInt(node.asText(""));
		return i == null ? defaultValue : i;
	}

	/** "4/1/2019" -> "2019-04-01" */
	private static String isoDate(String date) {
		String[] mdy = date.split("/");
		return mdy.length == 3 ? String.format("%s-%02d-%02d", mdy[2], Integer.parseInt(mdy[0]), Integer.parseInt(mdy[1])) : date;
	}
	//#endregion
}
