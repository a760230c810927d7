/*
 * Exercises the program's data-centred menu jobs end to end. Each test drives the main controller,
 * a window controller or a helper through Started.fx, then checks files under the export
 * directory, stored objects or the status text area. Started.program runs once for the class, so
 * all tests share the same running program and its singletons. Names are salted with
 * System.nanoTime so data from earlier runs does not collide. Started.commit and Started.settle
 * sit between the steps that write data or post status messages and the checks that read them, and
 * HTTP servers on local port 0 serve update and recipe pages.
 */
package org.prisavel.cuttingboard;

import static org.prisavel.cuttingboard.Started.field;
import static org.prisavel.cuttingboard.Started.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.util.StringConverter;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable.ImportStatus;
import org.prisavel.cuttingboard.contexts.NoteNode;
import org.prisavel.cuttingboard.interfaces.configuration.NoteCoIf;
import org.prisavel.cuttingboard.io.network.schema.Schema;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.ui.ControllerRecipe;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.UrlValidator;
import org.prisavel.cuttingboard.utility.Matrix;
import org.prisavel.cuttingboard.utility.UpdateClient;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.search.RegExp;

import standin.DownloadServer;

/** Data import/export, statistics, graph, notes, preferences, help, update, scrape and developer jobs. */
class DataJobsTest {

	/**
	 * Runs once before any test, so every test below works against one started program rather than
	 * a fresh one each.
	 */
	@BeforeAll
	static void start() throws Exception { Started.program(); }

	private static ControllerCuttingBoard cb() { return ControllerCuttingBoard.getController(); }

	/**
	 * Finds an open window's controller by the resource name ProvisionIf supplies; tests hold it
	 * as Object and reach its members by reflection through field and call.
	 */
	private static <C extends ControllerIf> C window(String resourceName) { return ControllerIf.getController(resourceName); }

	/**
	 * Reads the status text area by its field name, inside Started.fx like every other UI access
	 * here, so checks see the text the user would see.
	 */
	private static String status() throws Exception {
		return Started.fx(() -> ((org.fxmisc.richtext.StyleClassedTextArea) field(cb(), "statusTextArea")).getText());
	}

	/** Waits (pumping the FX thread) until the condition holds. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		// 300 tries at 100 ms apart bound the wait to roughly 30 seconds plus the time of the
		// checks; on timeout the caller's assertion fails instead of hanging.
		for (int i = 0; i < 300; i++) {
			// The condition goes through Started.fx on each try, so it may read UI state; an
			// exception it throws propagates and ends the wait.
			if (Started.fx(condition)) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Resolved from Provision on each call, so it follows the export directory the program
	 * currently uses.
	 */
	private static Path exportDir() { return Path.of(Provision.getInstance().getExportDirectory()); }

	@Test
	void exportOfEachKindWritesXmlThatImportsAgain() throws Exception {
		Started.fx(() -> {
			ControllerCuttingBoard c = cb();
			c.exportFoods(null); c.exportFoodUnits(null); c.exportNutrients(null); c.exportTags(null);
			c.exportConversionProfiles(null); c.exportNutritionProfiles(null); c.exportCookingReference(null);
			c.exportDietaryReference(null); c.exportNutrientReference(null); c.exportNotes(null); c.exportQuotes(null);
			return null;
		});
		// Twelve names against eleven export calls: the test expects exportCookingReference to
		// write both RetentionFactors and YieldFactors.
		for (String f : List.of("Foods", "FoodUnits", "Nutrients", "Tags", "ConversionProfiles", "NutritionProfiles",
				"RetentionFactors", "YieldFactors", "DietaryReference", "NutrientReference", "Notes", "Quotes")) {
			Path p = exportDir().resolve(f + ".xml");
			assertTrue(Files.isRegularFile(p), p.toString());
			// Each file is read back through the generic importer, so a kind that exports but will
			// not import fails with its name and the importer's message.
			ImportStatus is = Started.fx(() -> XmlImportable.importApplicationData(p.toString()));
			assertTrue(is.success(), f + ": " + is.message());
		}
		// Notes must land under the export directory, not in the working directory.
		assertFalse(Files.exists(Path.of("Notes.xml")), "nothing written to the working directory");
	}

