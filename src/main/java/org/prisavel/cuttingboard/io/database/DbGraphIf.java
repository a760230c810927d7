/*
 * Gives the application one gateway to an embedded JanusGraph database, and also stores itself as
 * a framed vertex that holds database metadata: descriptor, version, start time and status flags.
 * getInstance opens the graph and runs initialize on first use. initialize creates the metadata
 * vertex when the schema or vertex is missing; later calls look that vertex up again. open fills
 * the static JanusGraph, Ferma framed graph and traversal source fields that the query helpers
 * read, so it must run before any query. Class-based lookups match the "ferma_type" property
 * against a class's full name, and single-result lookups return null when nothing matches or an
 * argument is invalid. Commits and rollbacks act on the shared framed graph or on a
 * caller-supplied threaded view.
 */
package org.prisavel.cuttingboard.io.database;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.prisavel.cuttingboard.utility.Utility.getGrandCallerMethodName;
import static org.prisavel.cuttingboard.utility.Utility.getLastDotted;
import static org.prisavel.cuttingboard.utility.Utility.logException;
import static org.prisavel.cuttingboard.utility.Utility.out;

import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.DelegatingFramedGraph;
import com.syncleus.ferma.FramedGraph;
import com.syncleus.ferma.VertexFrame;
import com.syncleus.ferma.WrappedFramedGraph;
import com.syncleus.ferma.annotations.GraphElement;

import dorkbox.version.Version;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.util.Strings;
import org.apache.tinkerpop.gremlin.driver.Cluster;
import org.apache.tinkerpop.gremlin.driver.remote.DriverRemoteConnection;
import org.apache.tinkerpop.gremlin.process.traversal.AnonymousTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.Scope;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.ser.Serializers;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.StatusCode;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.io.database.link.DbLink;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.utility.AppSerializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.cooking.FoodGroup;
import org.prisavel.cuttingboard.model.cooking.NutrientRetentionFactor;
import org.prisavel.cuttingboard.model.cooking.RetentionFactor;
import org.prisavel.cuttingboard.model.cooking.YieldFactor;
import org.prisavel.cuttingboard.model.diet.Dri;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.recipe.Directions;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.Matrix;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphException;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.RelationType;
import org.janusgraph.core.attribute.Text;
import org.janusgraph.core.schema.JanusGraphIndex;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.janusgraph.core.schema.RelationTypeIndex;
import org.janusgraph.diskstorage.PermanentBackendException;
import org.janusgraph.diskstorage.StandardIndexProvider;
import org.janusgraph.diskstorage.StandardStoreManager;
import org.janusgraph.graphdb.configuration.GraphDatabaseConfiguration;
import org.janusgraph.graphdb.tinkerpop.io.JanusGraphP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.unit.AlternateUnit;
import tech.units.indriya.unit.BaseUnit;
import tech.units.indriya.unit.ProductUnit;
import tech.units.indriya.unit.TransformedUnit;

/**
 * A Ferma vertex frame as well as the database gateway: the instance methods that read or write
 * properties act on the metadata vertex this frame wraps, while graph handles and query helpers
 * live in static state shared by all instances.
 */
@GraphElement
public final class DbGraphIf extends AbstractVertexFrame implements DbSchemaIf {

  /**
   * One row of getRelationMetaData or getIndexMetaData: className is a category label for the row,
   * count is its zero-based position within that category, and descriptor is the schema element's
   * name.
   */
  public record DbManagedMetric(String className, Integer count, String descriptor)
  {
  }

  /**
   * One property key as reported by getProperyKeyMetaData, with its cardinality and data type
   * turned into text by their toString methods.
   */
  public record DbPropertyMetric(String descriptor, String cardinality, String dataType)
  {
  }

  /**
   * Holder idiom: the JVM builds singleInstance once, on first access to SingletonSupport, under
   * class-initialization locking. That object is not bound to any graph element; getInstance uses
   * it only to call initialize.
   */
  private static class SingletonSupport {
    private static final DbGraphIf singleInstance = new DbGraphIf();
  }

  /**
   * The first call runs initialize and returns the frame it yields, which wraps the stored
   * metadata vertex. Later calls fetch that vertex again through get(), so each call runs a
   * traversal. clear() sets initialized back to false, which makes the next call run initialize
   * again.
   */
  public static DbGraphIf getInstance() {
    final DbGraphIf dbIf;
    if (!initialized) {
      // initialize touches only static graph state and helpers, so it can run on the unbound
      // holder instance; the frame it returns, not the holder, is handed to callers.
      dbIf = SingletonSupport.singleInstance.initialize();
      initialized = true;
    } else {
      dbIf = get();
    }
    return dbIf;
  }

  // Class and static variables ============================================================================================================================

  private static final Class<?> class_c  = MethodHandles.lookup().lookupClass();
  /**
   * Simple name of this class, which doubles as the dialog title in validateVersions and as the
   * schema node name dbNodeDbGraphIf_c.
   */
  public static final String         title_c           = class_c.getSimpleName();
  private static final Logger          logger_c          = LoggerFactory.getLogger(class_c);
  /**
   * Runs inside createVertex when initialize makes the metadata vertex. It writes the application
   * version, the current instant as startTime, false for both status flags, and the cached
   * test-mode flag, so a test mode set before first boot is carried into the new vertex.
   */
  private static final ClassInitializer<DbGraphIf> dbInitializer_c = new DbClassInitializer<>(DbGraphIf.class) {
    @Override
    public void initalize(DbGraphIf db) {
      db.setProperty("descriptor", title_c);
      db.setProperty("version", Provision.getInstance().getVersion());
      db.setProperty("startTime", Instant.now());
      db.setProperty("initialized", false);
      db.setProperty("cleaned", false);
      db.setProperty("testMode", isCachedTestMode);
    }
  };
  public static final String         graphDbDirectoryName_c = "miteto";
  /**
   * First shorthand name of the Lucene index provider, written by open as the backend of the
   * "search" index configuration.
   */
  public static final String         lucene_c          = StandardIndexProvider.LUCENE.getShorthands().iterator().next();
  /**
   * Name of the index configuration; open builds keys from INDEX_NS plus ".search.backend" and
   * ".search.directory".
   */
  private static final String indexConfigName_c = "search";
  /**
   * Passed to isSchemaInDb and addSchema in initialize to test for, and install, this class's
   * schema.
   */
  public static final String         dbNodeDbGraphIf_c = title_c;

  /**
   * Process-wide flag saying whether getInstance has already run initialize. It is separate from
   * the "initialized" property stored in the vertex, which isInitialized and setInitialized read
   * and write.
   */
  private static volatile Boolean initialized  = false;
  /**
   * isTestMode reads this value only while initialized is false and reads the stored vertex
   * property after that; setTestMode always updates it.
   */
  private static volatile Boolean isCachedTestMode = false; //during initial boot, external, test mode identifier
  /**
   * Null until open succeeds and again after close; isOpen tests only this field. fg and g are
   * built from it in open.
   */
  private static JanusGraph       janusGraph   = null;
  /**
   * Ferma view over janusGraph that frames vertices and edges as Java classes; the static query
   * helpers and commitTransaction go through it.
   */
  private static FramedGraph      fg           = null;
  /**
   * Plain Gremlin source over janusGraph, used by the count and property-value helpers when no
   * framing is needed; getCount returns 0 while it is null.
   */
  private static GraphTraversalSource                  g            = null;
  /**
   * Set by each call to getRemoteTraversal, which replaces any earlier value.
   */
  private static Cluster                               cluster;

  /**
   * Read by isCommitEnabled and changed by setCommitEnabled.
   */
  private static Boolean commitEnabled = true;
  // Accessors =========================================================================================================================================

  public Instant getCreationTime() {
    // Returns the instant the initializer stored as "startTime", unless setCreationTime has
    // overwritten it since.
    return this.getProperty("startTime");
  }

  public void setCreationTime(Instant instant) {
    this.setProperty("startTime", instant);
  }

  /**
   * Falls back to "0.0.0" when reading the property throws IllegalArgumentException. That value
   * still passes the leading-digit test in validateVersions: with application version 1.4.2 the
   * comparison yields "newer" and the user is asked what to do.
   */
  public String getVersion() {
    String version = "0.0.0";
    try {
      version = this.getProperty("version");
    } catch (IllegalArgumentException e) {
      if (logger_c.isWarnEnabled()) {
        // The localized template receives the class-level initialized flag, the version text so
        // far, the application version, the exception text, a line ending and the stack trace.
        logger_c.warn(MessageFormat.format(TextI18n.getString("Database.PROPERTY_ACCESS_FAILURE"), initialized, version,
            Provision.getInstance().getVersion(), e.toString(), Lit.eol_c, (Object[]) e.getStackTrace()));
      }
    }
    return version;
  }

  public void setVersion(String version) {
    this.setProperty("version", version);
  }

  /**
   * Reads the flag stored in the vertex, not the static initialized field, and returns false when
   * the read throws IllegalArgumentException.
   */
  public Boolean isInitialized() {
    Boolean isInitialized = false;
    try {
      isInitialized = this.getProperty("initialized");
    } catch (IllegalArgumentException e) {
      if (logger_c.isWarnEnabled()) {
        logger_c.warn(MessageFormat.format(TextI18n.getString("Database.PROPERTY_ACCESS_FAILURE"), initialized, getVersion(),
            Provision.getInstance().getVersion(), e.toString(), Lit.eol_c, (Object[]) e.getStackTrace()));
      }
    }
    return isInitialized;
  }

  public void setInitialized(Boolean value) {
    this.setProperty("initialized", value);
  }

  /**
   * Same pattern as isInitialized: the stored "cleaned" flag, or false when reading it throws
   * IllegalArgumentException.
   */
  public Boolean isCleaned() {
    Boolean isCleaned = false;
    try {
      isCleaned = this.getProperty("cleaned");
    } catch (IllegalArgumentException e) {
      if (logger_c.isWarnEnabled()) {
        logger_c.warn(MessageFormat.format(TextI18n.getString("Database.PROPERTY_ACCESS_FAILURE"), initialized, getVersion(),
            Provision.getInstance().getVersion(), e.toString(), Lit.eol_c, (Object[]) e.getStackTrace()));
      }
    }
    return isCleaned;
  }

  public void setCleaned(Boolean value) {
    this.setProperty("cleaned", value);
  }

