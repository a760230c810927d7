/*
 * A singleton holder for manual exploratory checks, each a public method that logs what it
 * observes at error or debug level instead of asserting anything. explore() takes the shared
 * instance and runs testLatest(), passing any exception to Utility.logException, and no method
 * here calls any of the others. Most checks work directly on application singletons (Provision,
 * DbGraphIf, ConversionProfile, the UI controller), so they read and write the real configuration,
 * graph database and file system rather than test doubles. testThreaded and testCp also open,
 * commit or roll back database transactions, so running them changes stored data.
 */
package org.prisavel.cuttingboard.test;

import com.syncleus.ferma.WrappedFramedGraph;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.formats.csv.CsvAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.unit.Units;

public final class Exploration {
    /**
     * Resolves the enclosing class without naming it, so the logger name below follows the class
     * if the code is copied elsewhere.
     */
    private static final Class<?> clazz = MethodHandles.lookup().lookupClass();
    private static final String className = clazz.getSimpleName();
    public static final Logger logger_c = LoggerFactory.getLogger(className);


    /**
     * Created eagerly during class initialization, so getInstance() always returns this same
     * object without locking.
     */
    private static final Exploration instance = new Exploration();
    public static Exploration getInstance() {
        return instance;
    }

    protected static Provision provision = Provision.getInstance();

    private volatile boolean running = false;

    // methods