	@Test
	void exportAllWritesEveryKind() throws Exception {
		assertTrue(Started.fx(() -> ControllerCuttingBoard.exportAllMos("")));
		// LanguageReference.xml is checked because none of the single exports above produces it.
		assertTrue(Files.isRegularFile(exportDir().resolve("LanguageReference.xml")));
		assertTrue(status().contains("Export report:"));
	}

	@Test
	void importDataReadsOneFileAndSaysWhatCameIn() throws Exception {
		// A unique text lets the later lookup find only the quote made in this run.
		String quip = "Data quip " + System.nanoTime();
		Started.fx(() -> Quote.addQuote("Testing", quip, "Data"));
		Started.commit();
		// The quote is exported and then discarded, so finding it after the import shows the
		// import recreated it rather than that it survived.
		Started.fx(() -> { cb().exportQuotes(null); Quote.get(quip).discard(false); return null; });
		Started.commit();
		// The file name comes from ProvisionIf rather than a literal, so the test follows whatever
		// name the quotes export uses.
		File quotes = exportDir().resolve(ProvisionIf.getQuotesFilename("")).toFile();
		ImportStatus is = Started.fx(() -> cb().importData(quotes));
		assertTrue(is.success(), is.message());
		assertTrue(is.documentType().endsWith("Quotes"), is.documentType());
		assertNotNull(Started.fx(() -> Quote.get(quip)), "the quote came back");
		// Settling first lets the status message from the import reach the text area before it is
		// read.
		Started.settle();
		assertTrue(status().contains(is.message()), status());
	}

	@Test
	void importDataOfTagsIsKept() throws Exception {
		String name = "datatag" + System.nanoTime();
		Started.fx(() -> { cb().exportTags(null); return null; });
		Path tags = exportDir().resolve("Tags.xml");
		// Injects a new tag as the first item under custom; the file is read and written as
		// UTF-16, the encoding the export is read with, so the importer still reads it.
		Files.writeString(tags, Files.readString(tags, StandardCharsets.UTF_16).replace("<custom>", "<custom><item><name>" + name + "</name></item>"), StandardCharsets.UTF_16);
		assertTrue(Started.fx(() -> cb().importData(tags.toFile())).success());
		Started.settle();
		// Rolling back drops uncommitted work, so the tag is found afterwards only if the import
		// itself committed it.
		Started.fx(() -> { DbGraphIf.getInstance().rollbackTransaction(); return null; });	// what a restart would not see
		assertNotNull(Started.fx(() -> Custom.get(name)), "the imported tag is committed");
	}