  /**
   * Before initialization the vertex does not exist yet, so the cached flag answers. Afterwards
   * the stored property answers, and reading it goes through getInstance, which costs a lookup.
   */
  public static Boolean isTestMode() {
    Boolean isTestMode = false;
    // Uses the static flag rather than isOpen, because the graph can be open before the metadata
    // vertex has been fetched.
    if (initialized) {
      try {
        isTestMode = getInstance().getProperty("testMode");
      } catch (IllegalArgumentException e) {
        if (logger_c.isWarnEnabled()) {
          logger_c.warn(MessageFormat.format(TextI18n.getString("Database.PROPERTY_ACCESS_FAILURE"), initialized, getInstance().getVersion(),
              Provision.getInstance().getVersion(), e.toString(), Lit.eol_c, (Object[]) e.getStackTrace()));
        }
      }
    } else {
      if (isCachedTestMode) {
        isTestMode = true;
      }
    }
    return isTestMode;
  }

  /**
   * Always updates the cache, but writes the vertex only once initialization has run. A value set
   * before boot reaches the database only when initialize creates a new vertex through
   * dbInitializer_c.
   */
  public static void setTestMode(Boolean value) {
    isCachedTestMode = value;
    if (initialized) {
      getInstance().setProperty("testMode", value);
    }
  }

  // Constructors ======================================================================================================================================

  public DbGraphIf() {
    super();
  }

  // Methods ===========================================================================================================================================
  @Override
  public Logger getLogger() {
    return logger_c;
  }

  @Override
  public JanusGraph getJanusGraph() {
    return janusGraph;
  }

  /**
   * fg is static, so every DbGraphIf instance returns the same framed graph.
   */
  public FramedGraph getFramedGraph() {
    return fg;
  }

  public GraphTraversalSource getTraversalSource() {
    return g;
  }

  public Boolean isCommitEnabled() {
    return commitEnabled;
  }
  /**
   * Commits the current transaction right after changing the flag, so pending work is flushed at
   * the moment of the switch.
   */
  public void setCommitEnabled(Boolean enabled) {
    commitEnabled = enabled;
    commitTransaction();
  }

// LIFECYCLE =========================================================================

  public DbGraphIf initialize() {
    // Opens the database if needed, then takes one of three paths. With no schema it marks first
    // boot, installs the schema and creates the metadata vertex. With a schema but no DbGraphIf
    // vertex it marks first boot and recreates the vertex. Otherwise it clears the first-boot flag
    // and reuses the existing vertex. It ends by logging the version and the creation time.
    DbGraphIf dbIf;
    String message = null;
    if (logger_c.isDebugEnabled()) { logger_c.debug("Initializing ..."); }

    // open (or create) graph database
    if (!isOpen()) open();

    // does schema exist in this version of the database?
    Boolean isSchemaInDb = isSchemaInDb(dbNodeDbGraphIf_c);
    // Having no schema for this class in the database means it is a fresh database.
    if (!isSchemaInDb) {

      Provision.setFirstBoot(TRUE);
      // The schema must exist before the vertex is created: open turns on schema constraints and
      // sets automatic type creation to "none", so labels and properties the schema does not
      // declare are rejected.
      addSchema(dbNodeDbGraphIf_c);
      dbIf = createVertex(dbInitializer_c);
      // Commits so the new vertex is persisted before later calls read it through get().
      commitTransaction();

      message = "Database Interface, DbGraphIf, now present in database: " + isSchemaInDb.toString();
    } else {
      // The schema exists but no DbGraphIf vertex is left, so this also counts as a first boot and
      // only the vertex is rebuilt, not the schema.
      if (getAll().size() == 0) {
        Provision.setFirstBoot(TRUE);
        dbIf = createVertex(dbInitializer_c);
        commitTransaction();
        message = "Database Interface, DbGraphIf, present in database: repopulation necessary since no vertices found";
      } else {
        Provision.setFirstBoot(FALSE);
        // The stored vertex is kept; its version and creation time come from the earlier boot that
        // created it.
        dbIf = get();
        message = "Database Interface, DbGraphIf, present in database: with non-zero vertex population";

      }
    }

    String dbVersionText = dbIf.getVersion();
    if (logger_c.isInfoEnabled()) {
      // The stored Instant is converted to the system default zone only for display in the log.
      logger_c.info("{}; version = {}, creation = {}", message, dbVersionText, dbIf.getCreationTime().atZone(ZoneId.systemDefault()));
    }

    return dbIf;
  }

  // VALIDATION ========================================================================

  public StatusCode validateVersions()
  {
    // Returns success_c when the versions are equal or cannot be parsed. It returns regenerate_c,
    // success_c or cancelled_c according to the button the user picks when they differ, and
    // cancelled_c outside test mode when either version does not start with a digit.
    StatusCode statusCode = StatusCode.success_c;
    String dbVersionText        = this.getVersion();
    String appVersionComparitiveText = "";
    String appVersionText            = Provision.getInstance().getVersion();

    if (logger_c.isInfoEnabled()) { logger_c.info("Versions: application = {}, database = {}", appVersionText, dbVersionText); }

    // Compares versions only when both strings begin with a digit; any other text skips comparison
    // and the dialog entirely.
    if (Character.isDigit(appVersionText.charAt(0)) && Character.isDigit(dbVersionText.charAt(0))) {
      try {
        // Example: application 2.1.0 against database 2.0.3 gives a positive compareTo result, so
        // the text becomes "newer"; swapping them gives "older".
        Version appVersion = new Version(appVersionText);
        Version dbVersion  = new Version(dbVersionText);
        int result            = appVersion.compareTo(dbVersion);
        // Equal versions leave the comparison text empty, which skips the dialog below and keeps
        // success_c.
        if (result != 0) {
          if (result > 0) {
            appVersionComparitiveText = "newer";
          } else {
            appVersionComparitiveText = "older";
          }
        }
      } catch (Exception e) {
        // A parse failure is logged and leaves the comparison text empty, so no dialog is shown
        // and the result stays success_c.
        logException(e);
      }

      if (Strings.isNotBlank(appVersionComparitiveText)) {
        String msg;
        Optional<ButtonType>       opt;

        // The buttons are identified later by object identity, so the locally created instances
        // must be the ones passed to the dialog.
        ButtonType regenerateButton = new ButtonType("Regenerate");
        ButtonType continueButton   = new ButtonType("Continue");
        ButtonType quitButton       = new ButtonType("Quit");

        // LinkedHashSet keeps insertion order, so the dialog receives the buttons as Regenerate,
        // Continue, Quit.
        Set<ButtonType> buttons = new LinkedHashSet<>(3);
        buttons.add(regenerateButton);
        buttons.add(continueButton);
        buttons.add(quitButton);

        // Template arguments in order: application version, "newer" or "older", database version,
        // and the artifact directory from preferences.
        msg = MessageFormat.format(TextI18n.getString("Database.VERSION_MISMATCH"), appVersionText, appVersionComparitiveText, dbVersionText, Preference.getInstance().getArtifactDirectory());
        opt = UiUtility.issueUserConfirmation(title_c, "Data Mismatch", msg, buttons);
        // Regenerate maps to regenerate_c, Continue to success_c and Quit to cancelled_c; any
        // other result leaves the initial success_c.
        if (opt.get() == regenerateButton) {
          statusCode = StatusCode.regenerate_c;
        } else if (opt.get() == continueButton) {
          statusCode = StatusCode.success_c;
        } else if (opt.get() == quitButton) {
          statusCode = StatusCode.cancelled_c;
        }

        if (logger_c.isInfoEnabled()) { logger_c.info("User chose {} action for version mismatch between application and database", statusCode); }
      }  // end-if-version-not-identical
    } else {
      // Test mode tolerates version text that does not begin with a digit; otherwise the caller
      // gets cancelled_c.
      if (!isTestMode()) {
        statusCode = StatusCode.cancelled_c;
      }

    }
    return statusCode;
  }

  // DATABASE ==========================================================================
  public void setBatch(Boolean value) {
    // Changes the storage batch-loading option through a management transaction; the Boolean is
    // written as its text "true" or "false", and the commit applies it.
    JanusGraphManagement mgmt = janusGraph.openManagement();
    mgmt.set(GraphDatabaseConfiguration.STORAGE_BATCH.toStringWithoutRoot(), value.toString());
    mgmt.commit();

  }

  /**
   * Static and field-based, so it reports false both before the first successful open and after
   * close.
   */
  public static Boolean isOpen() {
    return (janusGraph != null);
  }