    public static void explore() {
        // Any exception from the check is caught here and handed to Utility.logException, so a
        // failing exploration never propagates to the caller.
        try {
            Exploration test = getInstance();
            logger_c.debug("TEST (EXPLORATION) START");
            test.testLatest();
        }
        catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * The body is empty, so explore() currently only logs its start marker.
     */
    public <Q extends Quantity<Q>> void testLatest() {
    }

    public void testFileSystemPaths() {
        // Every path getter is logged at error level; the two getters that take a file name get
        // the sample name FILENAME.TXT, so their output shows how a bare name is combined with the
        // configured directory.
        logger_c.error("getDbLocation = {}", Provision.getInstance().getDbLocation());
        logger_c.error("getGraphDbLocation = {}", Provision.getInstance().getGraphDbLocation());
        logger_c.error("getIndexingBackEndLocation = {}", Provision.getInstance().getIndexingBackEndLocation());
        logger_c.error("getStartupLogDirectory = {}", Provision.getInstance().getStartupLogDirectory());
        logger_c.error("getBerkeleyDbJeConfigFileNameOnHost = {}", Provision.getInstance().getBerkeleyDbJeConfigFileNameOnHost());
        logger_c.error("getGremlinRemoteConfigFileNameOnHost = {}", Provision.getInstance().getGremlinRemoteConfigFileNameOnHost());
        logger_c.error("getFqPerConfigOnHost = {}", Provision.getInstance().getFqPerConfigOnHost("FILENAME.TXT"));
        logger_c.error("getFqPerImportOnHost = {}", Provision.getInstance().getFqPerImportOnHost("FILENAME.TXT"));
        logger_c.error("getLicenseForAppFileNameOnHost = {}", Provision.getInstance().getLicenseForAppFileNameOnHost());
        logger_c.error("getLicenseForThirdPartyFileNameOnHost = {}", Provision.getInstance().getLicenseForThirdPartyFileNameOnHost());
        logger_c.error("getReadmeStartFileNameOnHost = {}", Provision.getInstance().getReadmeStartFileNameOnHost());
        logger_c.error("getFqApplicationImageName = {}", Provision.getInstance().getFqApplicationImageName());
        logger_c.error("getFqApplicationImageNameUnix = {}", Provision.getInstance().getFqApplicationImageNameUnix());
        logger_c.error("getSmartGraphPropertyFileNameOnHost = {}", Provision.getInstance().getSmartGraphPropertyFileNameOnHost());
        logger_c.error("getSmartGraphStyleSheetFileNameOnHost = {}", Provision.getInstance().getSmartGraphStyleSheetFileNameOnHost());
        logger_c.error("getHelpFilenameOnHost = {}", Provision.getInstance().getHelpFilenameOnHost());
        logger_c.error("getConfigurationDirectory = {}", Provision.getInstance().getConfigurationDirectory());
        logger_c.error("getHelpDirectory = {}", Provision.getInstance().getHelpDirectory());
        logger_c.error("getImportDirectory = {}", Provision.getInstance().getImportDirectory());
        logger_c.error("getExportDirectory = {}", Provision.getInstance().getExportDirectory());
        logger_c.error("getLogDirectory = {}", Provision.getInstance().getLogDirectory());
        logger_c.error("getTempDirectory = {}", Provision.getInstance().getTempDirectory());
        logger_c.error("getUpdateInProgressDirectory = {}", Provision.getInstance().getUpdateInProgressDirectory());
        logger_c.error("getDietaryReferenceTemplateFileNameOnHost = {}", Provision.getInstance().getDietaryReferenceTemplateFileNameOnHost());
        logger_c.error("getMealTemplateFileNameOnHost = {}", Provision.getInstance().getMealTemplateFileNameOnHost());
        logger_c.error("getRecipeTemplateFileNameOnHost = {}", Provision.getInstance().getRecipeTemplateFileNameOnHost());
    }

    public <Q extends Quantity<Q>> void testCp() {
        // Builds one profile from three amounts, 1 Batch, 24 Square and 0.5 Kilogram, and then
        // asks it for an equivalent in each looked-up unit.
        Collection<AmountComponents> amounts = new LinkedList<>(Arrays.asList(
                new AmountComponents(1.0f, "Batch"),
                new AmountComponents(24f, "Square"),
                new AmountComponents(0.5f, "Kilogram")
        ));
        ConversionProfile cp = ConversionProfile.create("testCpForValue", amounts);
        // The unchecked casts let units returned by the lookup be handled as one quantity type Q
        // so they can be passed to getEqAmountQuantity.
        Unit<Q> bUnit = (Unit<Q>) UnitHelper.lookup("Batch");
        Unit<Q> sUnit = (Unit<Q>) UnitHelper.lookup("Square");
        Unit<Q> gUnit = (Unit<Q>) UnitHelper.lookup("Gram");
        Unit<Q> kUnit = (Unit<Q>) UnitHelper.lookup("Kilogram");
        // Newton is not among the profile's three components, so its logged result shows what the
        // profile returns for a unit it was not built from.
        Unit<Q> nUnit = (Unit<Q>) Units.NEWTON;
        logger_c.error("cp.getEqAmountQuantity: bUnit = {}, sUnit = {}, gUnit = {}, kUnit = {}, nUnit = {}",
                cp.getEqAmountQuantity(bUnit), cp.getEqAmountQuantity(sUnit),
                cp.getEqAmountQuantity(gUnit), cp.getEqAmountQuantity(kUnit),
                cp.getEqAmountQuantity(nUnit));
        // The profile is discarded right after its lookups, before the unrelated time check, and
        // the rollback at the end undoes the open database transaction.
        cp.discard(false);
        Amount a = AmountFactory.createTime("2 Seconds");
        // Compares the unit parsed from the text "2 Seconds" with the library's own second unit,
        // logging both units and the equals result.
        logger_c.error("a = {}, a.u = {}, u = {}, a.u.equals(u) = {}", a, a.getUnit(), Units.SECOND, a.getUnit().equals(Units.SECOND));
        DbGraphIf.getInstance().rollbackTransaction();
    }
    public <Q extends Quantity<Q>> void testUnitFramework() {
        Unit<Q> bUnit = (Unit<Q>) UnitHelper.lookup("Batch");
        Unit<Q> sUnit = (Unit<Q>) UnitHelper.lookup("Square");
        // Only the two looked-up units are null-checked here; the mass units further down are used
        // without a check.
        if ((bUnit != null) && (sUnit != null)) {
            // Logs both the helper's compatibility test and the library's isEquivalentTo for the
            // same pair, together with each unit's system unit, base units and dimension, so the
            // two answers can be compared.
            logger_c.error("bUnit = {}, sUnit = {}, isCompatible = {}, isEquivalentTo = {}, " +
                            "bUnit: systemUnit = {}, baseUnit = {}, dim = {}, " +
                            "sUnit: systemUnit = {}, baseUnit = {}, dim = {}, " +
                            "sUnit==s.systemUnit = {}",
                    bUnit, sUnit, UnitHelper.isCompatible(bUnit, sUnit), bUnit.isEquivalentTo(sUnit),
                    bUnit.getSystemUnit(), bUnit.getBaseUnits(), bUnit.getDimension(),
                    sUnit.getSystemUnit(), sUnit.getBaseUnits(), sUnit.getDimension(),
                    sUnit.equals(sUnit.getSystemUnit()));
        }
        else {
            logger_c.error("NULL");
        }
        Unit<Q> gUnit = (Unit<Q>) UnitHelper.lookup("Gram");
        Unit<Q> kUnit = (Unit<Q>) UnitHelper.lookup("Kilogram");
        Unit<Q> nUnit = (Unit<Q>) Units.NEWTON;
        // Gram and Kilogram are expected to share a dimension; Newton is included as a unit of a
        // different dimension to compare against.
        logger_c.error("g-kg: isCompatible = {}, isEquivalentTo = {}, " +
                "gUnit: systemUnit = {}, baseUnit = {}, dim = {}, " +
                "kUnit: systemUnit = {}, baseUnit = {}, dim = {}, " +
                "nUnit: systemUnit = {}, baseUnit = {}, dim = {}",
                UnitHelper.isCompatible(gUnit, kUnit), gUnit.isEquivalentTo(kUnit),
                gUnit.getSystemUnit(), gUnit.getBaseUnits(), gUnit.getDimension(),
                kUnit.getSystemUnit(), kUnit.getBaseUnits(), kUnit.getDimension(),
                nUnit.getSystemUnit(), nUnit.getBaseUnits(), nUnit.getDimension());
    }

    public void testPdfFont() {
        String fontPath = "C:\\Windows\\Fonts\\NotoSans-Regular.ttf";

        // try-with-resources closes the document even when loading the font or saving throws.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);

            // A Type 0 font is loaded from a TrueType file and embedded in this document, so the
            // glyphs in the text below must exist in that font file.
            PDType0Font font = PDType0Font.load(document, new File(fontPath));
            // The content stream is closed by its own try block before save() runs, so the page's
            // drawing operators are written out before the document is saved.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                contentStream.beginText();
                contentStream.setFont(font, 12);
                // PDF coordinates start at the lower-left corner in points; a default PDPage is
                // Letter size (612 by 792), so 700 places the line near the top.
                contentStream.newLineAtOffset(100, 700);
                // showText throws an unchecked IllegalArgumentException for a character the font
                // cannot encode, and the IOException catch below does not handle that.
                contentStream.showText("This is a test with Noto Sans font and U+2154: \u2154");
                contentStream.endText();
            }

            document.save("D:\\data\\CuttingBoard\\export\\output.pdf");
        } catch (IOException e) {
            // Only I/O failures are caught, and they are printed to standard error instead of
            // going through the class logger.
            e.printStackTrace();
        }
    }

    /**
     * Creating a Stage must happen on the JavaFX Application Thread, so this method only works
     * when called from that thread.
     */
    public void testSearchableListView() {
        // Example list of items
        ObservableList<String> items = FXCollections.observableArrayList(
                "Apple", "Banana", "Cherry", "Date", "Fig", "Grape", "Kiwi"
        );

        // Create a ListView
        javafx.scene.control.ListView<String> listView = new javafx.scene.control.ListView<>();
        listView.setItems(items);

        // Create a TextField for the search box
        javafx.scene.control.TextField searchField = new javafx.scene.control.TextField();
        searchField.setPromptText("Search...");

        // Create a filtered list to handle search filtering
        javafx.collections.transformation.FilteredList<String> filteredList = new javafx.collections.transformation.FilteredList<>(items, s -> true);

        // Add a listener to the search field to filter items
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each text change installs a new predicate that captures newValue, and the
            // FilteredList re-evaluates every item against it; for example typing AP lowercases to
            // ap and leaves Apple and Grape visible.
            filteredList.setPredicate(item -> {
                // If the search text is empty, display all items
                if (newValue == null || newValue.isEmpty()) {
                    // Null or empty text shows the full list again, the same as the initial
                    // always-true predicate.
                    return true;
                }
                // Check if the item matches the search text (case-insensitive)
                String lowerCaseNewValue = newValue.toLowerCase();
                // Both sides are lowercased, so the match ignores case and can occur anywhere in
                // the item, not just at its start.
                return item.toLowerCase().contains(lowerCaseNewValue);
            });
        });

        // Set the filtered list to the ListView
        listView.setItems(filteredList);

        // Create a VBox layout to hold the search field and list view
        VBox vbox = new VBox(searchField, listView);

        // Create a scene with the VBox layout
        Scene scene = new Scene(vbox, 400, 300);

        // Create a stage and set the scene
        Stage stage = new Stage();
        stage.setTitle("Searchable ListView");
        stage.setScene(scene);

        // Show the stage
        stage.show();

    }

    /**
     * Deletes any earlier s1 and s2 vertices, each in its own committed threaded transaction, then
     * creates both again from two threads sharing one transaction and reads them back after
     * committing.
     */
    public void testThreaded() {
        DbGraphIf db = DbGraphIf.getInstance();
        String descriptor1 = "s1";
        String descriptor2 = "s2";
        // Looks up by descriptor; null means no such vertex exists and the removal step is
        // skipped.
        Seasonal s = DbGraphIf.get(Seasonal.class, descriptor1);
        if (s != null) {
            logger_c.debug("Removing {} = {}", descriptor1, s.getClass().getSimpleName());
            WrappedFramedGraph wfg = db.createThreadedTransaction();
            db.removeVertex(s.hashCode());
            DbGraphIf.commitThreadedTransaction(wfg);
        }
        s = DbGraphIf.get(Seasonal.class, descriptor2);
        if (s != null) {
            logger_c.debug("Removing {} = {}", descriptor2, s.getClass().getSimpleName());
            WrappedFramedGraph wfg = db.createThreadedTransaction();
            db.removeVertex(s.hashCode());
            DbGraphIf.commitThreadedTransaction(wfg);
        }
        // One threaded transaction is shared by both worker threads, so both new vertices belong
        // to the same commit.
        WrappedFramedGraph wfg = db.createThreadedTransaction();
        // Create threads for each operation
        Thread t1 = new Thread(() -> {
            // t1 uses addFramedVertex and relies on it for any type property, and its property
            // keys are logged so they can be compared with t2's.
            Seasonal s1 = wfg.addFramedVertex(Seasonal.dbInitializer_c);
            if (s1 != null) {
                s1.setDescriptor(descriptor1);
                logger_c.debug("Created {}: {}, {}", descriptor1, s1.getDescriptor(), s1.getClass().getSimpleName());
                s1.getPropertyKeys().forEach(k -> logger_c.debug("{} = {}", k, s1.getProperty(k)));
            }
        });

        Thread t2 = new Thread(() -> {
            // t2 uses the explicit variant and writes the ferma_type property with the class name
            // itself, so the logged keys show what each creation path stores.
            Seasonal s2 = wfg.addFramedVertexExplicit(Seasonal.dbInitializer_c);
            if (s2 != null) {
                s2.setDescriptor(descriptor2);
                s2.setProperty("ferma_type", Seasonal.class.getName());
                logger_c.debug("Created {}: {}, {}", descriptor2, s2.getDescriptor(), s2.getClass().getSimpleName());
                s2.getPropertyKeys().forEach(k -> logger_c.debug("{} = {}", k, s2.getProperty(k)));
            }
        });

        // Start the threads
        t1.start();
        // Both threads run at the same time against the shared transaction, so the order in which
        // the two vertices are created is not fixed.
        t2.start();
        // Wait for all threads to finish
        try {
            // Joining both threads before the commit ensures both vertices have been added to the
            // transaction when it is committed.
            t1.join();
            t2.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // After the commit, each descriptor is looked up again through DbGraphIf to check that the
        // vertex can be found outside the worker threads.
        DbGraphIf.commitThreadedTransaction(wfg);
        s = DbGraphIf.get(Seasonal.class, descriptor1);
        if (s != null) {
            logger_c.debug("Found {} = {}", descriptor1, s.getClass().getSimpleName());
            // s is reassigned later, so it is copied into an effectively final local that the
            // lambda below can capture.
            Seasonal found = s;
            s.getPropertyKeys().forEach(k -> logger_c.debug("{} = {}", k, found.getProperty(k)));
        }
        s = DbGraphIf.get(Seasonal.class, descriptor2);
        if (s != null) {
            logger_c.debug("Found {} = {}", descriptor2, s.getClass().getSimpleName());
            Seasonal found = s;
            s.getPropertyKeys().forEach(k -> logger_c.debug("{} = {}", k, found.getProperty(k)));
        }
    }

    public void testConversionProfileCvsImport() {
        // A null file means no file was chosen, and then nothing is imported.
        File file = XmlImportable.getUserSelectedImportFile(null);
        if (file != null) {
            // The file name has to be stored on the shared ConversionProfile instance first,
            // because importProvisioningCsv takes no argument and works from that stored name.
            ConversionProfile.getInstance().setExternalFileName(file.getAbsolutePath());
            List<? extends CsvAbled> cps = ConversionProfile.getInstance().importProvisioningCsv();
            // Logs the number of imported records, or null when the import returned no list.
            logger_c.debug("CSV conversion profile import count = {}", (cps != null) ? cps.size() : null);
        }
    }
    public void testAmountParsing() {
        // Each sample is split by atomizeComplex; the first two log lines read index 0 and 1
        // directly and print nada in place of a third part when the result does not have exactly
        // three.
        String text = "1.2 15.5 fl oz (16.9 fl oz or 500 ml)";
        String[] x = Amount.atomizeComplex(text);
        logger_c.debug("text = {}, l = {}, [0] = {}, [1] = {}, [2] = {}", text, x.length, x[0], x[1], (x.length == 3) ? x[2] : "nada");
        text = "1 16 fl oz bottle";
        x = Amount.atomizeComplex(text);
        logger_c.debug("text = {}, l = {}, [0] = {}, [1] = {}, [2] = {}", text, x.length, x[0], x[1], (x.length == 3) ? x[2] : "nada");
        // This sample and the next add trailing text after the unit, and their log lines check for
        // a null result before reading the parts.
        text = "1 16 fl oz bottle of";
        x = Amount.atomizeComplex(text);
        logger_c.debug("text = {}, l = {}, [0] = {}, [1] = {}, [2] = {}", text, (x != null) ? x.length : null, (x != null) ? x[0] : null, (x != null) ? x[1] : null, (x != null) ? x[2] : null);
        text = "1 cup, coarse grain";
        x = Amount.atomizeComplex(text);
        logger_c.debug("text = {}, l = {}, [0] = {}, [1] = {}, [2] = {}", text, (x != null) ? x.length : null, (x != null) ? x[0] : null, (x != null) ? x[1] : null, (x != null) ? x[2] : null);
    }

    /**
     * Builds six inline script blocks of type application/ld+json that differ in layout, and logs
     * what parseRecipeSchema extracts from each one.
     */
    public void testSchemaExtraction() {
        String tSLNA, tMLNA, tSLWA, tMLWA, tMLE, tSLNC;
        String name = "The";
        // A single-line object, preceded by a closing script tag, inside a graph wrapper, with
        // bracket and brace placeholders after the name.
        tSLNA = "</script>\n" +
                "    <script  type=\"application/ld+json\"  id=\"goof\" >{graph[ {\"@context\":\"https://schema.org\",\"@type\":\"Recipe\",\"name\":\"" + name + "\",[x]{y}}]}</script>\n";
        // The same content spread over several lines, with the placeholders nested inside each
        // other.
        tMLNA = "       <script type=\"application/ld+json\">\n" +
                "{\n" +
                "    \"@context\": \"https://schema.org/\",\n" +
                "    \"@type\": \"Recipe\",\n" +
                "    \"name\":\"" + name + "\",[x{y}]\n" +
                "    }\n" +
                "    </script>\n";
        // A single-line array holding the Recipe object followed by a second object of another
        // type.
        tSLWA = "<script type=\"application/ld+json\">[{\"@context\":\"http://schema.org\",\"@type\":\"Recipe\",\"name\":\"" + name + "\",{y}[x]}, {\"@context\":\"http://schema.org\",\"@type\":\"BreadcrumbList\",\"itemListElement\":[z]}]</script>\n";
        // A multi-line array where @type is itself an array containing Recipe, and the script tag
        // carries id and class attributes.
        tMLWA = "<script id=\"goof\" class=\"comp goof-schema mntl-schema-unified\" type=\"application/ld+json\">[\n" +
                "{\n" +
                "\"@context\": \"http://schema.org\",\n" +
                "\"@type\": [\"Recipe\"]\n" +
                ",\"name\":\"" + name + "\",[x{y}]\n" +
                "}\n]" +
                "</script>\n";
        // The Recipe object is the second entry of an @graph array, after an Article entry.
        tMLE = "<script type=\"application/ld+json\">{\n" +
                "  \"@context\": \"https://schema.org\",\n" +
                "  \"@graph\": [\n" +
                "      {\n" +
                "         \"@type\": \"Article\",\n" +
                "      },\n" +
                "      {\n" +
                "         \"@type\": \"Recipe\",\n" +
                "         \"name\":\"" + name + "\",[x{y}]\n" +
                "      }\n" +
                "  ]\n" +
                "}</script>\n";
        // A single-line object in which @context comes last, after the Recipe fields.
        tSLNC= "<script id=\"json-ld\" type=\"application/ld+json\">{\"@type\":\"Recipe\",\"name\":\"" + name + "\",{y}[x],\"@context\":\"http://schema.org\"}</script>\n";

        logger_c.debug("tSLNA parse = {}", RegExp.parseRecipeSchema(tSLNA));
        logger_c.debug("tMLNA parse = {}", RegExp.parseRecipeSchema(tMLNA));
        logger_c.debug("tSLWA parse = {}", RegExp.parseRecipeSchema(tSLWA));
        logger_c.debug("tMLWA parse = {}", RegExp.parseRecipeSchema(tMLWA));
        logger_c.debug("tMLE parse = {}", RegExp.parseRecipeSchema(tMLE));
        logger_c.debug("tSLNC parse = {}", RegExp.parseRecipeSchema(tSLNC));
    }

    public void testRegeneration() {
        try {
            Provision provision = Provision.getInstance();
            // Regeneration is started through the UI controller only when Provision reports that
            // one is needed; any exception is printed to standard error.
            if (provision.detectRegeneration()) {
                ControllerCuttingBoard.getController().startRegeneration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