	@Test
	void importAllDataImportsTheChosenDirectoryInChain() throws Exception {
		assertTrue(Started.fx(() -> ControllerCuttingBoard.exportAllMos("")));
		Path dir = Files.createTempDirectory("importAll");
		// A temporary copy of a fresh full export gives importAllData a directory to walk without
		// touching the export directory.
		for (File f : exportDir().toFile().listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
		// The resleeve flag is set before the call; the test then treats its clearing as the sign
		// that the chained import finished.
		Started.fx(() -> { Provision.setResleeve(true); return cb().importAllData(dir.toFile()); });
		assertTrue(await(() -> !Provision.isResleeve()), "the chain ends");
		assertEquals(dir.toString(), Provision.getInstance().getLastImportDirectory());
		// The expected line is built from the message bundle with an empty argument, so the check
		// follows the bundle rather than a fixed English string.
		String done = java.text.MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.RESLEEVE_COMPLETE"), "");
		assertTrue(status().contains(done), status());
	}

	@Test
	void importOfWrongKindOrMalformedFileIsReported() throws Exception {
		// One file is well-formed XML of an unknown document kind, the other a quotes document cut
		// off mid-element; both imports must fail and both messages must reach the status area.
		Path wrong = Files.writeString(Files.createTempFile("wrong", ".xml"), "<?xml version=\"1.0\"?><nothing/>");
		Path bad = Files.writeString(Files.createTempFile("bad", ".xml"), "<?xml version=\"1.0\"?><quotes><quote>");
		ImportStatus w = Started.fx(() -> cb().importData(wrong.toFile()));
		assertFalse(w.success());
		ImportStatus b = Started.fx(() -> cb().importData(bad.toFile()));
		assertFalse(b.success());
		Started.settle();
		assertTrue(status().contains(w.message()) && status().contains(b.message()), status());
	}

	@Test
	void statisticsCountAndRefresh() throws Exception {
		Started.fx(() -> { cb().viewStatistics(null); return null; });
		Started.settle();
		Object stats = window(ProvisionIf.getStatisticsResourceName());
		assertNotNull(stats);
		javafx.scene.layout.GridPane grid = Started.fx(() -> field(stats, "gridPane"));
		// Any label containing Vertices is taken as the sign that the grid was filled with counts.
		assertTrue(Started.fx(() -> grid.getChildren().stream().anyMatch(n -> n instanceof Label l && l.getText().contains("Vertices"))));
		// Calls refresh by name with a new ActionEvent; the grid must not be left empty
		// afterwards.
		Started.fx(() -> call(stats, "refresh", new ActionEvent()));
		Started.settle();
		assertFalse(Started.fx(() -> grid.getChildren().isEmpty()));
	}

	@Test
	void graphShowsTheBoardAndWalksAbout() throws Exception {
		Started.fx(() -> { cb().viewGraph(null); return null; });
		Started.settle();
		Object graph = window(ProvisionIf.getGraphResourceName());
		assertNotNull(graph);
		// After staging FoodUnit, one step back and one forward leave a path of two entries, and
		// navigateHome trims it to one.
		Started.fx(() -> call(graph, "stageGraph", "FoodUnit"));
		Started.fx(() -> call(graph, "navigateBack", new ActionEvent()));
		Started.fx(() -> call(graph, "navigateForward", new ActionEvent()));
		assertEquals(2, Started.fx(() -> ((List<?>) field(graph, "path")).size()));
		Started.fx(() -> call(graph, "navigateHome", new ActionEvent()));
		assertEquals(1, Started.fx(() -> ((List<?>) field(graph, "path")).size()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void noteIsAddedRenamedFilledSavedAndDeleted() throws Exception {
		String name = "Data Note " + System.nanoTime();
		// The note controller is reached by reflection; after the add, the test takes the selected
		// tree item as the new note and names it through the converter's fromString.
		Object nt = Started.fx(() -> field(cb(), "noteController"));
		TreeView<NoteNode> tv = Started.fx(() -> cb().getNotesTreeView());
		Started.fx(() -> {
			tv.getSelectionModel().select(tv.getRoot());
			call(nt, "processAddNoteSelection", new ActionEvent());
			((StringConverter<NoteNode>) field(nt, "sc")).fromString(name);
			NoteNode node = tv.getSelectionModel().getSelectedItem().getValue();
			// The matrix is edited directly: a title column and a row are added before the cell at
			// row 1, column 1 is set.
			Matrix<String> m = ((NoteCoIf) node.getNote().getDataRequest()).getMatrix();
			m.addTitle("Step");
			call(nt, "processAddRowSelection", new ActionEvent());
			m.setPoint(1, 1, "Chop");
			return call(nt, "processSaveNoteSelection", new ActionEvent());
		});
		Started.commit();
		// The saved note is found by its unique descriptor among all notes, after the commit.
		Note saved = Started.fx(() -> Note.getAll().stream().filter(n -> name.equals(n.getDescriptor())).findFirst().orElse(null));
		assertNotNull(saved, "saved note");
		assertEquals("Chop", Started.fx(() -> saved.getMatrix().getPoint(1, 1)));
		// A DELETE key press on the tree, with no modifier keys, must remove the note from
		// Note.getAll.
		Started.fx(() -> call(nt, "processKeystrokeOnNote",
				new KeyEvent(tv, tv, KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false)));
		assertFalse(Started.fx(() -> Note.getAll().stream().anyMatch(n -> name.equals(n.getDescriptor()))), "deleted");
	}

	@Test
	void preferencesChangeSaveAndPersist() throws Exception {
		Started.fx(() -> { cb().processPreferences(null); return null; });
		Started.settle();
		Object prefs = window(ProvisionIf.getPreferencesResourceName());
		Object view = Started.fx(() -> field(prefs, "preferencesConfigurationView"));
		// setSalutation is invoked by reflection on the view, and the preference must change at
		// once, before the window closes.
		Started.fx(() -> { view.getClass().getMethod("setSalutation", String.class).invoke(view, "Chef Tester"); return null; });
		assertEquals("Chef Tester", Preference.getInstance().getSalutation());
		// The test expects closing the window to write the preferences file, which is then read
		// back for the new value.
		Started.fx(() -> { ((ControllerIf) prefs).close(); return null; });
		String file = Files.readString(Path.of(Provision.getInstance().getDefPreferencesFileName()));
		assertTrue(file.contains("Chef Tester"), "written to the preferences file");
	}

	@Test
	void preferenceValidatorsRefuseInvalidValues() throws Exception {
		UrlValidator url = new UrlValidator("bad");
		// An http URL on localhost passes, while an ftp URL and plain text are refused.
		assertTrue(url.validate("http://localhost:8080/fdc").getResult());
		assertFalse(url.validate("ftp://localhost/x").getResult());
		assertFalse(url.validate("not a url").getResult());
		Started.fx(() -> { cb().processPreferences(null); return null; });
		Object view = Started.fx(() -> field(window(ProvisionIf.getPreferencesResourceName()), "preferencesConfigurationView"));
		// moving the artifact directory onto itself is refused
		assertFalse(Started.fx(() -> new org.prisavel.cuttingboard.ui.utility.BooleanValidator(
				(org.prisavel.cuttingboard.ui.ControllerPreferences.SettingValidator) view, "same").validate(true).getResult()));
		// The preferences window is closed again so later tests do not find it open.
		Started.fx(() -> { window(ProvisionIf.getPreferencesResourceName()).close(); return null; });
	}

	@Test
	void helpOpensAtTheAnchorOfEachItem() throws Exception {
		// Each pair is a handler name, found by reflection, and the URL-encoded anchor the help
		// page location must end with.
		for (String[] item : new String[][] { {"help", "CuttingBoard%20Panel"}, {"viewTheory", "CuttingBoard%20Application"},
				{"viewFaq", "FAQs"}, {"viewTips", "General%20Tips"} }) {
			Started.fx(() -> cb().getClass().getMethod(item[0], ActionEvent.class).invoke(cb(), new ActionEvent()));
			WebView web = Started.fx(() -> field(window(ProvisionIf.getHelpResourceName()), "webView"));
			// Polls because the web engine loads asynchronously; only the ending is compared, so
			// the path before the anchor does not matter.
			assertTrue(await(() -> web.getEngine().getLocation().endsWith("#" + item[1])), item[0]);
		}
	}

	@Test
	void aboutWebAndConsoleOpen() throws Exception {
		Started.fx(() -> { cb().viewAbout(null); cb().viewWeb(null); cb().viewConsole(null); return null; });
		Started.settle();
		Object about = window(ProvisionIf.getAboutResourceName());
		// Polled because the version label's text may be filled in after the window opens.
		assertTrue(await(() -> ((Label) field(about, "versionLabel")).getText().contains("Database")));
		assertNotNull(window(ProvisionIf.getWebBrowserResourceName()), "web");
		assertNotNull(window(ProvisionIf.getConsoleResourceName()), "console");
	}

	@Test
	void checkForUpdateAsksTheDownloadServer() throws Exception {
		// Port 0 lets the system choose a free port, read back from the server address.
		HttpServer server = DownloadServer.start(0);
		String was = Preference.getInstance().getDownloadUrl();
		try {
			Preference.getInstance().setDownloadUrl("http://localhost:" + server.getAddress().getPort());
			UpdateClient uc = UpdateClient.getInstance();
			// As the assertions expect, the server offers 1.1.0: version 1.0.0 sees an update,
			// 1.1.0 does not.
			assertTrue(uc.isUpdateAvailable("1.0.0"));
			assertEquals("1.1.0", uc.getUpdateVersion().toString());
			assertFalse(uc.isUpdateAvailable("1.1.0"));
			assertTrue(uc.isUpdateAvailable("1.0.0") && uc.applyUpdate(), "package downloaded and unpacked");
			server.stop(0);
			// A second server offering only the program's own version makes checkUpdate report
			// that version in the status area.
			server = DownloadServer.start(0, List.of(new DownloadServer.Release(Provision.getInstance().getVersion(), "")));
			Preference.getInstance().setDownloadUrl("http://localhost:" + server.getAddress().getPort());
			Started.fx(() -> { cb().checkUpdate(null); return null; });
			Started.settle();
			assertTrue(status().contains(Provision.getInstance().getVersion()), status());
		} finally {
			server.stop(0);
			Preference.getInstance().setDownloadUrl(was);
		}
		// Runs after the server has stopped: an unreachable server must give no update rather than
		// an exception.
		assertFalse(UpdateClient.getInstance().isUpdateAvailable("1.0.0"), "unreachable server: no update");
	}

	@Test
	void scrapeMakesARecipeOfAPageOrReportsNone() throws Exception {
		// A minimal page holding one schema.org Recipe in JSON-LD; its name is also the key of the
		// recipe editor window looked up below.
		String page = "<html><head><script type=\"application/ld+json\">{\"@context\":\"https://schema.org\",\"@type\":\"Recipe\","
				+ "\"name\":\"Data Soup\",\"recipeYield\":\"4\",\"recipeIngredient\":[\"2 cups water\"],"
				+ "\"recipeInstructions\":[{\"@type\":\"HowToStep\",\"text\":\"Boil.\"}]}</script></head><body></body></html>";
		HttpServer server = HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		server.createContext("/", x -> {
			// Only /soup returns the recipe page; every other path gets a page with no recipe.
			byte[] b = (x.getRequestURI().getPath().equals("/soup") ? page : "<html><body>none</body></html>").getBytes();
			x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close();
		});
		server.start();
		try {
			// Scraping needs the schema initialized; processWorkStarted begins that work and the
			// test waits until it reports ready.
			Started.fx(() -> { cb().processWorkStarted(Schema.getInstance()); return null; });
			assertTrue(await(() -> Schema.getInstance().isInitialized()), "schema ready");
			TextField url = Started.fx(() -> field(cb(), "scrapeUrlText"));
			Label state = Started.fx(() -> field(cb(), "scrapeRequestStateLabel"));
			String base = "http://localhost:" + server.getAddress().getPort();
			Started.fx(() -> { url.setText(base + "/soup"); cb().processScrapeURL(new ActionEvent(url, null)); return null; });
			assertTrue(await(() -> ControllerIf.getController(ControllerIf.createInstanceName(ControllerRecipe.resourceName(), "Data Soup")) != null), "recipe editor");
			Started.fx(() -> { url.setText(base + "/none"); cb().processScrapeURL(new ActionEvent(url, null)); return null; });
			assertTrue(await(() -> state.getText().contains("/none")), "a page without a recipe is reported");
			// "2-3 cups" must parse to the midpoint 2.5 with the unit name Cup, singular and
			// capitalized.
			assertEquals(new RegExp.ParsedRangeComponents(2.5f, "Cup"), RegExp.parseRange("2-3 cups"), "a yield stated as a range keeps its unit");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void developerItemsRun() throws Exception {
		// A one-row CSV with id 999999 feeds FoodUnit.validateFdc; the status must then report
		// that one item failed validation.
		Path csv = Files.writeString(Files.createTempFile("units", ".csv"), "id,name\n999999,Cup\n");
		Started.fx(() -> {
			ControllerCuttingBoard c = cb();
			c.dumpSystem(null); c.dumpCore(null); c.dumpControllerMap(null); c.dumpDatabaseSchema(null); c.dumpDatabase(null);
			c.clearNutritionSummaries(null); c.clearServings(null); c.discardMalformedTransaction(null); c.commitTransaction(null);
			c.testExploration(null); c.testRegression(null);
			FoodUnit.validateFdc(csv.toString());
			return null;
		});
		Started.settle();
		// The leading space in " 0 failure(s)" keeps a count such as 10 from matching.
		assertTrue(status().contains("Regression: ") && status().contains(" 0 failure(s)"), status());
		assertTrue(status().contains("FoodUnit: 1 item(s) failed validation"), status());
	}
}