  public Graph open()
  {
    // The storage directory and the index directory both come from Provision.
    Provision p                  = Provision.getInstance();
    String                       dbLocation         = p.getGraphDbLocation();

    try {
      String serializerName_c = AppSerializer.managedName_c;

      // With SCHEMA_CONSTRAINTS true and AUTO_TYPE "none", every label and property key must be
      // declared in the schema beforehand. Each "attributes.custom.attributeN" pair registers one
      // value class with the application serializer, so values of those classes can be stored as
      // properties. If building or opening throws, the assignment does not happen and janusGraph
      // keeps its previous value, null on a first open.
      janusGraph = JanusGraphFactory.build()
              // gremlin
              .set(GraphDatabaseConfiguration.GREMLIN_GRAPH.toStringWithoutRoot(), "org.janusgraph.core.JanusGraphFactory")

              // berkeley
              .set(GraphDatabaseConfiguration.STORAGE_BACKEND.toStringWithoutRoot(), StandardStoreManager.BDB_JE.getFirstStoreShorthand())
              .set(GraphDatabaseConfiguration.STORAGE_DIRECTORY.toStringWithoutRoot(), dbLocation)
              .set("storage.berkeleyje.cache-percentage", Preference.getInstance().getDbCachePercent()) // % of free memory in JVM allocated for Berkeley

              // schema
              .set(GraphDatabaseConfiguration.SCHEMA_CONSTRAINTS.toStringWithoutRoot(), true)
              .set(GraphDatabaseConfiguration.AUTO_TYPE.toStringWithoutRoot(), "none")

              // lucene
              .set(GraphDatabaseConfiguration.INDEX_NS.toStringWithoutRoot() + "." +
                      indexConfigName_c + ".backend", lucene_c)
              .set(GraphDatabaseConfiguration.INDEX_NS.toStringWithoutRoot() + "." +
                      indexConfigName_c + ".directory", p.getIndexingBackEndLocation())

              // remote connection
              .set("gremlin.remote.remoteConnectionClass", "org.apache.tinkerpop.gremlin.driver.remote.DriverRemoteConnection")
              .set("gremlin.remote.driver.clusterFile", p.getGremlinRemoteConfigFileNameOnHost())
              .set("gremlin.remote.driver.sourceName", "g")

              // class serialization
              .set("attributes.custom.attribute1.attribute-class", Amount.managedName_c)
              .set("attributes.custom.attribute1.serializer-class", serializerName_c)
              .set("attributes.custom.attribute2.attribute-class", Matrix.managedName_c)
              .set("attributes.custom.attribute2.serializer-class", serializerName_c)
              .set("attributes.custom.attribute3.attribute-class", Directions.managedName_c)
              .set("attributes.custom.attribute3.serializer-class", serializerName_c)
              .set("attributes.custom.attribute4.attribute-class", FoodNutrient.managedName_c)
              .set("attributes.custom.attribute4.serializer-class", serializerName_c)
              .set("attributes.custom.attribute5.attribute-class", NutritionSummary.managedName_c)
              .set("attributes.custom.attribute5.serializer-class", serializerName_c)
              .set("attributes.custom.attribute6.attribute-class", Serving.managedName_c)
              .set("attributes.custom.attribute6.serializer-class", serializerName_c)
              .set("attributes.custom.attribute7.attribute-class", AlternateUnit.class.getName())
              .set("attributes.custom.attribute7.serializer-class", serializerName_c)
              .set("attributes.custom.attribute8.attribute-class", BaseUnit.class.getName())
              .set("attributes.custom.attribute8.serializer-class", serializerName_c)
              .set("attributes.custom.attribute9.attribute-class", TransformedUnit.class.getName())
              .set("attributes.custom.attribute9.serializer-class", serializerName_c)
              .set("attributes.custom.attribute10.attribute-class", Dri.class.getName())
              .set("attributes.custom.attribute10.serializer-class", serializerName_c)
              .set("attributes.custom.attribute11.attribute-class", ArrayList.class.getName())
              .set("attributes.custom.attribute11.serializer-class", serializerName_c)
              .set("attributes.custom.attribute12.attribute-class", LinkedList.class.getName())
              .set("attributes.custom.attribute12.serializer-class", serializerName_c)
              .set("attributes.custom.attribute13.attribute-class", LinkedHashSet.class.getName())
              .set("attributes.custom.attribute13.serializer-class", serializerName_c)
              .set("attributes.custom.attribute14.attribute-class", HashSet.class.getName())
              .set("attributes.custom.attribute14.serializer-class", serializerName_c)
              .set("attributes.custom.attribute15.attribute-class", TreeSet.class.getName())
              .set("attributes.custom.attribute15.serializer-class", serializerName_c)
              .set("attributes.custom.attribute16.attribute-class", LinkedHashMap.class.getName())
              .set("attributes.custom.attribute16.serializer-class", serializerName_c)
              .set("attributes.custom.attribute17.attribute-class", TreeMap.class.getName())
              .set("attributes.custom.attribute17.serializer-class", serializerName_c)
              .set("attributes.custom.attribute18.attribute-class", LocalDate.class.getName())
              .set("attributes.custom.attribute18.serializer-class", serializerName_c)
              .set("attributes.custom.attribute19.attribute-class", ProductUnit.class.getName())
              .set("attributes.custom.attribute19.serializer-class", serializerName_c)
              .set("attributes.custom.attribute20.attribute-class", RetentionFactor.class.getName())
              .set("attributes.custom.attribute20.serializer-class", serializerName_c)
              .set("attributes.custom.attribute21.attribute-class", NutrientRetentionFactor.class.getName())
              .set("attributes.custom.attribute21.serializer-class", serializerName_c)
              .set("attributes.custom.attribute22.attribute-class", YieldFactor.class.getName())
              .set("attributes.custom.attribute22.serializer-class", serializerName_c)
              .set("attributes.custom.attribute23.attribute-class", FoodGroup.class.getName())
              .set("attributes.custom.attribute23.serializer-class", serializerName_c)

              .open();

    } catch (Exception e) {
      // The failure is only logged here; the null check below decides whether to build the framed
      // graph or shut down.
      logException(e);
    }

    // The framed graph and traversal source are built only over a graph that opened; isOpen relies
    // on janusGraph alone.
    if (janusGraph != null) {
      if (logger_c.isInfoEnabled()) { logger_c.info("Database location: {}", dbLocation); }

      // The first flag turns on Ferma type resolution, which records each frame's class in
      // "ferma_type", the key the queries in this class filter on; the second flag turns off
      // annotation-based frames.
      fg = new DelegatingFramedGraph<>(janusGraph,true, false);
      // Local traversal source over the same graph, shared by the raw Gremlin helpers.
      g  = janusGraph.traversal();
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error("Unable to open a database: {}", dbLocation); }
      // With no database the application cannot continue, so control passes to Provision.shutDown
      // and open returns null.
      p.shutDown();
    }
    return janusGraph;
  }

  public GraphTraversalSource getRemoteTraversal()
  {
    // This local g shadows the static field, so the remote source is returned to the caller and
    // never replaces the embedded traversal source.
    GraphTraversalSource g = null;
    try {

      // The pool holds at least 10 connections and at most 15 (poolSize + 5).
      int poolSize = 10;
      String uri = "127.0.0.1";


      // Connects to the loopback address on port 8182 and uses GraphSON version 3 for messages;
      // each call builds a new Cluster and stores it in the static field.
      cluster = Cluster.build().
              addContactPoint(uri).port(8182).
              serializer(Serializers.GRAPHSON_V3).
              maxInProcessPerConnection(32).
              maxSimultaneousUsagePerConnection(32).
              maxContentLength(10000000).
              maxWaitForConnection(10).
              minConnectionPoolSize(poolSize).
              maxConnectionPoolSize(poolSize + 5).
              create();

      // Returns null when building the cluster or the connection throws, after logging the
      // exception.
      g = AnonymousTraversalSource.traversal().withRemote(DriverRemoteConnection.using(cluster));

    } catch (Exception e) {
      logException(e);
    }
    return g;
  }

  public void close()
  {
    // Closes the traversal source before the graph it draws on, and skips closing a graph that is
    // already closed.
    try {
      if (g != null) {
        g.close();
      }
      if (janusGraph != null) {
        if (!janusGraph.isClosed()) {
          janusGraph.close();
        }
      }
    } catch (Exception e) {
      logException(e);
    } finally {
      // Runs even when closing threw, so isOpen reports false afterwards and a later open builds
      // fresh handles.
      g = null;
      janusGraph = null;
    }
  }

  /**
   * Complete a transaction
   */
  public void commitTransaction() {
    int maxRetries = 3;
    int retryDelayMs = 100;

    // Retries only JanusGraphException, for at most three attempts: a failure on attempt 1 waits
    // 200 ms, on attempt 2 waits 400 ms, and on attempt 3 is rethrown. The worst case therefore
    // waits 600 ms in total before the exception reaches the caller.
    for (int attempt = 1; attempt <= maxRetries; attempt++) {
      try {
        getFramedGraph().tx().commit();
        // Logs only when a retry was needed (attempt above 1), naming the caller's caller to
        // identify where the commit came from.
        if (logger_c.isDebugEnabled() && attempt > 1) {
          logger_c.debug("Transaction commited on attempt {}.  Called by: {}", attempt, getGrandCallerMethodName());
        }
        return;
      } catch (JanusGraphException e) {
        if (logger_c.isTraceEnabled()) {
          // Records whether a PermanentBackendException is in the cause chain, which separates
          // storage failures that a retry cannot cure.
          logger_c.trace("JanusGraphException = {}, caused by: PermanentBackendException = {}, on attempt {}",
                  e.getMessage(),
                  e.isCausedBy(PermanentBackendException.class),
                  attempt);
        }
        // On the last attempt the same JanusGraphException is rethrown unchanged, so callers see
        // the original message and cause.
        if (attempt == maxRetries) {
          if (logger_c.isErrorEnabled()) {
            logger_c.error("Max retries exhausted. JanusGraphException = {}, caused by: PermanentBackendException = {}",
                    e.getMessage(),
                    e.isCausedBy(PermanentBackendException.class));
          }
          throw e;
        }
        // Exponential backoff: 200 ms after the first attempt, doubling after each further one
        try {
          Thread.sleep(retryDelayMs * (1 << attempt));
        } catch (InterruptedException ie) {
        }
      } catch (Throwable t) {
        // Any other failure is logged and rethrown at once, without retry.
        if (logger_c.isErrorEnabled()) {
          logger_c.error("Commit failure: {}", t);
        }
        throw t;
      }
    }
  }

  /**
   * Rollback a transaction
   */
  public void rollbackTransaction() {
    try {
      // Rolls back the transaction bound to the current thread in the shared framed graph.
      getFramedGraph().tx().rollback();
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("Transaction rollback.  Called by: {}", getGrandCallerMethodName());
      }
    } catch (Throwable t) {
      // Errors are logged and not rethrown, so a rollback never interrupts the caller.
      if (logger_c.isErrorEnabled()) {
        logger_c.error("{}", t);
      }
    }
  }

  public  WrappedFramedGraph<?> createThreadedTransaction()
  {
    // Opens a transaction that is not bound to the calling thread; it stays open until it is
    // passed to commitThreadedTransaction or rollbackThreadedTransaction.
    WrappedFramedGraph<?> wfg = getFramedGraph().tx().createThreadedTx();
    if (logger_c.isDebugEnabled()) {
      // The view's hash code, in hex, appears in the open, commit and rollback log lines so they
      // can be matched up.
      logger_c.debug("Threaded transaction ({}) opened.  Called by: {}", Integer.toHexString(wfg.hashCode()), getGrandCallerMethodName());
    }
    return wfg;
  }

  public  static  void commitThreadedTransaction(WrappedFramedGraph<?> wfg)
  {
    try {
      // A single attempt with no retry, unlike commitTransaction.
      wfg.tx().commit();
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("Threaded transaction ({}) commited.  Called by: {}", Integer.toHexString(wfg.hashCode()), getGrandCallerMethodName());
      }
    } catch (Throwable t) {
      logException(t);
      // Rethrown after logging so the caller can roll the view back.
      throw t;
    }
  }

  public  static  void rollbackThreadedTransaction(WrappedFramedGraph<?> wfg)
  {
    try {
      // Failures are only logged, so callers may call this in cleanup paths without extra
      // handling.
      wfg.tx().rollback();

      if (logger_c.isDebugEnabled()) {
        logger_c.debug("Threaded transaction ({}) rollback.  Called by: {}", Integer.toHexString(wfg.hashCode()), getGrandCallerMethodName());
      }
    } catch (Throwable t) {
      logException(t);
    }
  }

  public void commit(FramedGraph view)
  {
    // A null view is logged as an error and nothing else happens; no exception reaches the caller.
    // Unlike commitTransaction this commits once with no retry.
    if (view != null) {
      view.tx().commit();
      if (logger_c.isDebugEnabled()) {
        getLogger().debug("Transaction commit[nested, thread-independent, tid={}, view.hash={}]", Thread.currentThread().getId(), view.hashCode());
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "view"));
      }
    }
  }

  public void rollback(FramedGraph view)
  {
    // Mirrors commit: a null view only logs an error.
    if (view != null) {
      view.tx().rollback();
      if (logger_c.isDebugEnabled()) {
        getLogger().debug("Transaction rollback[nested, thread-independent, tid={}, view.hash={}]", Thread.currentThread().getId(), view.hashCode());
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "view"));
      }
    }
  }

  public Transaction getTransaction()
  {
    // Returns the transaction of the embedded traversal source, which is the graph's thread-bound
    // transaction rather than a threaded view.
    return getTraversalSource().tx();
  }

  public void clear()
  {
    // Drops every vertex except the metadata vertex this frame wraps, matched by its element id;
    // dropping a vertex also drops its edges.
    this.getFramedGraph().traverse(g -> g.V().where(__.not(__.hasId(this.getElement().id()))).drop().iterate());
    commitTransaction();
    // Resetting the static flag makes the next getInstance run initialize again, which finds the
    // kept metadata vertex and takes the non-first-boot path.
    initialized = false;
  }

  public <V> void clear(Class<V> nClass)
  {
    // Matches "ferma_type" exactly, so only vertices framed as exactly nClass are dropped, not
    // those of its subclasses; the drop is committed straight away.
    this.getFramedGraph().traverse(g -> g.V().has("ferma_type", nClass.getName()).drop().iterate());
    commitTransaction();
  }

  // DUMP ==============================================================================
  public void dumpDatabaseProperties()
  {
    // Logs the graph's feature set, its variables and the traversal strategies in force.
    logger_c.info("JanusGraph Database {}", this.getJanusGraph().features());
    logger_c.info("JanusGraph Database {}{}", this.getJanusGraph().variables(), Lit.eol_c);
    logger_c.info("JanusGraph Database {}{}", this.getTraversalSource().getStrategies(), Lit.eol_c);

    // Printing the schema needs a management transaction; it is rolled back afterwards because
    // nothing is changed.
    JanusGraphManagement management = this.getJanusGraph().openManagement();
    logger_c.info("SCHEMA {}", Lit.eol_c + management.printSchema());
    management.rollback();
  }

  public void dumpDatabase()
  {
    // Logs every vertex first and then every edge, in the order the traversals return them.
    logVertices(getAllVertices());
    logLinks(getAllLinks());
  }
  public static void logVertices(List<? extends DbVertex> vertices)
  {
    // Counter starts at 1, so log entries are numbered from 1.
    Integer count = 1;
    logger_c.info("JanusGraph Database Vertices (count = {})", vertices.size());
    for (DbVertex v : vertices) {
      // Shows the last dotted segment of "ferma_type", the simple class name, next to the
      // descriptor.
      logger_c.info("Vertex[{}]: {}: {}", count++, getLastDotted(v.getProperty("ferma_type")), v.getDescriptor());
    }
  }

  public static void logLinks(List<? extends DbLink> links)
  {
    Integer count = 1;
    logger_c.info("JanusGraph Database Links (count = {})", links.size());
    for (DbLink l : links) {
      // Each edge is shown as its out-vertex class, then its in-vertex class, then its descriptor.
      logger_c.info("Link[{}]: <{},{}> {}", count++, getLastDotted(l.getElement().outVertex().value("ferma_type")), getLastDotted(l.getElement().inVertex().value("ferma_type")), l.getDescriptor());
    }
  }

  private static DbGraphIf get()
  {
    // Takes the first element of getAll; on an empty list List.get(0) throws
    // IndexOutOfBoundsException, which is why initialize checks the size before using it.
    return getAll().get(0);
  }

  public static List<DbGraphIf> getAll()
  {
    // Fetches every vertex framed as this class and casts each to DbGraphIf to build a list.
    return getAllVertices(class_c).stream().map(e -> (DbGraphIf) e).collect(Collectors.toList());
  }

  public static <V> List<? extends V> getAll(Class<V> nClass, String propertyName, String descriptor)
  {
    List<? extends V> nodes = null;
    // A null class or blank property name yields null after logging an error.
    if ((nClass != null) && Strings.isNotBlank(propertyName)) {
      // A blank descriptor becomes ".*" so that any value of the property matches.
      String da = (Strings.isBlank(descriptor)) ? ".*" : descriptor;
      try {
        // The descriptor is turned into a regular expression by RegExp with partial set to FALSE,
        // and textRegex then tests it against each property value.
        String reDa = RegExp.getMatchingReqExp(da, FALSE);
        // Results are folded into one list, sorted by "descriptor" case-insensitively, and
        // unfolded back into single vertices before framing.
        nodes = fg.traverse(g -> g.V()
                        .has("ferma_type", nClass.getName())
                .has(propertyName, Text.textRegex(reDa))
                .fold().order(Scope.local).by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()
        ).toList(nClass);
      } catch(NoSuchElementException e) {
        // do nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),"nClass", out(nClass), "propertyNameA", out(propertyName))); }
    }
    return nodes;
  }

  public static <V> List<? extends V> getAll(Class<V> nClass, String propertyNameA, String descriptorA, String propertyNameB, String descriptorB)
  {
    List<? extends V> nodes = null;
    // Both property names must be non-blank; both regex tests must pass for a vertex to be kept,
    // and the results are not sorted.
    if ((nClass != null) && Strings.isNotBlank(propertyNameA) && Strings.isNotBlank(propertyNameB)) {
      String da = (Strings.isBlank(descriptorA)) ? ".*" : descriptorA;
      String db = (Strings.isBlank(descriptorB)) ? ".*" : descriptorB;
      try {
        String reDa = RegExp.getMatchingReqExp(da, FALSE);
        String reDb = RegExp.getMatchingReqExp(db, FALSE);
        // Each blank descriptor becomes ".*", so the call reduces to a single-property search when
        // one descriptor is left empty.
        nodes = fg.traverse(g -> g.V()
                .has("ferma_type", nClass.getName())
                .has(propertyNameA, Text.textRegex(reDa))
                .has(propertyNameB, Text.textRegex(reDb))
        ).toList(nClass);
      } catch(NoSuchElementException e) {
        // do nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"),"nClass", out(nClass), "propertyNameA", out(propertyNameA), "propertyNameB", out(propertyNameB))); }
    }
    return nodes;
  }

  // INDEX =============================================================================
  public static List<DbManagedMetric> getRelationMetaData()
  {
    List<DbManagedMetric> indicies = new LinkedList<>();
    Iterator<RelationType> itr;
    Integer count = 0;

    // Opens a management transaction only to read the schema; it is rolled back below, leaving the
    // schema untouched.
    JanusGraphManagement dbMgmt = janusGraph.openManagement();

    // RelationType covers both edge labels and property keys, so both kinds are listed together
    // under one counter.
    itr = dbMgmt.getRelationTypes(RelationType.class).iterator();
    while (itr.hasNext()) {
      indicies.add(new DbManagedMetric("Relation (Link / Property)", count++, itr.next().name()));
    }

    // Rollback releases the management transaction; nothing was changed.
    dbMgmt.rollback();

    return indicies;
  }

  public static List<DbManagedMetric> getIndexMetaData()
  {
    List<DbManagedMetric> indicies = new LinkedList<>();
    Iterator<JanusGraphIndex> it;
    Iterable<RelationType> relationTypes;
    Iterable<RelationTypeIndex> itrti;
    Integer count = 0;

    JanusGraphManagement dbMgmt = janusGraph.openManagement();

    // Vertex-centric global indexes first, counted from 0.
    it = dbMgmt.getGraphIndexes(Vertex.class).iterator();
    while (it.hasNext()) {
      indicies.add(new DbManagedMetric("Vertex", count++, it.next().name()));
    }

    // Each category restarts its counter: with two vertex indexes and one edge index the rows read
    // Vertex 0, Vertex 1, Edge 0, and relation indexes start again at 0.
    count = 0;
    it = dbMgmt.getGraphIndexes(Edge.class).iterator();
    while (it.hasNext()) {
      indicies.add(new DbManagedMetric("Edge", count++, it.next().name()));
    }

    count = 0;
    // Relation indexes hang off individual relation types, so every type is visited and all of its
    // indexes are listed under one shared counter.
    relationTypes = dbMgmt.getRelationTypes(RelationType.class);
    for (RelationType rt : relationTypes) {
      itrti = dbMgmt.getRelationIndexes(rt);
      for (RelationTypeIndex rti : itrti) {
        indicies.add(new DbManagedMetric("Relation", count++, rti.name()));
      }
    }

    dbMgmt.rollback();

    return indicies;
  }

  public static List<DbPropertyMetric> getProperyKeyMetaData()
  {
    List<DbPropertyMetric> propertyKeys = new LinkedList<>();
    Iterable<PropertyKey> keys;

    JanusGraphManagement dbMgmt = janusGraph.openManagement();
    keys = dbMgmt.getRelationTypes(PropertyKey.class);
    for (PropertyKey key : keys) {
      propertyKeys.add(new DbPropertyMetric(key.name(), key.cardinality().toString(), key.dataType().toString()));
    }

    dbMgmt.rollback();

    return propertyKeys;
  }

  // VERTEX Frame ======================================================================
  public <C> C createVertex(ClassInitializer<C> initializer)
  {
    // Adds a vertex in the current transaction and runs the initializer on its frame; it stays
    // uncommitted until the caller commits.
    return getFramedGraph().addFramedVertex(initializer);
  }

  public Boolean removeVertex(Integer id)
  {
    Boolean success = true;

    // Drops the vertex with that id, and its edges, inside the current transaction without
    // committing.
    fg.traverse(g -> g.V(id).drop().iterate());

    return success;
  }

  // EDGE Frame ========================================================================
  public <C> C createEdge(VertexFrame source, VertexFrame destination, String label, ClassInitializer<C> initializer)
  {
    // Lookups in this class find links by a label equal to the link class's simple name, so edges
    // meant for getSources, getUnlinked or the tag queries need that label.
    return getFramedGraph().addFramedEdge(source, destination, label, initializer);
  }
// VERTEX CRITERIA ===================================================================================================================================


  public static Long getNumberInDb(Class<?> clazz)
  {
    // Frames every matching vertex into a list just to take its size; getCount instead counts in
    // the traversal without framing.
    return (long) fg.traverse(g -> g.V().has("ferma_type", clazz.getName())).toList(clazz).size();
  }
  public static Long getNumberSuperClassInDb(Class<?> superClass)
  {
    // Matches the "superClass" property, so it counts vertices whose stored superclass name is the
    // given class.
    return (long) fg.traverse(g -> g.V().has("superClass", superClass.getName())).toList(superClass).size();
  }
  public static Long getNumberSubClassInDb(Class<? extends DbAbled> clazz)
  {
    // Matches the "destinationClass" property on vertices against the given class name.
    return (long) fg.traverse(g -> g.V().has("destinationClass", clazz.getName())).toList(clazz).size();
  }

  public static <V extends DbVertex> V getClassedObject(Vertex vertex, Class<V> vClass)
  {
    V node = null;
    try {
      if (vertex != null) {
        // Re-reads the vertex by its id and frames it as vClass; the result is null when the
        // vertex is null or no longer exists.
        node = fg.traverse(g -> g.V(vertex.id())).next(vClass);
      } else {
        if (logger_c.isErrorEnabled()) {
          logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "vertex", out(vertex)));
        }
      }
    } catch(NoSuchElementException e) {
      // do nothing
    }
    return node;

  }

  public static List<? extends DbVertex> getAllVertices()
  {
    List<? extends DbVertex> nodes = null;
    try {
      // Frames every vertex as DbVertex; null is returned if the traversal throws
      // NoSuchElementException.
      nodes = fg.traverse(g -> g.V()).toList(DbVertex.class);
    } catch(NoSuchElementException e) {
      // do nothing
    }
    return nodes;
  }

  public static <N>  Set<? extends N> getAllVertices(Class<N> nClass)
  {
    Set<? extends N>  nodes = null;
    if (nClass != null) {
      try {
        // Fetches vertices of exactly nClass, sorted by descriptor case-insensitively, and
        // collects them into a set.
        nodes = fg.traverse(g -> g.V().has("ferma_type", nClass.getName()).fold().order(Scope.local).by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()).toSet(nClass);
      } catch(NoSuchElementException e) {
        // do nothing
      }
    } else {

      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "nClass", out(nClass)));
      }
    }
    return nodes;
  }

  public static <N>  Set<? extends N> getAllVertices(Class<N> nClass, String descriptor)
  {
    Set<? extends N>  nodes = null;
    if ((nClass != null) && Strings.isNotBlank(descriptor)) {
      try {
        // Tests descriptor equality directly, not through a regex, so case and whole-string
        // content must match exactly.
        nodes = fg.traverse(g -> g.V().has("ferma_type", nClass.getName()).has("descriptor", descriptor)).toSet(nClass);
      } catch(NoSuchElementException e) {
        // do nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "nClass", out(nClass), "descriptor", out(descriptor))); }
    }
    return nodes;
  }

  @SuppressWarnings("unchecked")
  public static List<? extends DbVertex> getSources(Class<? extends DbVertex> sourceClass, Class<? extends DbLink> linkClass, Class<? extends DbVertex> targetClass)
  {
    List<? extends DbVertex> sources = null;
    if (sourceClass != null && linkClass != null && targetClass != null) {
      try {
        // Keeps sources that have at least one outgoing link-labelled edge to a vertex of
        // targetClass; where() filters without multiplying, so each source appears once.
        sources = fg.traverse(g -> g.V()
                .has("ferma_type", sourceClass.getName())
                .where(__.outE(linkClass.getSimpleName()).inV()
                        .has("ferma_type", targetClass.getName()))
        ).toList(sourceClass);
      } catch(NoSuchElementException e) {
        // do nothing
      } catch(ClassCastException x) {
        if (logger_c.isErrorEnabled()) { logger_c.debug("Exception: {}", x); }
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "sourceClass", out(sourceClass), "linkClass", out(linkClass), "targetClass", out(targetClass))); }
    }
    return sources;
  }

  @SuppressWarnings("unchecked")
  public static <S extends DbVertex, V extends DbVertex> List<S> getSources(Class<S> sourceClass, Class<? extends DbLink> linkClass, V target)
  {
    List<S> sources = null;
    if (sourceClass != null && linkClass != null && target != null) {
      try {
        // Starts from the vertex whose id equals target.hashCode(), walks incoming edges with the
        // link label back to their sources, and keeps only sourceClass ones.
        sources = (List<S>) fg.traverse(g -> g.V(target.hashCode())
                .inE(linkClass.getSimpleName()).outV()
                .has("ferma_type", sourceClass.getName())
        ).toList(sourceClass);
      } catch(NoSuchElementException e) {
        // do nothing
      } catch(ClassCastException x) {
        if (logger_c.isErrorEnabled()) { logger_c.debug("Exception: {}", x); }
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "sourceClass", out(sourceClass), "linkClass", out(linkClass), "target", out(target))); }
    }
    return sources;
  }

  public static <V extends DbVertex> List<? extends DbVertex> getOwners(Class<? extends DbVertex> sourceClass, V target)
  {
    // Owners are the sources linked to the target through Owns edges.
    return getSources(sourceClass, Owns.class, target);
  }

  @SuppressWarnings("unchecked")
  public static List<? extends DbVertex> getUnlinked(Class<? extends DbVertex> desiredClass, Class<? extends DbLink> lClass)
  {
    List<? extends DbVertex> nodes = null;
    if (desiredClass != null && lClass != null) {
      try {
        // Keeps vertices of desiredClass with no outgoing edge carrying the link label; edges of
        // other labels do not count.
        nodes = fg.traverse(g -> g.V()
                .has("ferma_type", desiredClass.getName())
                .not(__.outE(lClass.getSimpleName()))
        ).toList(desiredClass);
      } catch(NoSuchElementException e) {

      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "desiredClass", out(desiredClass), "lClass", out(lClass))); }
    }
    return nodes;
  }

  public static <N> List<? extends N> getAllSortedBy(Class<N> vClass, String propertyName)
  {
    List<? extends N> nodes = null;
    if (vClass != null && propertyName != null) {
      try {
        // String.CASE_INSENSITIVE_ORDER compares Strings, so the sort property must hold text; the
        // result is a list in that order.
        nodes = fg.traverse(g -> g.V().has("ferma_type", vClass.getName())
                .fold().order(Scope.local).by(propertyName, String.CASE_INSENSITIVE_ORDER).unfold()).toList(vClass);
      } catch(NoSuchElementException e) {
        // do nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "vClass", out(vClass), "propertyName", out(propertyName))); }
    }
    return nodes;
  }

  @SuppressWarnings("unchecked")
  public static List<? extends DbVertex> getAllSortedBy(String descriptor, Class<? extends DbVertex> sourceClass, Class<? extends DbVertex> targetClass, Class<? extends DbLink> linkClass)
  {
    List<? extends DbVertex> nodes = null;
    if (descriptor != null && sourceClass != null && targetClass != null && linkClass != null) {
      String reqExp = RegExp.getMatchingReqExp(descriptor, FALSE);

      try {
        // Matches source vertices by descriptor regex, then returns the vertices at the far end of
        // their outgoing link edges, framed as targetClass, in traversal order.
        nodes = fg.traverse(g -> g.V()
                .has("ferma_type", sourceClass.getName())
                .has("descriptor", Text.textRegex(reqExp))
                .outE(linkClass.getSimpleName()).inV()
        ).toList(targetClass);
      } catch(NoSuchElementException e) {
        // do nothing
      } catch(ClassCastException x) {
        if (logger_c.isErrorEnabled()) { logger_c.debug("Exception: {}", x); }
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), "descriptor", out(descriptor), "sourceClass", out(sourceClass), "targetClass", out(targetClass), "linkClass", out(linkClass))); }
    }
    return nodes;
  }

  @SuppressWarnings("unchecked")
  public static List<? extends DbVertex> getAllSortedBy(Class<? extends DbVertex> desiredClass, Class<? extends DbLink> lClass, Class<? extends DbVertex> tagClass)
  {
    List<? extends DbVertex> nodes = null;
    if (desiredClass != null && lClass != null && tagClass != null) {
      try {
        String r_c = "r";
        // The lambda reads each edge's "destinationClass" in memory; select returns to the start
        // vertex and dedup collapses repeats. A recipe with three matching tag edges yields three
        // traversers and one result.
        nodes = fg.traverse(g -> g.V()
                .has("ferma_type", desiredClass.getName()).as(r_c)
                .outE(lClass.getSimpleName()).filter(e1 -> e1.get().value("destinationClass").equals(tagClass.getName())).inV()
                .select(r_c).dedup()
        ).toList(desiredClass);
      } catch(NoSuchElementException e) {
        // do nothing
      } catch(ClassCastException x) {
        if (logger_c.isErrorEnabled()) { logger_c.debug("Exception: {}", x); }
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "desiredClass", out(desiredClass), "lClass", out(lClass), "tagClass", out(tagClass))); }
    }
    return nodes;
  }

  @SuppressWarnings("unchecked")
  public static List<? extends DbVertex> getAllSortedBy(Class<? extends DbVertex> desiredClass, Class<? extends DbLink> lClass, Class<? extends DbVertex> tagClass, String tagValue)
  {
    List<? extends DbVertex> nodes = null;
    if (desiredClass != null  && lClass != null && tagClass != null && tagValue != null) {
      try {
        String r_c = "r";
        // Also requires the tag vertex's descriptor to match tagValue, which is used as a regex
        // exactly as given, without passing through RegExp; results are sorted by descriptor
        // case-insensitively.
        nodes = fg.traverse(g -> g.V()
                .has("ferma_type", desiredClass.getName()).as(r_c)
                .outE(lClass.getSimpleName()).filter(e -> e.get().value("destinationClass").equals(tagClass.getName())).inV().has("descriptor", Text.textRegex(tagValue))
                .select(r_c).fold().order(Scope.local).by("descriptor", String.CASE_INSENSITIVE_ORDER).dedup().unfold()
        ).toList(desiredClass);
      } catch(NoSuchElementException e) {
        // do nothing
      } catch(ClassCastException x) {
        if (logger_c.isErrorEnabled()) { logger_c.debug("Exception: {}", x); }
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), "desiredClass", out(desiredClass), "lClass", out(lClass), "tagClass", out(tagClass), "tagValue", out(tagValue))); }
    }
    return nodes;
  }

  public static List<? extends DbVertex> getAllSortedBy(Class<? extends DbLink> lClass, Class<? extends DbVertex> tagClass, String tagValue)
  {
    List<? extends DbVertex> nodes = null;
    if (lClass != null && tagClass != null && tagValue != null) {
      try {
        Class<? extends DbVertex> desiredClass = DbVertex.class;
        String r_c = "r";
        // Starts from edges rather than vertices and matches their "ferma_type" against the link
        // class's full name. It keeps edges whose in-vertex descriptor matches tagValue and
        // returns each such edge's out-vertex, one per matching edge.
        nodes = fg.traverse(g -> g.E()
                .has("ferma_type", lClass.getName()).has("destinationClass", tagClass.getName())
                .as(r_c).inV().has("descriptor", Text.textRegex(tagValue))
                .select(r_c).outV()).toList(desiredClass);
      } catch(NoSuchElementException e) {
        // do nothing
      } catch(ClassCastException x) {
        if (logger_c.isErrorEnabled()) {
          logger_c.debug("Exception: {}", x);
        }
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", out(lClass), "tagClass", out(tagClass), "tagValue", out(tagValue))); }
    }
    return nodes;
  }

  // COUNTS ---------------------------------------------------------------

  public static Long getCount(Class<? extends DbVertex> desiredClass)
  {
    Long count = 0L;
    if (desiredClass != null) {
      if (g != null) {
        // count() always yields one value, 0 for no matches, so next() does not throw here.
        count = g.V().has("ferma_type", desiredClass.getName()).count().next();
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "desiredClass")); }
    }
    return count;
  }

  public static Long getCount(Class<? extends DbVertex> desiredClass, Class<? extends DbLink> lClass, Class<? extends DbVertex> tagClass)
  {
    Long count = 0L;
    if (desiredClass != null && lClass != null && tagClass != null) {
      if (g != null) {
        String r_c = "r";
        // dedup after returning to the start vertex counts each vertex once. Two recipes, one with
        // two matching tags, give three traversers and a count of 2.
        count = g.V().has("ferma_type", desiredClass.getName())
                .as(r_c)
                .outE(lClass.getSimpleName()).filter(e -> e.get().value("destinationClass").equals(tagClass.getName()))
                .select(r_c).dedup()
                .count().next();
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "desiredClass", out(desiredClass), "lClass", out(lClass), "tagClass", out(tagClass))); }
    }
    return count;
  }

  public static Long getCount(Class<? extends DbVertex> desiredClass, Class<? extends DbLink> lClass, Class<? extends DbVertex> tagClass, String tagValue)
  {
    Long count = 0L;
    if (desiredClass != null && lClass != null && tagClass != null && tagValue != null) {
      if (g != null) {
        String r_c = "r";
       // Same as the three-class count, but the tag vertex's descriptor must also match tagValue
       // used as a regex.
       count = g.V().has("ferma_type", desiredClass.getName())
                .as(r_c)
                .outE(lClass.getSimpleName()).filter(e -> e.get().value("destinationClass").equals(tagClass.getName())).inV().has("descriptor", Text.textRegex(tagValue))
                .select(r_c).dedup()
                .count().next();
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), "desiredClass", out(desiredClass), "lClass", out(lClass), "tagClass", out(tagClass), "tagValue", out(tagValue))); }
    }
    return count;
  }

  public static Long getUnlinkedCount(Class<? extends DbVertex> desiredClass, Class<? extends DbLink> lClass)
  {
    Long count = 0L;
    if (desiredClass != null && lClass != null) {
      if (g != null) {
        // Counts vertices of desiredClass with no outgoing edge carrying the link label; 0 when
        // the graph is not open.
        count = g.V().has("ferma_type", desiredClass.getName())
                .not(__.outE(lClass.getSimpleName()))
                .dedup().count().next();
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "desiredClass", out(desiredClass), "lClass", out(lClass))); }
    }
    return count;
  }

  // HIERARCHY ================================
  public static <N> Set<? extends N> getInheritingVertices(Class<N> superClass)
  {
    Set<? extends N> nodes = null;
    if (superClass != null) {
      try {
        // Selects by the stored "superClass" property, so vertices of every class that records
        // this superclass are returned, sorted by descriptor and collected into a set.
        nodes = fg.traverse(g -> g.V().has("superClass", superClass.getName()).fold().order(Scope.local).by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()).toSet(superClass);
      } catch(NoSuchElementException e) {
        // do nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "nClass", out(superClass)));
      }
    }
    return nodes;
  }

  // EXISTENCE ===========================================================================================================================================

  public static Boolean exists(int hashCode)
  {
    Boolean exists;
    try {
      // The int is used directly as a vertex id; next throws NoSuchElementException when no vertex
      // has it, which becomes false.
      exists = (fg.traverse(g -> g.V(hashCode)).next(DbVertex.class) != null);
    } catch(NoSuchElementException e) {
      exists = false;
    }
    return exists;
  }

  public static <V extends DbVertex> Boolean exists(Class<V> vClass, String descriptor)
  {
    // Uses the regex-based get, so the descriptor is converted by RegExp rather than compared
    // literally.
    return get(vClass, descriptor) != null;
  }

  public static <V extends DbVertex> Boolean existsCaseInsensitive(Class<V> vClass, String descriptor, Boolean partial)
  {
    // partial is passed through to RegExp, so it decides whether a partial descriptor counts as a
    // match.
    return getCaseInsensitive(vClass, descriptor, partial) != null;
  }

  // SEARCH =====================================================================================================================

  public static <N> N get(Class<N> clazz, String descriptor)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(descriptor)) {
      try {
        // partial FALSE asks RegExp for a non-partial pattern; only the first matching vertex is
        // framed and returned.
        String reqExp = RegExp.getMatchingReqExp(descriptor, FALSE);
        node = fg.traverse(g -> g.V().has("ferma_type", clazz.getName()).has("descriptor", Text.textRegex(reqExp))).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "descriptor", out(descriptor)));
      }
    }
    return node;
  }

  public static <N> N get(Class<N> clazz, String propertyName, Integer value)
  {
    N node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyName) && (value != null)) {
      try {
        // Plain equality on an Integer property; no regex is involved.
        node = fg.traverse(g -> g.V().has("ferma_type", clazz.getName()).has(propertyName, value)).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "propertyName", out(propertyName), "value", out(value))); }
    }
    return node;
  }

  public static <N> N get(Class<N> clazz, String propertyName, String descriptor)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyName)) {
      try {
        // A blank descriptor matches any value, so the result is the first vertex of the class
        // that has the property at all.
        String desc = (Strings.isBlank(descriptor)) ? ".*" : descriptor;
        String reDesc = RegExp.getMatchingReqExp(desc, FALSE);
        // has() with a predicate also requires the property to be present, so vertices lacking it
        // never match.
        node = fg.traverse(g -> g.V().has("ferma_type", clazz.getName())
                .has(propertyName, Text.textRegex(reDesc))).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "propertyName", out(propertyName))); }
    }
    return node;
  }

  public static <N> N get(Class<N> clazz, String propertyNameA, String descriptorA, String propertyNameB, String descriptorB)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyNameA) && Strings.isNotBlank(propertyNameB)) {
      String da = (Strings.isBlank(descriptorA)) ? ".*" : descriptorA;
      String db = (Strings.isBlank(descriptorB)) ? ".*" : descriptorB;
      try {
        String reDa = RegExp.getMatchingReqExp(da, FALSE);
        String reDb = RegExp.getMatchingReqExp(db, FALSE);
        // Both properties must match; with both descriptors blank this returns the first vertex of
        // the class that has both properties.
        node = fg.traverse(g -> g.V()
                .has("ferma_type", clazz.getName())
                .has(propertyNameA, Text.textRegex(reDa))
                .has(propertyNameB, Text.textRegex(reDb))
        ).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "propertyNameA", out(propertyNameA), "propertyNameB", out(propertyNameB))); }
    }
    return node;
  }

  public static <N> N getStartsWith(Class<N> clazz, String propertyName, String descriptor)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyName)) {
      try {
        // A blank descriptor falls back to the match-all pattern; otherwise RegExp builds a
        // starts-with pattern from the descriptor.
        JanusGraphP predicate = (Strings.isBlank(descriptor)) ? Text.textRegex(RegExp.getMatchingReqExp(".*", FALSE)) : Text.textRegex(RegExp.getReqExpStartsWith(descriptor));
        node = fg.traverse(g -> g.V().has("ferma_type", clazz.getName())
                .has(propertyName, predicate)).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "propertyName", out(propertyName))); }
    }
    return node;
  }

  public static List<? extends DbVertex> getAllStartsWith(Class<? extends DbVertex> clazz, String propertyName, String descriptor)
  {
    List<? extends DbVertex>   nodes = null;
    if ((clazz != null) && Strings.isNotBlank(propertyName)) {
      try {
        // Same predicate choice as getStartsWith, but every match is returned.
        JanusGraphP predicate = (Strings.isBlank(descriptor)) ? Text.textRegex(RegExp.getMatchingReqExp(".*", FALSE)) : Text.textRegex(RegExp.getReqExpStartsWith(descriptor));
        nodes = fg.traverse(g -> g.V().has("ferma_type", clazz.getName())
                .has(propertyName, predicate)).toList(clazz);
      } catch(NoSuchElementException e) {
        // A NoSuchElementException becomes an empty list, while invalid arguments still yield
        // null.
        nodes = new LinkedList<>();  // no entries found
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "propertyName", out(propertyName))); }
    }
    return nodes;
  }

  public static List<? extends DbVertex> getAllRegExp(Class<? extends DbVertex> clazz, String propertyName, String regExpDescriptor)
  {
    List<? extends DbVertex> nodes = null;
    if ((clazz != null) && Strings.isNotBlank(propertyName) && Strings.isNotBlank(regExpDescriptor)) {
      try {
        // The caller's text is used as the regex unchanged, so it must be a complete pattern that
        // can match the whole value.
        JanusGraphP predicate = Text.textRegex(regExpDescriptor);
        nodes = fg.traverse(g -> g.V().has("ferma_type", clazz.getName())
                .has(propertyName, predicate)).toList(clazz);
      } catch(NoSuchElementException e) {
        nodes = new LinkedList<>();  // no entries found
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "propertyName", out(propertyName), "regExpDescriptor", out(regExpDescriptor))); }
    }
    return nodes;
  }

  public static <N> N getEither(Class<N> clazz, String propertyNameA, String descriptorA, String propertyNameB, String descriptorB)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyNameA) && Strings.isNotBlank(propertyNameB)) {
      String da = (Strings.isBlank(descriptorA)) ? ".*" : descriptorA;
      String db = (Strings.isBlank(descriptorB)) ? ".*" : descriptorB;
      try {
        String reDa = RegExp.getMatchingReqExp(da, FALSE);
        String reDb = RegExp.getMatchingReqExp(db, FALSE);
        // Either property may match; the first vertex passing either test is returned.
        node = fg.traverse(g -> g.V()
                .has("ferma_type", clazz.getName())
                .or(__.has (propertyNameA, Text.textRegex(reDa)), __.has(propertyNameB, Text.textRegex(reDb)))
        ).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "propertyNameA", out(propertyNameA), "propertyNameB", out(propertyNameB))); }
    }
    return node;
  }

  public static <N> N getEitherStartsWith(Class<N> clazz, String propertyNameA, String descriptorA, String propertyNameB, String descriptorB)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyNameA) && Strings.isNotBlank(propertyNameB)) {
      JanusGraphP predicateA = (Strings.isBlank(descriptorA)) ? Text.textRegex(RegExp.getMatchingReqExp(".*", FALSE)) : Text.textRegex(RegExp.getReqExpStartsWith(descriptorA));
      JanusGraphP predicateB = (Strings.isBlank(descriptorB)) ? Text.textRegex(RegExp.getMatchingReqExp(".*", FALSE)) : Text.textRegex(RegExp.getReqExpStartsWith(descriptorB));
      try {
        node = fg.traverse(g -> g.V()
                .has("ferma_type", clazz.getName())
                .or(__.has(propertyNameA, predicateA), __.has(propertyNameB, predicateB))
          ).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "propertyNameA", out(propertyNameA), "propertyNameB", out(propertyNameB))); }
    }
    return node;
  }

  public static <N> N getEitherFuzzy(Class<N> clazz, String propertyNameA, String descriptorA, String propertyNameB, String descriptorB)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(propertyNameA) && Strings.isNotBlank(propertyNameB)) {
      // A blank side falls back to match-all, so with one blank descriptor any vertex that has
      // that property qualifies. A non-blank side uses JanusGraph's fuzzy text match, which
      // tolerates small spelling differences.
      JanusGraphP predicateA = (Strings.isBlank(descriptorA)) ? Text.textRegex(RegExp.getMatchingReqExp(".*", FALSE)) : Text.textFuzzy(descriptorA);
      JanusGraphP predicateB = (Strings.isBlank(descriptorB)) ? Text.textRegex(RegExp.getMatchingReqExp(".*", FALSE)) : Text.textFuzzy(descriptorB);
      try {
        node = fg.traverse(g -> g.V()
                .has("ferma_type", clazz.getName())
                .or(__.has(propertyNameA, predicateA), __.has(propertyNameB, predicateB))
        ).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "propertyNameA", out(propertyNameA), "propertyNameB", out(propertyNameB))); }
    }
    return node;
  }

  public static <N> List<? extends N> getMultiple(Class<N> clazz, String descriptor)
  {
    List<? extends N> nodes = null;
    if ((clazz != null) && Strings.isNotBlank(descriptor)) {
      try {
        // Literal equality on descriptor, returning every vertex of the class with exactly that
        // text.
        nodes = fg.traverse(g -> g.V().has("ferma_type", clazz.getName()).has("descriptor", descriptor)).toList(clazz);
      } catch(NoSuchElementException e) {
        nodes = new LinkedList<>();  // no entries found
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "descriptor", out(descriptor)));
      }
    }
    return nodes;
  }

  public static <N> N getCaseInsensitive(Class<N> clazz, String descriptor, Boolean partial)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(descriptor)) {
      try {
        // Same as get(clazz, descriptor) except that the caller chooses partial.
        String reqExp = RegExp.getMatchingReqExp(descriptor, partial);
        node = fg.traverse(g -> g.V().has("ferma_type", clazz.getName()).has("descriptor", Text.textRegex(reqExp))).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "descriptor", out(descriptor))); }
    }
    return node;
  }

  public static <N> N getCaseInsensitiveNested(Class<N> clazz, String descriptor, FramedGraph graph)
  {
    N  node = null;
    if ((clazz != null) && Strings.isNotBlank(descriptor)) {
      try {
        // Runs against the supplied framed graph, such as a threaded transaction view, so vertices
        // added but not yet committed in that view can be found; partial is fixed to TRUE.
        String reqExp = RegExp.getMatchingReqExp(descriptor, TRUE);
        node = graph.traverse(g -> g.V().has("ferma_type", clazz.getName()).has("descriptor", Text.textRegex(reqExp))).next(clazz);
      } catch(NoSuchElementException e) {
        node = null;
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "clazz", out(clazz), "descriptor", out(descriptor), "graph", out(graph)));
      }
    }
    return node;
  }

  public static <N> List<? extends N> getMultipleCaseInsensitive(Class<N> clazz, String descriptor, Boolean partial)
  {
    List<? extends N> nodes = null;
    if ((clazz != null) && Strings.isNotBlank(descriptor)) {
      try {
        String reqExp = RegExp.getMatchingReqExp(descriptor, partial);
        nodes = fg.traverse(g -> g.V().has("ferma_type", clazz.getName()).has("descriptor", Text.textRegex(reqExp))).toList(clazz);
      } catch(NoSuchElementException e) {
        nodes = new LinkedList<>();
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "descriptor", out(descriptor))); }
    }
    return nodes;
  }

  public static <N> List<N> getOrdered(Class<N> clazz, String propertyName)
  {
    List<? extends N> nodes = null;
    if ((clazz != null) && Strings.isNotBlank(propertyName)) {
      try {
        // Sorts by the property's natural order, not case-insensitively, so the values must be
        // mutually comparable.
        nodes = fg.traverse(g -> g.V().has("ferma_type", clazz.getName())
                .fold().order(Scope.local).by(propertyName).unfold()).toList(clazz);
      } catch(NoSuchElementException e) {
        // not problem
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "clazz", out(clazz), "propertyName", out(propertyName))); }
    }
    return (List<N>) nodes;
  }

  public static <V extends DbVertex> V getOneVertex(Class<V> nClass, String descriptor)
  {
    // Delegates to the regex-based get.
    return get(nClass, descriptor);
  }

  public static Keyword getTag(String descriptor)
  {
    Keyword node = null;
    Class<Keyword> kClass = Keyword.class;
    if (Strings.isNotBlank(descriptor)) {
      try {
        // Finds any keyword vertex through its "superClass" property, whatever its concrete
        // keyword class; the descriptor is used as a regex exactly as given.
        node = fg.traverse(g -> g.V().has("superClass", kClass.getName()).has("descriptor", Text.textRegex(descriptor))).next(kClass);
      } catch (NoSuchElementException e) {
        node = null;
      }
      logger_c.debug("descriptor = {}, node = {}", descriptor, out(node));
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "descriptor", out(descriptor))); }
    }
    return node;
  }

  @SuppressWarnings("unchecked")
  public static List<? extends Recipe> getRecipes(Map<Class<? extends Object>,Set<? extends Object>> queryConditions, Boolean matchAll)
  {
    List<? extends Recipe>  recipes = null;
    if (queryConditions != null && matchAll != null) {

      // In match-all mode an unselected keyword class gets ".*", which the choose steps treat as
      // no constraint.
      String           defaultRegExp = (matchAll) ? ".*" : "#$%&_No!";
      // The map must hold a set for String.class and for each of the eleven keyword classes; every
      // lookup below calls isEmpty on the result.
      Boolean          partialMatchesRequested = !queryConditions.get(String.class).isEmpty();
      // Free-text terms become one pattern tested against a recipe's descriptor, description and
      // source properties.
      String           sourceRegExp  = RegExp.getRegExpAnyIncluding((Set<String>) queryConditions.get(String.class));
      List<? extends Recipe> pmatchedRecipes;
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("matchAll = {}, partialMatchesRequested = {}, sourceRegExp = {}", matchAll, partialMatchesRequested, sourceRegExp);
      }

      String[]         kClasses = new String[11];
      // Counts the keyword classes that have selected values; in any-match mode zero means no tag
      // traversal runs.
      Integer          numberOfKeywordClasses = 0;

      // Each keyword set becomes an exact-match alternation over its descriptors, or the default
      // pattern when the set is empty.
      String           categoryRegExp       = RegExp.getRegExpAnyExact((Set<Category>)    queryConditions.get(Category.class),    defaultRegExp);
      if (!queryConditions.get(Category.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Category.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("categoryRegExp = {}", categoryRegExp);
      }
      String           cookingStyleRegExp   = RegExp.getRegExpAnyExact((Set<CookingStyle>) queryConditions.get(CookingStyle.class), defaultRegExp);
      if (!queryConditions.get(CookingStyle.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = CookingStyle.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("cookingStyleRegExp = {}", cookingStyleRegExp);
      }
      String           courseRegExp         = RegExp.getRegExpAnyExact((Set<Course>)       queryConditions.get(Course.class),       defaultRegExp);
      if (!queryConditions.get(Course.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Course.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("courseRegExp = {}", courseRegExp);
      }
      String           cuisineRegExp        = RegExp.getRegExpAnyExact((Set<Cuisine>)      queryConditions.get(Cuisine.class),      defaultRegExp);
      if (!queryConditions.get(Cuisine.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Cuisine.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("cuisineRegExp = {}", cuisineRegExp);
      }
      String           customRegExp         = RegExp.getRegExpAnyExact((Set<Custom>)       queryConditions.get(Custom.class),       defaultRegExp);
      if (!queryConditions.get(Custom.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Custom.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("customRegExp = {}", customRegExp);
      }
      String           dietRegExp           = RegExp.getRegExpAnyExact((Set<Diet>)         queryConditions.get(Diet.class),         defaultRegExp);
      if (!queryConditions.get(Diet.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Diet.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("dietRegExp = {}", dietRegExp);
      }
      String           dishTypeRegExp       = RegExp.getRegExpAnyExact((Set<DishType>)     queryConditions.get(DishType.class),     defaultRegExp);
      if (!queryConditions.get(DishType.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = DishType.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("dishTypeRegExp = {}", dishTypeRegExp);
      }
      String           effectRegExp         = RegExp.getRegExpAnyExact((Set<Effect>)       queryConditions.get(Effect.class),       defaultRegExp);
      if (!queryConditions.get(Effect.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Effect.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("effectRegExp = {}", effectRegExp);
      }
      String           foodRegExp           = RegExp.getRegExpAnyExact((Set<Food>)         queryConditions.get(Food.class),         defaultRegExp);
      if (!queryConditions.get(Food.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Food.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("foodRegExp = {}", foodRegExp);
      }
      String           occasionRegExp       = RegExp.getRegExpAnyExact((Set<Occasion>)     queryConditions.get(Occasion.class),     defaultRegExp);
      if (!queryConditions.get(Occasion.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Occasion.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("occasionRegExp = {}", occasionRegExp);
      }
      String           seasonalRegExp       = RegExp.getRegExpAnyExact((Set<Seasonal>)     queryConditions.get(Seasonal.class),     defaultRegExp);
      if (!queryConditions.get(Seasonal.class).isEmpty()) {
        kClasses[numberOfKeywordClasses++] = Seasonal.className_c;
      }
      if (logger_c.isDebugEnabled()) {
        logger_c.debug("seasonalRegExp = {}", seasonalRegExp);
      }

      // Step labels: r marks the recipe vertex and tw the tagged-with edge, so branches can jump
      // back to them.
      String           r_c = "r";
      String           tw_c = "tw";

      try {
        if (matchAll) {
          // Match-all: a recipe must pass the text test and every selected keyword class.
          // choose(P.neq(".*"), ...) runs a class's branch only when its pattern is not ".*";
          // otherwise the traverser passes through. Example: Cuisine holding one value and Diet
          // empty requires a tagged-with edge to a matching Cuisine vertex and leaves Diet
          // unchecked. Food is reached through Recipe, then ComposedOf to Ingredient, then Uses to
          // Food, using the edge label constants from the implemented schema interface.
          recipes = fg.traverse(g -> g.V()
                  .has("ferma_type", Recipe.className_c)
                  .or(__.has("descriptor", Text.textRegex(sourceRegExp)), __.has("description", Text.textRegex(sourceRegExp)), __.has("source", Text.textRegex(sourceRegExp))).as(r_c)
                  .and(
                           __.constant(categoryRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Category.className_c)).inV().has("descriptor", Text.textRegex(categoryRegExp))),
                           __.constant(cookingStyleRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(CookingStyle.className_c)).inV().has("descriptor", Text.textRegex(cookingStyleRegExp))),
                           __.constant(courseRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Course.className_c)).inV().has("descriptor", Text.textRegex(courseRegExp))),
                           __.constant(cuisineRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Cuisine.className_c)).inV().has("descriptor", Text.textRegex(cuisineRegExp))),
                           __.constant(customRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Custom.className_c)).inV().has("descriptor", Text.textRegex(customRegExp))),
                           __.constant(dietRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Diet.className_c)).inV().has("descriptor", Text.textRegex(dietRegExp))),
                           __.constant(dishTypeRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(DishType.className_c)).inV().has("descriptor", Text.textRegex(dishTypeRegExp))),
                           __.constant(effectRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Effect.className_c)).inV().has("descriptor", Text.textRegex(effectRegExp))),
                           __.constant(occasionRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Occasion.className_c)).inV().has("descriptor", Text.textRegex(occasionRegExp))),
                           __.constant(seasonalRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeTaggedWith_c).filter(e -> e.get().value("destinationClass").equals(Seasonal.className_c)).inV().has("descriptor", Text.textRegex(seasonalRegExp))),
                           __.constant(foodRegExp).choose(P.neq(".*"), __.select(r_c).outE(dbEdgeComposedOf_c).has("destinationClass", Ingredient.className_c).inV().outE(dbEdgeUses_c).has("destinationClass", Food.className_c).inV().has("descriptor", Text.textRegex(foodRegExp)))
                  )
                .select(r_c).dedup().fold().order(Scope.local)
                .by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()
          ).toList(Recipe.class);
        } else {

          // Any-match mode collects text matches separately, and only when free-text terms were
          // given.
          pmatchedRecipes = null;
          // Text-only matches are deduplicated and sorted by descriptor case-insensitively.
          if (partialMatchesRequested) {
            pmatchedRecipes = fg.traverse(g -> g.V()
                    .has("ferma_type", Recipe.className_c)
                    .or(__.has("descriptor", Text.textRegex(sourceRegExp)), __.has("description", Text.textRegex(sourceRegExp)), __.has("source", Text.textRegex(sourceRegExp)))
                    .dedup().fold().order(Scope.local)
                    .by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()
            ).toList(Recipe.class);
          }

          // With no keyword class selected, the result is the text matches, or an empty list when
          // there were no text terms either.
          if (numberOfKeywordClasses == 0) {
            if (partialMatchesRequested) {
              recipes = pmatchedRecipes;
            } else {
              recipes = new LinkedList<>();
            }
          } else {
              // Any-match on tags: a recipe qualifies through a tagged-with edge to a matching
              // keyword of any class, or through its ingredients' foods. The surviving recipes are
              // deduplicated and sorted by descriptor.
              recipes = fg.traverse(g -> g.V()
                      .has("ferma_type", Recipe.className_c).as(r_c)
                      .outE(dbEdgeTaggedWith_c).as(tw_c)
                      .or(
                              __.select(tw_c).has("destinationClass", Category.className_c).inV().has("descriptor", Text.textRegex(categoryRegExp)),
                              __.select(tw_c).has("destinationClass", CookingStyle.className_c).inV().has("descriptor", Text.textRegex(cookingStyleRegExp)),
                              __.select(tw_c).has("destinationClass", Course.className_c).inV().has("descriptor", Text.textRegex(courseRegExp)),
                              __.select(tw_c).has("destinationClass", Cuisine.className_c).inV().has("descriptor", Text.textRegex(cuisineRegExp)),
                              __.select(tw_c).has("destinationClass", Custom.className_c).inV().has("descriptor", Text.textRegex(customRegExp)),
                              __.select(tw_c).has("destinationClass", Diet.className_c).inV().has("descriptor", Text.textRegex(dietRegExp)),
                              __.select(tw_c).has("destinationClass", DishType.className_c).inV().has("descriptor", Text.textRegex(dishTypeRegExp)),
                              __.select(tw_c).has("destinationClass", Effect.className_c).inV().has("descriptor", Text.textRegex(effectRegExp)),
                              __.select(tw_c).has("destinationClass", Occasion.className_c).inV().has("descriptor", Text.textRegex(occasionRegExp)),
                              __.select(tw_c).has("destinationClass", Seasonal.className_c).inV().has("descriptor", Text.textRegex(seasonalRegExp)),
                              __.select(r_c).outE(dbEdgeComposedOf_c).has("destinationClass", Ingredient.className_c).inV().outE(dbEdgeUses_c).has("destinationClass", Food.className_c).inV().has("descriptor", Text.textRegex(foodRegExp))
                      ).select(r_c)
                      .dedup().fold().order(Scope.local)
                      .by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()
              ).toList(Recipe.class);

                // Tag matches come first in their sorted order, followed by text matches not
                // already present; distinct keeps each recipe's first occurrence according to
                // Recipe's equals.
                if (pmatchedRecipes != null) {
                  List<? extends Recipe> merged = Stream.concat(recipes.stream(), pmatchedRecipes.stream())
                        .distinct()
                        .collect(Collectors.toList());
                  recipes = merged;
                }
          }
        }
      } catch(NoSuchElementException x) {
          // A NoSuchElementException from either mode gives an empty list; invalid arguments give
          // null.
          recipes = new LinkedList<>();
      }

    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "queryConditions", out(queryConditions), "matchAll", out(matchAll))); }
    }
    return recipes;
  }

  // LINK =========================================================================================================

  public static List<? extends DbLink> getAllLinks() {
    List<? extends DbLink> links = null;
    try {
      // Frames every edge in the graph as DbLink.
      links = fg.traverse(g -> g.E()).toList(DbLink.class);
    } catch(NoSuchElementException e) {
      //nothing
    }
    return links;
  }

  public static <L extends DbLink> List<? extends L> getAllLinks(Class<L> lClass)
  {
    List<? extends L> links = null;
    if (lClass != null) {
      try {
        // Exact "ferma_type" match on edges, so links of subclasses are not included.
        links = fg.traverse(g -> g.E().has("ferma_type", lClass.getName())).toList(lClass);
      } catch(NoSuchElementException e) {
        // nothing
      }
    } else {
      // A null class yields an empty list rather than null, unlike the vertex helpers.
      links = new LinkedList<>();
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "lClass")); }
    }
    return links;
  }

  public static <L> Set<? extends L> getAllLinks(Class<L> lClass, String descriptor)
  {
    Set<? extends L> links = null;
    if ((lClass != null) && Strings.isNotBlank(descriptor)) {
      try {
        // Literal descriptor equality on edges of the class, collected into a set.
        links = fg.traverse(g -> g.E().has("ferma_type", lClass.getName()).has("descriptor", descriptor)).toSet(lClass);
      } catch(NoSuchElementException e) {
        // nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", out(lClass), "descriptor", out(descriptor)));
      }
    }
    return links;
  }

  public static <L> L getOneLink(Class<L> lClass, String descriptor)
  {
    L link = null;
    if ((lClass != null) && Strings.isNotBlank(descriptor)) {
      try {
        // Returns the first edge of the class with exactly that descriptor, or null when none
        // exists.
        link = fg.traverse(g -> g.E().has("ferma_type", lClass.getName()).has("descriptor", descriptor)).next(lClass);
      } catch(NoSuchElementException e) {
        // nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", out(lClass), "descriptor", out(descriptor)));
      }
    }
    return link;
  }

  public Set<Object> getPropertyValues(Integer id, Class<?> clazz, String propertyName)
  {
    Set<Object> os = null;
    if (id != null && clazz != null && Strings.isNotBlank(propertyName)) {
     // Reads all values of the property on the vertex with that id through the raw traversal
     // source; repeated values appear once in the set.
     os = g.V(id).values(propertyName).toSet();
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "id", out(id), "propertyName", out(propertyName)));
      }
    }
    return os;
  }

  public Set<Object> getPropertyValues(String descriptor, Class<?> clazz, String propertyName)
  {
    Set<Object> os = null;
    if (descriptor != null && clazz != null && Strings.isNotBlank(propertyName)) {
      try {
        // Gathers the property's values from every vertex of the class whose descriptor equals the
        // text exactly, merged into one set.
        os = g.V().has("ferma_type", clazz.getName()).has("descriptor", descriptor).values(propertyName).toSet();
      } catch(NoSuchElementException e) {
        //nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "descriptor", out(descriptor), "clazz", out(clazz), "propertyName", out(propertyName)));
      }
    }
    return os;
  }

  public <N> List<Object> getPropertyValuesSorted(Class<N> vClass, String propertyName)
  {
    // Starts as an empty list, so invalid arguments return an empty list rather than null.
    List<Object> os = new ArrayList<>();
    if (vClass != null && propertyName != null) {
      try {
        // Distinct values of the property across the class, sorted in natural order; the values
        // must be mutually comparable.
        os = g.V().has("ferma_type", vClass.getName()).values(propertyName).dedup().fold().order(Scope.local).unfold().toList();
      } catch(NoSuchElementException e) {
        // nothing
      }
    } else {
      if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "vClass", out(vClass), "propertyName", out(propertyName))); }
    }
    return os;
  }
}
