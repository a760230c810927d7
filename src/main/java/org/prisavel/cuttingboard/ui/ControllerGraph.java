/*
 * Shows a JavaFX window with a directed SmartGraph diagram of the application's data and lets the
 * user move through it. A launch or a click calls stageGraph, which picks layout properties and
 * asks createDigraph to build a graph for the current managed-object type and graph type. It then
 * replaces the window with a new stage holding a fresh SmartGraphPanel. While a graph is built,
 * the create methods fill the shared groupNodes, endNodes and edges lists, which repaint reads
 * afterwards to style vertices and edges. Double-clicks open editor windows or drill down in
 * NORMAL mode, right-clicks show an object's adjacent objects in WALKABOUT mode, and the path list
 * with pathIndex backs the home, back and forward controls.
 */
package org.prisavel.cuttingboard.ui;

import com.brunomnsilva.smartgraph.graph.DigraphEdgeList;
import com.brunomnsilva.smartgraph.graph.Edge;
import com.brunomnsilva.smartgraph.graph.Graph;
import com.brunomnsilva.smartgraph.graph.InvalidEdgeException;
import com.brunomnsilva.smartgraph.graph.InvalidVertexException;
import com.brunomnsilva.smartgraph.graph.Vertex;
import com.brunomnsilva.smartgraph.graphview.SmartCircularSortedPlacementStrategy;
import com.brunomnsilva.smartgraph.graphview.SmartGraphEdge;
import com.brunomnsilva.smartgraph.graphview.SmartGraphPanel;
import com.brunomnsilva.smartgraph.graphview.SmartGraphProperties;
import com.brunomnsilva.smartgraph.graphview.SmartGraphVertex;
import com.brunomnsilva.smartgraph.graphview.SmartPlacementStrategy;
import com.brunomnsilva.smartgraph.graphview.SmartStylableNode;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.link.DbLink;
import org.prisavel.cuttingboard.io.database.link.DbLink.DirectionEnum;
import org.prisavel.cuttingboard.io.database.link.Feeds;
import org.prisavel.cuttingboard.io.database.link.Member;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.link.Replaces;
import org.prisavel.cuttingboard.io.database.link.TaggedWith;
import org.prisavel.cuttingboard.io.database.link.Uses;
import org.prisavel.cuttingboard.io.database.link.Variant;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.GraphContainer;
import org.prisavel.cuttingboard.utility.ManagedObject;
import org.prisavel.cuttingboard.utility.ManagedObject.ManagedObjectEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**********************************************************************************************
 * The <code>ControllerGraph</code> class implements the Graph-type pop-up window.
 * 
 *
 *
 **********************************************************************************************
 */
public class ControllerGraph implements ControllerIf
{
	/**
	 * The class is looked up at run time, so the logger and the window title come from this class
	 * without naming it; title_c is derived from the class by UiUtility.
	 */
	private static final Class<?>	class_c		= MethodHandles.lookup().lookupClass();
	private static final Logger		logger_c	= LoggerFactory.getLogger(class_c);
	private static final String		title_c		= UiUtility.getTitleFromUiClassName(class_c);

	private static final String			managedObject_c	= "Graph";

	/**
	 * Labels for the 27 child vertices of the conversion-profile root: one per letter A to Z plus
	 * "?". Clicking a letter lists the profiles that start with it; "?" is not a letter, so
	 * createConversionProfileSubGraph lists the profiles whose names start with any non-letter.
	 */
	private static final List<String>	shards_c		= new LinkedList<String>(Arrays.asList("A", "B", "C",
																			"D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
																			"S", "T", "U", "V", "W", "X", "Y", "Z", "?"));

	/**
	 * Property text passed to SmartGraphProperties: small vertices, no vertex tooltips and hidden
	 * edge labels. gPropertiesLabel_c below differs only in showing edge labels.
	 */
	private String	gProperties_c				=
												"vertex.radius = 10\n"
													+ "vertex.tooltip = false\n"
													+ "edge.label = false";
	private String	gPropertiesLabel_c			=
												"vertex.radius = 10\n"
													+ "vertex.tooltip = false\n"
													+ "edge.label = true";
	/**
	 * Layout force sets, from small to ludicrous population: as the graph grows, the repulsive
	 * force drops from 8000 to 500 so that many vertices still fit in the window; the ludicrous
	 * set also lowers the attraction scale from 100 to 10.
	 */
	private String	gPropertiesSmallPop_c		=
												"layout.repulsive-force = 8000\n"
													+ "layout.attraction-force = 10\n"
													+ "layout.attraction-scale = 100";
	private String	gPropertiesMediumPop_c		=
												"layout.repulsive-force = 7000\n"
													+ "layout.attraction-force = 20\n"
													+ "layout.attraction-scale = 100";
	private String	gPropertiesLargePop_c		=
												"layout.repulsive-force = 6000\n"
													+ "layout.attraction-force = 25\n"
													+ "layout.attraction-scale = 100";
	private String	gPropertiesMegaPop_c		=
												"layout.repulsive-force = 1000\n"
													+ "layout.attraction-force = 15\n"
													+ "layout.attraction-scale = 100";
	private String	gPropertiesLudicrousPop_c	=
												"layout.repulsive-force = 500\n"
													+ "layout.attraction-force = 30\n"
													+ "layout.attraction-scale = 10";

	/**
	 * Used for the top-level schema graph, which shows labelled edges with the small-population
	 * forces.
	 */
	private String	gPropertiesCuttingBoard_c	= gPropertiesLabel_c + Lit.eol_c + gPropertiesSmallPop_c;

	/**
	 * Each ...N_c set joins the unlabelled base with one force set, and each ...Wa_c set below
	 * joins the labelled base with the same force set. Lit.eol_c sits between the two parts so the
	 * force lines start on a new line.
	 */
	private String	gPropertiesSmallPopN_c	= gProperties_c + Lit.eol_c + gPropertiesSmallPop_c;
	private String	gPropertiesMediumPopN_c	= gProperties_c + Lit.eol_c + gPropertiesMediumPop_c;
	private String	gPropertiesLargePopN_c	= gProperties_c + Lit.eol_c + gPropertiesLargePop_c;
	private String	gPropertiesMegaPopN_c	= gProperties_c + Lit.eol_c + gPropertiesMegaPop_c;
	private String	gPropertiesLudicrousPopN_c	= gProperties_c + Lit.eol_c + gPropertiesLudicrousPop_c;

	private String	gPropertiesSmallPopWa_c		= gPropertiesLabel_c + Lit.eol_c + gPropertiesSmallPop_c;
	private String	gPropertiesMediumPopWa_c	= gPropertiesLabel_c + Lit.eol_c + gPropertiesMediumPop_c;
	private String	gPropertiesLargePopWa_c		= gPropertiesLabel_c + Lit.eol_c + gPropertiesLargePop_c;
	private String	gPropertiesMegaPopWa_c		= gPropertiesLabel_c + Lit.eol_c + gPropertiesMegaPop_c;
	private String	gPropertiesLudicrousPopWa_c	= gPropertiesLabel_c + Lit.eol_c + gPropertiesLudicrousPop_c;

	//@formatter:off
	@FXML private AnchorPane rootPane;
	@FXML private SplitPane splitPane;
	@FXML private HBox navigationHBox;
	@FXML private MenuBar menuBar;
	@FXML private MenuItem homeMenuItem;
	@FXML private MenuItem backMenuItem;
	@FXML private MenuItem forwardMenuItem;
	@FXML private MenuItem closeMenuItem;
	@FXML private MenuItem helpMenuItem;
	@FXML private ButtonBar buttonBar;
	@FXML private Button backButton;
	@FXML private Button forwardButton;
	@FXML private Button homeButton;
	@FXML private Pane graphPane;
	//@formatter:on

	private GraphContainer graphContainer;

	/**
	 * Selects how a vertex is expanded: NORMAL builds the type-specific hierarchy, and WALKABOUT
	 * builds the clicked object with its adjacent objects. Double-clicks set NORMAL and
	 * right-clicks set WALKABOUT.
	 */
	public enum GraphTypeEnum
	{
		NORMAL("NORMAL"), WALKABOUT("WALKABOUT");

		private String							value;
		private static Map<String, GraphTypeEnum>	nameToEnumMap	= new HashMap<String, GraphTypeEnum>();
		/**
		 * Fills the lookup map once, when the enum class loads, keyed by each constant's value
		 * string.
		 */
		static
		{
			for (GraphTypeEnum e : values())
				nameToEnumMap.put(e.getValue(), e);
		}

		GraphTypeEnum(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public static GraphTypeEnum get(String v)
		{
			// Null and unknown strings both give null, so callers must handle a null result.
			return (v == null) ? null : nameToEnumMap.get(v);
		}

		public String toString()
		{
			return value;
		}
	}

	/**
	 * Edge kinds drawn in the graphs. Each carries its display text, the database link name it
	 * matches in walkabout graphs, and a per-constant counter used to make edge labels unique.
	 */
	public enum EdgeNameEnum
	{
		CONTAINS("contains", Member.managedObject_c, 0), 
		LINK("link", DbLink.managedObject_c, 0), 
		IS_COMPOSED_OF("is composed of", ComposedOf.managedObject_c, 0), 
		IS_A("is a", "Is a", 0), 
		MANAGES("manages", "Manages", 0), 
		OWNS("owns", Owns.managedObject_c, 0), 
		PROVIDES_TO("provides to", Feeds.managedObject_c, 0), 
		LABELS("labels", "Labels", 0), 
		REPLACES("replaces", Replaces.managedObject_c, 0), 
		TAGGED_WITH("tagged with", TaggedWith.managedObject_c, 0), 
		USES("uses", Uses.managedObject_c, 0), 
		VARIANT("varient", Variant.managedObject_c, 0);

		private String							value;
		private String							dbLinkName;
		private Integer							instance;
		/**
		 * Two lookups built from the same constants: one by display text, and one by database link
		 * name, which getViaDbLinkName uses when walkabout edges are named from a link's class
		 * name.
		 */
		private static Map<String, EdgeNameEnum>	nameToEnumMap		= new HashMap<String, EdgeNameEnum>();
		private static Map<String, EdgeNameEnum>	dbLinkNameToEnumMap	= new HashMap<String, EdgeNameEnum>();
		static
		{
			for (EdgeNameEnum rEnum : values())
			{
				nameToEnumMap.put(rEnum.getValue(), rEnum);
				dbLinkNameToEnumMap.put(rEnum.getDbLinkName(), rEnum);
			}
		}

		EdgeNameEnum(String value, String dbLinkName, Integer instance)
		{
			this.value = value;
			this.dbLinkName = dbLinkName;
			this.instance = instance;
		}

		public String getValue()
		{
			return value;
		}

		public static EdgeNameEnum get(String v)
		{
			return (v == null) ? null : nameToEnumMap.get(v);
		}

		public String getDbLinkName()
		{
			return dbLinkName;
		}

		public static EdgeNameEnum getViaDbLinkName(String l)
		{
			return (l == null) ? null : dbLinkNameToEnumMap.get(l);
		}

		public Integer getInstance()
		{
			return instance;
		}

		/**
		 * The counter lives on the enum constant, so it is shared by every graph built in the
		 * process; it keeps rising until resetInstances sets it back to 0.
		 */
		public Integer getNextInstance()
		{
			return instance = instance + 1;
		}

		public void resetInstance()
		{
			this.instance = 0;
		}

		public static Set<String> getEdgeNames()
		{
			return nameToEnumMap.keySet();
		}

		public static Collection<EdgeNameEnum> getEnums()
		{
			return nameToEnumMap.values();
		}

		public static void resetInstances()
		{
			getEnums().forEach(e -> e.resetInstance());
		}

		/**
		 * Builds a label such as "contains:3". DigraphEdgeList keeps edge elements unique, so two
		 * "contains" edges need different numbers. The builders therefore call resetInstances
		 * before each graph and this method for each edge, giving "contains:1", "contains:2" and
		 * so on.
		 */
		public static String getNextLabel(EdgeNameEnum e)
		{
			return e.getValue() + ":" + e.getNextInstance();
		}

		public String toString()
		{
			return value;
		}
	}

	/**
	 * Vertex kinds for createKeywordSubClassGraph: CONTAINER vertices are recorded as group nodes
	 * after a tagged-object count, and ENDPOINT vertices as end nodes.
	 */
	public enum VertexTypeEnum
	{
		CONTAINER("container", 0), ENDPOINT("endpoint", 0);

		private String								value;
		private Integer								instance;
		private static Map<String, VertexTypeEnum>	nameToEnumMap	= new HashMap<String, VertexTypeEnum>();
		static
		{
			for (VertexTypeEnum rEnum : values())
				nameToEnumMap.put(rEnum.getValue(), rEnum);
		}

		VertexTypeEnum(String value, Integer instance)
		{
			this.value = value;
			this.instance = instance;
		}

		public String getValue()
		{
			return value;
		}

		public static VertexTypeEnum get(String v)
		{
			return (v == null) ? null : nameToEnumMap.get(v);
		}

		public Integer getInstance()
		{
			return instance;
		}

		public Integer getNextInstance()
		{
			return instance = instance + 1;
		}

		public void resetInstance()
		{
			this.instance = 0;
		}

		public static Set<String> getEdgeNames()
		{
			return nameToEnumMap.keySet();
		}

		public static Collection<VertexTypeEnum> getEnums()
		{
			return nameToEnumMap.values();
		}

		public static void resetInstances()
		{
			getEnums().forEach(e -> e.resetInstance());
		}

		/**
		 * Unlike the edge version this adds no colon, so the first container label is
		 * "container1".
		 */
		public static String getNextLabel(VertexTypeEnum e)
		{
			return e.getValue() + e.getNextInstance();
		}

		public String toString()
		{
			return value;
		}
	}

	/**
	 * A vertex element to be styled as a group. hasChildren decides whether repaintGroupNodes
	 * marks it active; elements with false keep the default style.
	 */
	protected static record GroupAttributes(Object object, Boolean hasChildren) {

	}

	/**
	 * One navigation step: the vertex element that was staged and the graph type used, so back and
	 * forward can rebuild the same view.
	 */
	protected static record Path(Object node, GraphTypeEnum graphType) {

	}

/**********************************************************************************************
 * Returns the Logger of this controller.
 *
 * @return the Logger of this controller.
 *
 **********************************************************************************************
 */
	@Override
	public Logger getLogger()
	{
		return logger_c;
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public Parent getRoot()
	{
		return rootPane;
	}

	/**
	 * Current managed-object type. It selects both the layout settings in stageGraph and the
	 * builder in createDigraph, and is updated from the vertex being staged.
	 */
	private ManagedObjectEnum	managedObject	= null;
	private GraphTypeEnum		graphType		= GraphTypeEnum.NORMAL;
	/**
	 * Element of the root vertex, used by repaintNodes to style it and by the right-click handler.
	 * It holds the vertex name for normal graphs and the object itself for walkabout graphs.
	 */
	private Object				rootDescriptor	= null;

	/**
	 * Scratch lists filled while a graph is built and read by repaint. createDigraph clears them
	 * at the start of each build, so they describe only the graph being shown.
	 */
	private List<GroupAttributes>	groupNodes	= new LinkedList<GroupAttributes>();
	private List<Object>			endNodes	= new LinkedList<Object>();
	private List<Edge<String,Object>> edges		= new LinkedList<Edge<String,Object>>();
	/**
	 * Recursion limit used only by addNutrientNode; levels 0 up to depth - 1 are drawn.
	 */
	private Integer				depth			= 3;

	/**
	 * Property text for the next SmartGraphPanel. stageGraph sets it first and the create methods
	 * may overwrite it, so the builder's choice wins.
	 */
	private String	gProps		= gProperties_c;

	private SmartGraphPanel<Object,String>	graphView	= null;

	/**
	 * Navigation history and the position in it; -1 means the history is empty. Only updatePath
	 * moves pathIndex, apart from navigateHome resetting it.
	 */
	private List<Path>	path		= new LinkedList<Path>();
	private Integer	pathIndex	= -1;

/**********************************************************************************************
 * Returns the type of managed object currently graphed.
 *
 * @return the current managed object type.
 *
 **********************************************************************************************
 */
	public ManagedObject.ManagedObjectEnum getUserData()
	{
		return managedObject;
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public void setUserData(Object data)
	{
		// A null payload starts on the top-level board; any other value must be a
		// ManagedObjectEnum, or the cast fails.
		managedObject = (data == null) ? ManagedObjectEnum.CUTTING_BOARD : (ManagedObjectEnum)data;
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public Stage getStage()
	{
		// After the first graph is staged, graphPane holds the current SmartGraphPanel, so this
		// returns the window of the graph on screen, not the one loaded from FXML.
		return (Stage)graphPane.getScene().getWindow();
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public void toFront()
	{
		getStage().toFront();
	}

/**********************************************************************************************
 * Sets the icons and tool tips of the navigation buttons.
 * 
 * This method is called by the JavaFX FXMLLoader after the fields annotated with @FXML have 
 * been injected.
 *
 **********************************************************************************************
 */
	@FXML
	public void initialize()
	{
		logger_c.debug("Initialize ...");
	    
		//@formatter:off
	    backButton.setGraphic(FontIcon.of(
	    			new FontAwesomeIkonHandler().resolve(FontAwesome.ANGLE_LEFT.getDescription())));
	    backButton.setTooltip(new Tooltip("Go Backward"));

	    forwardButton.setGraphic(FontIcon.of(
	    			new FontAwesomeIkonHandler().resolve(FontAwesome.ANGLE_RIGHT.getDescription())));
	    forwardButton.setTooltip(new Tooltip("Go Forward"));
	    
	    homeButton.setGraphic(FontIcon.of(
	    			new FontAwesomeIkonHandler().resolve(FontAwesome.HOME.getDescription())));
	    homeButton.setTooltip(new Tooltip("Go To Starting Point"));	  
	    //@formatter:on
	}

	@FXML
	private void navigateHome(ActionEvent event)
	{
		try
		{
			// History is cleared before staging, so updatePath, seeing pathIndex -1, starts a new
			// path with the board as its only entry. The duplicate check in stageGraph also fails
			// with pathIndex below 0, so the board is always rebuilt.
			pathIndex = -1;
			path.clear();
			graphType = GraphTypeEnum.NORMAL;
			stageGraph(ManagedObject.ManagedObjectEnum.CUTTING_BOARD.getValue());
		}
		catch (Exception e)
		{
			Utility.logException(e);
		}
	}

	@FXML
	private void navigateBack(ActionEvent event)
	{
		try
		{
			// The index is not moved here. stageGraph builds the previous node, and updatePath
			// sees that it equals the entry at pathIndex - 1 and steps back. At the first entry
			// the button does nothing.
			if (pathIndex > 0)
			{
				Path p = path.get(pathIndex - 1);
				graphType = p.graphType;
				stageGraph(p.node);
			}
		}
		catch (Exception e)
		{
			Utility.logException(e);
		}
	}

	@FXML
	private void navigateForward(ActionEvent event)
	{
		try
		{
			// Mirror of navigateBack: updatePath recognises the entry at pathIndex + 1 and steps
			// forward. At the last entry nothing happens.
			if (pathIndex + 1 < path.size())
			{
				Path p = path.get(pathIndex + 1);
				graphType = p.graphType; 
				stageGraph(p.node);
			}
		}
		catch (Exception e)
		{
			Utility.logException(e);
		}
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	@FXML
	public void close(Event event)
	{
		try
		{
			// The event is consumed so the close request is handled only by close(), which
			// unregisters the window before closing it.
			event.consume();
			close();
		}
		catch (Exception e)
		{
			Utility.logException(e);
		}
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public String getHelpReference()
	{
		return "#Graph Panel";
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public String getResourceName()
	{
		return resourceName();
	}

/**********************************************************************************************
 * Open the graph help pop-up.
 *
 * @param event the event that caused this method to be called
 *
 **********************************************************************************************
 */
	@Override
	@FXML
	public void help(ActionEvent event)
	{
		ControllerHelp.launch(getHelpReference());
	}

/**********************************************************************************************
 * {@inheritDoc}
 *
 **********************************************************************************************
 */
	@Override
	public void close()
	{
		if (graphView != null)
		{
			// Automatic layout keeps moving the vertices; switching it off first stops that work
			// for a panel that is about to be discarded.
			graphView.setAutomaticLayout(false);							
		}
		String instanceName = this.getInstanceName();
		ResourceManager.removeWindow(instanceName);
		closeStage();
	}

/**********************************************************************************************
 * Returns the name of this controller with respect to the <code>ResourceManager</code>.
 *
 * @return the object name.
 *
 **********************************************************************************************
 */
	static String resourceName()
	{
		return ProvisionIf.getGraphResourceName();
	}

/**********************************************************************************************
 * Launches a pop-up window containing a graph of the given managed object.
 * 
 * @param managedObject     the type of object in which the user wants to see a graph
 *
 **********************************************************************************************
 */
	static void launch(ManagedObjectEnum managedObject)
	{
		// Only one graph window exists; if it is already open, bring it to the front.
		//
		String resourceName_c = resourceName();
		// ControllerIf.create passes managedObject as user data, which reaches setUserData. The
		// controller is then read back from the stage's user data, and stageGraph replaces the
		// FXML view with the first graph.
		if (!ResourceManager.isWindowActive(resourceName_c))
		{
			Stage stage = ControllerIf.create(class_c, title_c, resourceName_c, null, null, 
												managedObject, null);
			ControllerGraph controller = (ControllerGraph)stage.getUserData();
			ResourceManager.addWindow(resourceName_c, controller.graphPane, controller);
			// The type's value string is staged rather than an object, and stageGraph looks it up
			// again to restore the type; for CUTTING_BOARD this leads createDigraph to the schema
			// graph.
			controller.stageGraph(controller.getUserData().getValue());
		}
		else
		{
			getController().toFront();
		}
	}

private static ControllerGraph getController()
{
	return (ControllerGraph)ControllerIf.getController(resourceName());
}

private void processVertexDoubleClick(SmartGraphVertex<Object> graphVertex)
{			
	// The element is the model object or label string that a builder inserted. Its simple class
	// name is looked up as a managed-object type to choose between opening an editor and drilling
	// down.
	Object selectedNode = graphVertex.getUnderlyingVertex().element();
	@SuppressWarnings("unchecked")	
	Class<? extends Object> selectedNodeClass = (Class<? extends Object>) 
													selectedNode.getClass();		
	String selectedNodeClassName = selectedNodeClass.getSimpleName();
	
	ManagedObjectEnum selectedMoEnum = ManagedObjectEnum.get(selectedNodeClassName);
	
	graphType = GraphTypeEnum.NORMAL;
	if (logger_c.isDebugEnabled())
	{
		logger_c.debug("Selected graph vertex contains element: <{},{}>; graphType = {}", 
						selectedNodeClassName, selectedNode, graphType);
	}
	
	// Visually indicate the selected vertex. If vertex is already selected, then toggle.
	if (!graphVertex.removeStyleClass("selectedVertex"))
	{
		graphVertex.addStyleClass("selectedVertex");
	}
	
	if (selectedMoEnum == null)
	{
		// == compares references, so these branches match only when the element is the very title
		// constant inserted by createCuttingBoardGraph. Reference titles open their own windows;
		// the Keyword title opens nothing here.
		if (selectedNodeClass == String.class && selectedNode != Keyword.title_c)
		{
			if (selectedNode == Quote.title_c)
			{
				ControllerQuotes.launch();
			}
			else if (selectedNode == CookingReference.title_c)
			{
				ControllerCookingReference.launch();
			}
			else if (selectedNode == DietaryReference.title_c)
			{
				ControllerDietaryReference.launch();				
			}
			else if (selectedNode == FoodUnitReference.title_c)
			{
				ControllerFoodUnitReference.launch();				
			}
		}
		// Every label vertex, including the reference titles, is also staged as a NORMAL graph, so
		// a category, letter shard or group label drills one level down.
		stageGraph(selectedNode);
	}
	else
	{
		// Model objects open their editor window and the graph is not rebuilt. Types without an
		// editor fall to the default case and do nothing.
		switch (selectedMoEnum)
		{
		case CONVERSION_PROFILE:
			ControllerConversionProfile.launch
				((ConversionProfile)selectedNode);
			break;
		case FOOD:
			ControllerFood.launch(selectedNode.toString());
			break;
		case FOOD_UNIT:
			ControllerFoodUnit.launch(selectedNode.toString());
			break;
		case MEAL:
			ControllerMeal.launch((Meal)selectedNode);
			break;
		case NOTE:
			ControllerCuttingBoard.bringToFront("NOTES");
			break;
		case NUTRIENT:
			ControllerNutrient.launch(selectedNode.toString());
			break;
		case NUTRITION_PROFILE:
			ControllerNutritionProfile.launch((NutritionProfile)selectedNode);
			break;
		case RECIPE:
			ControllerRecipe.launch((RecipeCoIf)selectedNode);
			break;
		case SUBSTITUTE:
			// A substitute opens the food editor of the food returned by its getFood.
			ControllerFood.launch(((Substitute)selectedNode).getFood().toString());
			break;
		case TAG:
			String descriptor = selectedNode.toString();
			@SuppressWarnings("unchecked")
			Keyword tag = DbGraphIf.getTag(descriptor);
			ControllerKeyword.launch(tag.getClass(), descriptor);
			break;
		case QUOTE:
			ControllerQuotes.launch();
			break;
		case INGREDIENT:
		case KEYWORD:
		case NUTRITION:
		case NUTRITION_SUMMARY:
		case SERVING:
		default:
			// Do nothing.
			break;
		}
	}
}

private void processEdgeDoubleClick(SmartGraphEdge<String,Object> graphEdge)
{
	if (logger_c.isDebugEnabled())
	{
		logger_c.debug("Edge contains element: {}; graphType = {}", graphEdge.getUnderlyingEdge().element(), graphType);
	}
}

private void processVertexRightClick(SmartGraphVertex<Object> graphVertex)
{
	// A right-click builds a walkabout graph of the clicked object. The element equal to
	// rootDescriptor is the current root, so right-clicking it does not rebuild; a Recipe root
	// opens its recipe card instead.
	Object selectedNode = graphVertex.getUnderlyingVertex().element();
	String selectedNodeClassName = selectedNode.getClass().getSimpleName();
	
	graphType = GraphTypeEnum.WALKABOUT;
	if (logger_c.isDebugEnabled())
	{
		logger_c.debug("Selected graph vertex contains element: <{},{}>; graphType = {}", 
						selectedNodeClassName, selectedNode, graphType);
	}
	
	// Visually indicate the selected vertex. If vertex is already selected, then toggle.
	if (!graphVertex.removeStyleClass("selectedVertex"))
	{
		graphVertex.addStyleClass("selectedVertex");
	}
	
	if (selectedNode.equals(rootDescriptor))
	{
		if (selectedNodeClassName.equals(ManagedObjectEnum.RECIPE.getValue()))
		{
			ControllerRecipeCard.launch((Recipe)selectedNode);
		}
	}
	else
	{
		stageGraph(selectedNode);
	}
}

private void processEdgeRightClick(SmartGraphEdge<String,Object> graphEdge)
{
	if (logger_c.isDebugEnabled())
	{
		logger_c.debug("Edge contains element: {}; graphType = {}", graphEdge.getUnderlyingEdge().element(), graphType);
	}
}

/**********************************************************************************************
 * Builds the graph rooted at the given vertex and shows it in a new stage that replaces the
 * current one. Sets the type of managed object and the layout properties of the graph.
 * 
 * @param vertex is the root of the graph.
 *
 **********************************************************************************************
 */
private void stageGraph(Object vertex)
{	
	// The type is taken from the vertex's name first, which matches titles such as the Recipe
	// title, and otherwise from the object. Labels such as a category or a letter shard match
	// neither and keep the current type, so the same builder handles the next level.
	String vertexName = vertex.toString();
	String vertexClassName = vertex.getClass().getSimpleName();
	
	// Searches base first on the vertex name and then on the vertex itself.
	//
	ManagedObjectEnum newMoEnum = null;
	if ((newMoEnum = ManagedObjectEnum.get(vertexName)) == null)
	{
		newMoEnum = ManagedObjectEnum.get(vertex);
	}
	if (newMoEnum != null)
	{
		this.managedObject = newMoEnum;
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug("No Managed Object enum for <{},{}>. Current Managed Object = {}", vertexClassName, 
															vertex, this.managedObject);
		}
	}
	
	// Always build on first launch; otherwise skip a request for the vertex already shown.
	//
	Boolean firstLaunch = graphPane.getUserData() == null;
	// graphPane's user data is null only for the FXML pane before the first graph; afterwards it
	// holds the type of the panel shown. The request is skipped when both the type and the current
	// path entry match, for example when the root of the graph on screen is double-clicked.
	Boolean duplicate = !firstLaunch && graphPane.getUserData().equals(this.managedObject) && 
							pathIndex >= 0 && path.get(pathIndex).node().equals(vertex);
	
	if (firstLaunch || !duplicate)
	{
		Integer gH = 768;
		Integer gW = 1024;
		// Default properties first. Each case below chooses depth and a force set by how many
		// vertices that type usually draws, and the builder may still override gProps.
		gProps = gProperties_c;
		
		switch (this.managedObject)
		{
		case CONVERSION_PROFILE:
			depth = 2;
			gProps = gPropertiesLudicrousPopN_c;
			break;
		case FOOD:				// FALL THROUHG OK
		case FOOD_UNIT:			// FALL THROUHG OK
		case RECIPE:			// FALL THROUHG OK
		case QUOTE:				// FALL THROUHG OK
			depth = 2;
			gProps = gPropertiesMegaPopN_c;
			break;
		case NUTRIENT:
			depth = 2;
			break;
		case SUBSTITUTE:
			depth = 2;
			gProps = gPropertiesMediumPopN_c;
			break;
		case TAG:
			depth = 2;
			gProps = gPropertiesLargePopN_c;
			break;
		case CUTTING_BOARD:
			depth = 3;
			gProps = gPropertiesCuttingBoard_c;
			// The board always uses NORMAL, since createDigraph builds it without checking
			// graphType.
			graphType = GraphTypeEnum.NORMAL;
			break;
		default:
			depth = 3;
			break;
		
		}		

		// Set before building so repaint can style the root by its name; createWalkaboutGraph
		// overwrites it with the object itself.
		rootDescriptor = vertexName;
		Graph<Object,String> g = createDigraph(vertex);
		
		if (g != null && g.numVertices() > 0)
		{
			// For a rebuild, the old panel's click handlers and close hook are detached so the
			// discarded panel no longer calls back into this controller. The old window is then
			// closed and unregistered before the new one is created.
			if (!firstLaunch)
			{
				SmartGraphPanel<String,String> panel = (SmartGraphPanel<String,String>)graphPane;
				panel.setVertexDoubleClickAction(null);
				panel.setEdgeDoubleClickAction(null);
				graphContainer.setVertexRightClickAction(null);
				graphContainer.setEdgeRightClickAction(null);
				getStage().setOnCloseRequest(null);
				close(new ActionEvent());
			}
			
	        SmartGraphProperties properties = new SmartGraphProperties(gProps);
	        SmartPlacementStrategy strategy = new SmartCircularSortedPlacementStrategy();
	        // A new panel is built for every graph from the collected properties, a circular
	        // sorted initial placement and the style sheet file named by Provision.
	        graphView = new SmartGraphPanel<>(g, properties, strategy, new File(Provision.getInstance().getSmartGraphStyleSheetFileNameOnHost()).toURI());
	        graphView.setAutomaticLayout(true);
	        graphView.setUserData(this.managedObject);	
	        
	        // repaint runs before graphPane and the new stage are set, and uses graphView and the
	        // lists filled by createDigraph.
	        repaint();
			graphPane = graphView;
	        
			// The container reuses the FXML menu and button bars and shows the trail from
			// getTrail. The trail already includes this step because createDigraph updated the
			// path.
			graphContainer = new GraphContainer(graphView, menuBar, buttonBar, getTrail());
			
	        Scene scene = new Scene(graphContainer, gW, gH);
	        Stage stage = new Stage(StageStyle.DECORATED);	        
	        stage.setTitle("Graph: " + this.managedObject.getValue());
	        stage.setMinHeight(500);
	        stage.setMinWidth(800);
	        stage.setX(ControllerIf.getMinXAppScreen());
	        stage.setY(stageTiledOffset_c);
	        stage.setScene(scene);

			String resourceName_c = resourceName();
			// Closing the window by its frame goes through close(), so the automatic layout is
			// stopped and the window unregistered just as with the menu close.
			stage.setOnCloseRequest((e) -> { close(new ActionEvent()); });
	        ResourceManager.addWindow(resourceName_c, graphPane, this);
	        stage.show();
	        // init is called only after stage.show(), because the SmartGraph panel must be in a
	        // displayed scene before it can lay out its vertices.
	        graphView.init();

			// Handlers are attached last, once the panel is initialised; double-clicks are set on
			// the panel and right-clicks on the container.
			graphView.setVertexDoubleClickAction(this::processVertexDoubleClick);							
			graphView.setEdgeDoubleClickAction(this::processEdgeDoubleClick);
			graphContainer.setVertexRightClickAction(this::processVertexRightClick);
			graphContainer.setEdgeRightClickAction(this::processEdgeRightClick);
		}
	}
}

/**********************************************************************************************
 * Constructs the graph starting at the given vertex. The graph is directed and labels 
 * vertices and edges. 
 * 
 * @param vertex the root of the digraph
 * 
 * @return digraph of the lineage of the managed object
 *
 **********************************************************************************************
 */
private Graph<Object,String> createDigraph(Object vertex)
{
	// The three lists are cleared first so that repaint sees only this graph's nodes and edges.
	Graph<Object,String> g = null;
	
	groupNodes.clear();
	endNodes.clear();
	edges.clear();
	
	String vertexName = vertex.toString();
	String vertexClassName = vertex.getClass().getSimpleName();
	
	// Only the name is checked here, so a title vertex such as the Food title resets the type even
	// when the current graph is of another type.
	ManagedObjectEnum newMoEnum = ManagedObjectEnum.get(vertexName);
	if (newMoEnum != null)
	{
		managedObject = newMoEnum;
	}
	if (logger_c.isDebugEnabled())
	{
		logger_c.debug("vertexName = {}, vertexClassName = {}, current managedObject = {}", vertexName, vertexClassName, managedObject);
	}
	
	// Each type maps to its own builder for NORMAL and to createWalkaboutGraph for WALKABOUT.
	// QUOTE and KEYWORD build nothing, CUTTING_BOARD ignores graphType, and INGREDIENT has only a
	// walkabout view. A null result makes stageGraph keep the current window.
	switch (managedObject)
	{
	case CONVERSION_PROFILE:
		switch (graphType)
		{
		case NORMAL:
			g = createConversionProfileGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case FOOD:
		switch (graphType)
		{
		case NORMAL:
			g = createFoodGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case FOOD_UNIT:
		switch (graphType)
		{
		case NORMAL:
			g = createFoodUnitGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case MEAL:				// FALL THROUGH OK
	case NOTE:				// FALL THROUGH OK
	case NUTRITION_PROFILE:	// FALL THROUGH OK
	case NUTRITION:			// FALL THROUGH OK
		case NUTRITION_SUMMARY:	// FALL THROUGH OK
		case SERVING:
		switch (graphType)
		{
		case NORMAL:
			g = createSimpleMoGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case NUTRIENT:
		switch (graphType)
		{
		case NORMAL:
			g = createNutrientGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case RECIPE:
		switch (graphType)
		{
		case NORMAL:
			g = createRecipeGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case SUBSTITUTE:
		switch (graphType)
		{
		case NORMAL:
			g = createSubstitutesGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case TAG:
		switch (graphType)
		{
		case NORMAL:
			g = createTagGraph(vertex);
			break;
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;			
		}
		break;
	case QUOTE:				// FALL THROUGH OK
	case KEYWORD:
		break;
	case CUTTING_BOARD:
		g = createCuttingBoardGraph();
		break;
	case INGREDIENT:
		switch (graphType)
		{
		case WALKABOUT:
			g = createWalkaboutGraph(vertex);
			break;
		default:
			break;
		}
		break;
	default:
		if (logger_c.isErrorEnabled())
		{
			logger_c.error("Unknown ManagedObjectEnum = {} (vertexName = {})", Utility.out(managedObject), vertexName);			
		}
		break;
	}
	
	// The path changes only when a graph was built, so an ignored click leaves the history as it
	// was.
	if (g != null)
	{
		updatePath(vertex);
	}
	
	return g;
}

private Graph<Object,String> createConversionProfileGraph(Object vertex)
{
	Graph<Object,String> g = null;

	// These depth and gProps values replace the ones set in stageGraph, and the sub-graph builder
	// replaces gProps again.
	depth = 2;
	gProps = gPropertiesMediumPopN_c;
	
	String root = ConversionProfile.title_c;
	String vertexName = vertex.toString();
	
	if (root.equalsIgnoreCase(vertexName))
	{
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		g.insertVertex(root);
		
		// Children are label strings joined by "labels:n" edges. They are not added to groupNodes,
		// so they keep the default style.
		createNodes(g, root, shards_c, EdgeNameEnum.LABELS);
	}
	else
	{
		g = createConversionProfileSubGraph(vertex);
	}
		
	return g;
}

private Graph<Object,String> createConversionProfileSubGraph(Object vertex)
{
	Graph<Object,String> g = null;

	List<ConversionProfile> profiles = null;
	
	String root = vertex.toString();
	// The first character chooses the branch. "B" lists profiles starting with B, while "?" or any
	// other non-letter selects profiles whose names begin with a non-letter, through the pattern
	// [^\p{L}].*.
	Character c = Strings.isBlank(root) ? null : root.charAt(0);
	
	boolean isLetter = Character.isLetter(c);			
	boolean isOther = !isLetter;
	
	if (isLetter)
	{
		gProps = gPropertiesLargePopWa_c;
		Graph<Object,String> graph = new DigraphEdgeList<>();
		graph.insertVertex(root);
		profiles = ConversionProfile.getAllStartsWith(c.toString());
		if (!profiles.isEmpty())
		{
			EdgeNameEnum.resetInstances();
			// add makes each profile an end node under the shard, with a "contains:n" edge.
			profiles.forEach(p -> add(graph, root, p, EdgeNameEnum.CONTAINS));
		}			
		g = graph;
	}
	else if (isOther)
	{
		gProps = gPropertiesLargePopWa_c;
		Graph<Object,String> graph = new DigraphEdgeList<>();
		graph.insertVertex(root);
		profiles = ConversionProfile.getAllRegExp("[^\\p{L}].*");
		if (!profiles.isEmpty())
		{
			EdgeNameEnum.resetInstances();
			profiles.forEach(p -> add(graph, root, p, EdgeNameEnum.CONTAINS));
		}			
		g = graph;
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
												"vertexName", Utility.out(root)));
		}
	}
	
	return g;
}

private Graph<Object,String> createCuttingBoardGraph()
{
	// Builds a fixed schema of the application's types. The board manages ten top-level titles,
	// and the other titles are linked by composition, ownership, use, labelling, replacement and
	// is-a edges.
	EdgeNameEnum.resetInstances();
	String appName = ManagedObjectEnum.CUTTING_BOARD.getValue();
	String tagName = ManagedObjectEnum.TAG.getValue();
	Graph<Object,String> g = new DigraphEdgeList<>();
	g.insertVertex(appName);
	g.insertVertex(Recipe.title_c);
	g.insertVertex(ConversionProfile.title_c);
	g.insertVertex(NutritionProfile.title_c);
	g.insertVertex(Meal.title_c);
	g.insertVertex(Keyword.title_c);
	g.insertVertex(CookingReference.title_c);
	g.insertVertex(DietaryReference.title_c);
	g.insertVertex(FoodUnitReference.title_c);
	g.insertVertex(Note.title_c);
	g.insertVertex(Quote.title_c);

	g.insertVertex(Food.title_c);
	g.insertVertex(FoodUnit.title_c);
	g.insertVertex(Ingredient.title_c);
	g.insertVertex(Nutrient.title_c);
	g.insertVertex(Nutrition.title_c);
	g.insertVertex(NutritionSummary.title_c);
	g.insertVertex(Serving.title_c);
	g.insertVertex(Substitute.title_c);
	g.insertVertex(tagName);

	g.insertEdge(appName, Recipe.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, ConversionProfile.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, NutritionProfile.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, Meal.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, Keyword.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, CookingReference.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, DietaryReference.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, FoodUnitReference.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, Note.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));
	g.insertEdge(appName, Quote.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.MANAGES));

	g.insertEdge(Recipe.title_c, Ingredient.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_COMPOSED_OF));
	g.insertEdge(Recipe.title_c, ConversionProfile.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	g.insertEdge(Recipe.title_c, Nutrition.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	// LABELS edges join value and counter without a colon, giving "labels1", "labels2" and
	// "labels3". They stay unique because no other edge kind produces that text.
	g.insertEdge(tagName, Recipe.title_c, EdgeNameEnum.LABELS.getValue() + EdgeNameEnum.LABELS.getNextInstance());

	g.insertEdge(Ingredient.title_c, Recipe.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.USES));
	g.insertEdge(Ingredient.title_c, Food.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.USES));
	g.insertEdge(tagName, ConversionProfile.title_c, EdgeNameEnum.LABELS.getValue() + EdgeNameEnum.LABELS.getNextInstance());
	g.insertEdge(tagName, Substitute.title_c, EdgeNameEnum.LABELS.getValue() + EdgeNameEnum.LABELS.getNextInstance());
	
	g.insertEdge(NutritionProfile.title_c, Nutrition.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	
	g.insertEdge(Food.title_c, Nutrition.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	g.insertEdge(Food.title_c, ConversionProfile.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	
	g.insertEdge(Nutrition.title_c, Nutrient.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_COMPOSED_OF));
	
	g.insertEdge(Meal.title_c, Serving.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_COMPOSED_OF));
	g.insertEdge(Meal.title_c, NutritionSummary.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	g.insertEdge(Serving.title_c, NutritionSummary.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.OWNS));
	g.insertEdge(Serving.title_c, Recipe.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.USES));
	g.insertEdge(Substitute.title_c, Ingredient.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_COMPOSED_OF));
	g.insertEdge(Substitute.title_c, Food.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.REPLACES));
	g.insertEdge(tagName, Keyword.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_A));

	g.insertEdge(Food.title_c, Keyword.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_A));
	g.insertEdge(FoodUnit.title_c, Keyword.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_A));
	g.insertEdge(Nutrient.title_c, Keyword.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_A));
	
	// Two self-loops: a nutrition summary provides to another summary, and a food has variants
	// among other foods.
	g.insertEdge(NutritionSummary.title_c, NutritionSummary.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.PROVIDES_TO));
	g.insertEdge(Food.title_c, Food.title_c, EdgeNameEnum.getNextLabel(EdgeNameEnum.VARIANT));

	// Only types with stored objects are marked active. Keyword is active when any food, food
	// unit, nutrient or tag exists; with an empty database every title keeps the default style.
	Boolean keywordsExist = Boolean.FALSE;
	if (ConversionProfile.getCount() > 0) { groupNodes.add(new GroupAttributes(ConversionProfile.title_c, Boolean.TRUE)); }
	if (CookingReference.getCount() > 0) { groupNodes.add(new GroupAttributes(CookingReference.title_c, Boolean.TRUE)); }
	if (DietaryReference.getCount() > 0) { groupNodes.add(new GroupAttributes(DietaryReference.title_c, Boolean.TRUE)); }
	if (FoodUnitReference.getCount() > 0) { groupNodes.add(new GroupAttributes(FoodUnitReference.title_c, Boolean.TRUE)); }
	if (Food.getCount() > 0) { groupNodes.add(new GroupAttributes(Food.title_c, Boolean.TRUE)); keywordsExist = Boolean.TRUE; }
	if (FoodUnit.getCount() > 0) { groupNodes.add(new GroupAttributes(FoodUnit.title_c, Boolean.TRUE)); keywordsExist = Boolean.TRUE; }
	if (Ingredient.getCount() > 0) { groupNodes.add(new GroupAttributes(Ingredient.title_c, Boolean.TRUE)); }
	if (Meal.getCount() > 0) { groupNodes.add(new GroupAttributes(Meal.title_c, Boolean.TRUE)); }
	if (Note.getCount() > 0) { groupNodes.add(new GroupAttributes(Note.title_c, Boolean.TRUE)); }
	if (Nutrient.getCount() > 0) { groupNodes.add(new GroupAttributes(Nutrient.title_c, Boolean.TRUE)); keywordsExist = Boolean.TRUE; }
	if (Nutrition.getCount() > 0) { groupNodes.add(new GroupAttributes(Nutrition.title_c, Boolean.TRUE)); }
	if (NutritionProfile.getCount() > 0) { groupNodes.add(new GroupAttributes(NutritionProfile.title_c, Boolean.TRUE)); }
	if (NutritionSummary.getCount() > 0) { groupNodes.add(new GroupAttributes(NutritionSummary.title_c, Boolean.TRUE)); }
	if (Recipe.getCount() > 0) { groupNodes.add(new GroupAttributes(Recipe.title_c, Boolean.TRUE)); }
	if (Serving.getCount() > 0) { groupNodes.add(new GroupAttributes(Serving.title_c, Boolean.TRUE)); }
	if (Tag.getCount() > 0) { groupNodes.add(new GroupAttributes(ManagedObjectEnum.TAG.getValue(), Boolean.TRUE)); keywordsExist = Boolean.TRUE; }
	if (Quote.getCount() > 0) { groupNodes.add(new GroupAttributes(Quote.title_c, Boolean.TRUE)); }
	groupNodes.add(new GroupAttributes(Keyword.title_c, keywordsExist));
	
	return g;
}

private Graph<Object,String> createFoodGraph(Object vertex)
{
	Graph<Object,String> g = null;
	String root = Food.title_c;
	// The Food singleton answers the category check and the tag queries below.
	Food fi = Food.getInstance();
	
	String vertexName = vertex.toString();
	
	// Root is the entire collection so create vertices and edges of all categories.
	//
	if (vertexName.equalsIgnoreCase(root))
	{
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		
		// insertVertex throws InvalidVertexException for an element already in the graph; here it
		// is logged at debug level and building continues.
		try
		{
			g.insertVertex(root);
		}
		catch (InvalidVertexException ex)
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug("Exception for ({}): {}", root, ex.getMessage());
			}
		}
		// Every food category becomes a child of the Food title with a "contains:n" edge.
		List<? extends Category> cs = Food.getAll(Category.class);
		
		if (!cs.isEmpty())
		{
			for (final Category c: cs)
			{		
				Vertex<Object> v = null;
				Edge<String,Object> e = null;
				try
				{
					v = g.insertVertex(c);
				}
				catch (InvalidVertexException ex)
				{
					if (logger_c.isDebugEnabled())
					{
						logger_c.debug("Exception for ({}): {}", root, ex.getMessage());
					}
				}
				try
				{
					// The edge is added only when the vertex was new, so a category listed twice
					// appears once, with one edge.
					if (v != null)
					{
						e = g.insertEdge(root,c, EdgeNameEnum.getNextLabel(EdgeNameEnum.CONTAINS));
						edges.add(e);
					}
				}				
				catch (InvalidVertexException | InvalidEdgeException ex)
				{
					if (logger_c.isDebugEnabled())
					{
						logger_c.debug("Exception for parent ({}) and child ({}): {}", root, c, ex.getMessage());
					}
				}
				// Only categories with at least one tagged food are recorded as active group
				// nodes.
				if (fi.getTaggedCount(Category.class, c.getDescriptor()) > 0)
				{
					groupNodes.add(new GroupAttributes(c, Boolean.TRUE));
				}
			}
		}
	}
	// Root is a Category so create vertices and edges of only that category.
	//
	else if (fi.isValidCategory(vertexName))
	{
		// A category name selects the foods tagged with it. Each becomes an end node, so it gets
		// the model-object style and opens the food editor on double-click.
		root = vertexName;
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		try
		{
			g.insertVertex(root);
		}
		catch (InvalidVertexException ex)
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug("Exception for ({}): {}", root, ex.getMessage());
			}
		}
		List<? extends DbVertex> fs = fi.getTagged(Category.class, root); 

		for (final DbVertex d: fs)
		{		
			Food f = (Food)d;
			Vertex<Object> v = null;
			Edge<String,Object> e = null;
			try
			{
				v = g.insertVertex(f);
			}
			catch (InvalidVertexException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for ({}): {}", f, ex.getMessage());
				}
			}
			try
			{
				if (v != null)
				{
					e = g.insertEdge(root, f, EdgeNameEnum.getNextLabel(EdgeNameEnum.CONTAINS));
					endNodes.add(d);
					edges.add(e);
				}
			}				
			catch (InvalidVertexException | InvalidEdgeException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for parent ({}) and child ({}): {}", root, f, ex.getMessage());
				}
			}						
		}				
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
												"vertexName", Utility.out(vertexName)));
		}
	}
		
	return g;
}

private Graph<Object,String> createFoodUnitGraph(Object vertex)
{
	Graph<Object,String> g = null;
	
	// Depth and medium forces are set here and override stageGraph's values.
	depth = 2;
	gProps = gPropertiesMediumPopN_c;
	
	String root = FoodUnit.title_c;
	String vertexName = vertex.toString();
	
	// Root is the entire collection so create a vertex for each dimension and category.
	//
	if (root.equalsIgnoreCase(vertexName))
	{
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		g.insertVertex(root);
		
		// Dimensions and displayable categories are merged into one sorted list, so they appear as
		// a single ordered set of label children.
		List<String> dimensions = FoodUnitReference.getDimensionDescriptors();
		Set<String> categories = FoodUnitReference.getdisplayableCategories();
		createNodes(g, root, Utility.toSortedMerge(dimensions, categories), EdgeNameEnum.LABELS);
	}
	else
	{
		g = createFoodUnitSubGraph(vertex);
	}
		
	return g;
}

private Graph<Object,String> createFoodUnitSubGraph(Object vertex)
{
	Graph<Object,String> g = null;
	String root = vertex.toString();
	
	// Root is a dimension or a category.
	//
	Graph<Object,String> graph = new DigraphEdgeList<>();
	graph.insertVertex(root);			
	
	// getAllOfType takes the clicked label, a dimension or a category, and returns its units; with
	// none, only the root is drawn.
	Collection<FoodUnit> foodUnits = FoodUnit.getAllOfType(root);
	
	if (!foodUnits.isEmpty())
	{
		EdgeNameEnum.resetInstances();
		foodUnits.forEach(fu -> add(graph, root, fu, EdgeNameEnum.CONTAINS));
	}
	
	g = graph;
		
	return g;
}

private Graph<Object,String> createNutrientGraph(Object vertex)
{
	DigraphEdgeList<Object,String> g	 = null;
	
	String vertexName = vertex.toString();
	// The clicked name is looked up as a nutrient group. An unknown name leaves g null, so
	// stageGraph keeps the current window.
	DbVertex group = NutrientReference.getInstance().getNutrientGroup(vertexName);
	if (group != null)
	{
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		// Recursion starts at level 0, so the root group gets no parent edge.
		addNutrientNode(group, g, 0);
	}
	else
	{
		if (logger_c.isWarnEnabled())
		{
			logger_c.warn("Nutrient root node, {}, not found", vertexName);
		}
	}
	
	return g;
}

private void addNutrientNode(DbVertex start, Graph<Object,String> g, Integer level)
{
	// With depth 2, the start group is drawn at level 0 and its children at level 1; grandchildren
	// at level 2 are dropped because 2 < 2 fails.
	if (level < depth)
	{
		String name = start.getDescriptor();
		// The label is taken before any insert, so a failed insert still uses up a number. Labels
		// only need to be unique, so gaps are harmless.
		String id = EdgeNameEnum.getNextLabel(EdgeNameEnum.CONTAINS);			
		
		Vertex<Object> cV = null;
		Edge<String,Object> e = null;
				
		// Exact class checks are used, so a subclass of Group or Nutrient falls to the last branch
		// and is only logged.
		if (start.getClass() == Group.class)
		{
			try
			{
				cV = g.insertVertex(name);
			}
			catch (InvalidVertexException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for nutrient group name ({}): {}", name, ex.getMessage());
				}
			}
			
			Group group = (Group)start;
			DbVertex parent = group.getParent();						
			// The parent's descriptor names its vertex because groups are inserted as plain name
			// strings. If that edge fails, an edge from a vertex named "Placeholder" is tried, and
			// a second failure is only logged.
			if (parent != null && level != 0)
			{
				String pName = parent.getDescriptor();
				try
				{
					e = g.insertEdge(pName, name, id);
					edges.add(e);
				}
				catch (InvalidVertexException | InvalidEdgeException ex)
				{
					if (logger_c.isDebugEnabled())
					{
						logger_c.debug("Exception for nutrient group name ({}) and parent ({}): {}", 
										name, pName, ex.getMessage());
					}
					try
					{
						e = g.insertEdge("Placeholder", name, id);
						edges.add(e);
					}
					catch (InvalidVertexException | InvalidEdgeException ex2)
					{
						if (logger_c.isDebugEnabled())
						{
							logger_c.debug("Exception for nutrient group name ({}) and parent ({}): {}",
											name, "Placeholder", ex2.getMessage());
						}
					}
				}
			}

			Set<? extends DbVertex> children = group.getChildren();
			
			// The group is active when it has children, whether or not they are drawn at this
			// depth.
			groupNodes.add(new GroupAttributes(name, !children.isEmpty()));					
			
			// For each child, recurse.
			children.forEach(c -> addNutrientNode(c, g, level + 1));
		}
		else if (start.getClass() == Nutrient.class)
		{
			Object inserted = null;
			try
			{				
				// The nutrient is inserted as its model object when found, so a double-click can
				// open its editor; otherwise its name string is inserted and an error is logged.
				Nutrient n = Nutrient.get(name);				
				if (n != null)
				{
					cV = g.insertVertex(n);
					inserted = n;
				}
				else
				{
					cV = g.insertVertex(name);
					inserted = name;					

					if (logger_c.isErrorEnabled()) { 
							
						logger_c.error(MessageFormat.format(TextI18n.getString(
									"ControllerCuttingBoard.UNABLE_TO_RETRIEVE"),
									Nutrient.title_c, name)); 
					}
				}
				
			}
			catch (InvalidVertexException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for nutrient name ({}): {}", name, ex.getMessage());
				}
				
				// Add suffix to distinguish the nutrient from a group of the same name.
				try
				{
					// If the element already exists, for example a group string with the same
					// name, the suffixed name is inserted; if that fails too, inserted stays null.
					cV = g.insertVertex(name + " (nutrient)");
					inserted = name + " (nutrient)";										
				}
				catch (InvalidVertexException ex2)
				{
					if (logger_c.isDebugEnabled())
					{
						logger_c.debug("Exception for nutrient name ({}): {}", name, ex2.getMessage());
					}
				}
			}
			endNodes.add(inserted);

			Nutrient nutrient = (Nutrient)start;						
			String pName = nutrient.getCategory();
			// A nutrient's category names its parent group. A blank category or the root level
			// gets no edge.
			if (!pName.isBlank() && level != 0)
			{
				try
				{
					e = g.insertEdge(pName, inserted, id);
					edges.add(e);
				}
				catch (InvalidVertexException | InvalidEdgeException ex)
				{
					if (logger_c.isDebugEnabled())
					{
						logger_c.debug("Exception for nutrient name ({}) and parent ({}): {}", 
											inserted, pName, ex.getMessage());
					}
					try
					{
						e = g.insertEdge("Placeholder", inserted, id);
						edges.add(e);
					}
					catch (InvalidVertexException | InvalidEdgeException ex2)
					{
						if (logger_c.isDebugEnabled())
						{
							logger_c.debug("Exception for nutrient name ({}) and parent ({}): {}", 
												inserted, "Placeholder", ex2.getMessage());
						}
					}
				}
			}
		}
		else
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
													"start", Utility.out(start)));
			}
		}
	}
}

private Graph<Object,String> createSimpleMoGraph(Object vertex)
{
	// Used for meals, notes, nutrition profiles, nutrition, nutrition summaries and servings: the
	// clicked vertex's text becomes the root, and each stored object of the current type hangs
	// under it.
	Graph<Object,String> graph = new DigraphEdgeList<>();
	String root = vertex.toString();
	
	graph.insertVertex(root);			
	
	// The list depends on managedObject, not on the root text, so a root of any name lists the
	// objects of the current type.
	List<DbVertex> mos = ManagedObjectEnum.getAll(managedObject);
	
	if (!mos.isEmpty())
	{
		EdgeNameEnum.resetInstances();
		mos.forEach(mo -> add(graph, root, mo, EdgeNameEnum.CONTAINS));
	} 
	
	return graph;
}

private Graph<Object,String> createNutritionProfileGraph(Object vertex)
{
	Graph<Object,String> g = null;
	
	String root = NutritionProfile.title_c;
	String vertexName = vertex.toString();
	
	// Only the nutrition-profile title builds a graph; any other vertex gives null.
	if (NutritionProfile.title_c.equalsIgnoreCase(vertexName))
	{
		Graph<Object,String> graph = new DigraphEdgeList<>();
		graph.insertVertex(root);			
		
		List<NutritionProfile> profiles = NutritionProfile.getAll();
		
		if (!profiles.isEmpty())
		{
			EdgeNameEnum.resetInstances();
			profiles.forEach(p -> add(graph, root, p, EdgeNameEnum.CONTAINS));
		}
		
		g = graph;
	}
	
	return g;
}

private Graph<Object,String> createRecipeGraph(Object vertex)
{
	Graph<Object,String> g = null;
	
	depth = 2;
	gProps = gPropertiesSmallPopN_c;
	
	String root = Recipe.title_c;
	String vertexName = vertex.toString();
	
	if (root.equalsIgnoreCase(vertexName))
	{
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		g.insertVertex(root);
		
		// Two fixed children: "All" lists every recipe and "Unclassed" the recipes without tags.
		// Each is active only when it would list something.
		g.insertVertex("All");
		g.insertEdge(root, "All", EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_COMPOSED_OF));
		if (Recipe.getCount() > 0)
		{
			groupNodes.add(new GroupAttributes("All", Boolean.TRUE));
		}
		
		g.insertVertex("Unclassed");
		g.insertEdge(root, "Unclassed", EdgeNameEnum.getNextLabel(EdgeNameEnum.IS_COMPOSED_OF));
		if (Recipe.getInstance().getUntaggedCount() > 0)
		{
			groupNodes.add(new GroupAttributes("Unclassed", Boolean.TRUE));
		}
		
		// Use an immutable set that preserves insertion order.
		Set<Class<? extends Keyword>> classes = 
								Collections.unmodifiableSet(new LinkedHashSet<>(
								Arrays.<Class<? extends Keyword>>asList(new Class[] {
										Category.class, 
										CookingStyle.class, 
										Course.class, 
										Cuisine.class,										 
										Custom.class, 
										Diet.class, 
										DishType.class, 
										Effect.class,
										Occasion.class, 
										Seasonal.class }) ));
		
		// The set holds ten keyword classes. All and Unclassed take labels 1 and 2, so the class
		// vertices get "is composed of:3" to ":12" in the listed order; each class with stored
		// keywords is active.
		createNodes(g, root, classes, EdgeNameEnum.IS_COMPOSED_OF);
	}
	else
	{
		g = createRecipeSubGraph(vertex);
	}
	
	return g;
}

private Graph<Object,String> createRecipeSubGraph(Object vertex)
{
	Graph<Object,String> g = null;
	List<Recipe> recipes  = null;
	String root = vertex.toString();
	
	Class<? extends Keyword> kClass = null; 
	Keyword keyword = null; 

	// Branches are checked in order: the fixed labels, then a keyword class name, then a tag
	// descriptor. A class name lists that class's keywords, and a tag lists the recipes tagged
	// with it.
	if ("All".equalsIgnoreCase(root))
	{
		gProps = gPropertiesMegaPopN_c;
		Graph<Object,String> graph = new DigraphEdgeList<>();
		graph.insertVertex(root);			

		recipes = Recipe.getAll();

		if (!recipes.isEmpty())
		{
			EdgeNameEnum.resetInstances();
			recipes.forEach(r -> add(graph, root, r, EdgeNameEnum.CONTAINS));
		}
		
		g = graph;
	}
	else if ("Unclassed".equalsIgnoreCase(root))
	{
		gProps = gPropertiesLargePopN_c;
		Graph<Object,String> graph = new DigraphEdgeList<>();
		graph.insertVertex(root);			

		recipes = Recipe.getInstance().getUntagged();

		if (!recipes.isEmpty())
		{
			
			EdgeNameEnum.resetInstances();
			recipes.forEach(r -> add(graph, root, r, EdgeNameEnum.CONTAINS));
		}

		g = graph;
	}
	else if ((kClass = KeywordEnum.getClazz(root)) != null)
	{
		// Passing the Recipe singleton makes each keyword active only when some recipe carries it.
		g = createKeywordSubClassGraph(kClass, root, VertexTypeEnum.CONTAINER, Recipe.getInstance());
	}
	else if((keyword = DbGraphIf.getTag(root)) != null)
	{
		@SuppressWarnings("unchecked")
		Graph<Object,String> graph = createMoPerKeywordTagGraph(keyword.getClass(), root, Recipe.getInstance());
		// The tag's runtime class narrows the search to that keyword class before the descriptor
		// is matched.
		g = graph;
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
												"vertexName", Utility.out(root)));
		}
	}
	
	return g;
}

private Graph<Object,String> createSubstitutesGraph(Object vertex)
{
	Graph<Object,String> g = null;
	depth = 2;
	gProps = gPropertiesMediumPopN_c;

	
	String root = Substitute.title_c;
	String vertexName = vertex.toString();
	
	if (root.equalsIgnoreCase(vertexName))
	{
		EdgeNameEnum.resetInstances();
		Graph<Object,String> graph = new DigraphEdgeList<>();
		graph.insertVertex(root);
		
		// Each substitute becomes an end node under the Substitute title; any other vertex gives
		// null and is logged.
		Collection<? extends Substitute> substitutes = Substitute.getAll();
		if (!substitutes.isEmpty())
		{
			EdgeNameEnum.resetInstances();
			substitutes.forEach(s -> add(graph, root, s, EdgeNameEnum.CONTAINS));
		}
		
		g = graph;		
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
												"vertexName", Utility.out(root)));
		}
	}
	
	return g;
}

private Graph<Object,String> createTagGraph(Object vertex)
{
	Graph<Object,String> g = null;
	
	String vertexName = vertex.toString();
	String root = ManagedObjectEnum.TAG.getValue();
	
	if (root.equalsIgnoreCase(vertexName))
	{
		EdgeNameEnum.resetInstances();
		g = new DigraphEdgeList<>();
		g.insertVertex(root);
		
		// Children are the simple names of the keyword classes that KeywordEnum reports; classes
		// with stored keywords are active.
		createNodes(g, root, KeywordEnum.getAllDerivedClasses(), EdgeNameEnum.IS_COMPOSED_OF);
	}
	else
	{
		g = createTagSubGraph(vertexName);
	}
	
	return g;
}

private Graph<Object,String> createTagSubGraph(String vertexName)
{
	Graph<Object,String> g = null;
	String root = vertexName;
	
	Class<? extends Keyword> kClass = null; 
	Keyword keyword = null; 
	
	// Same order as for recipes, but with no model singleton, so activity and listings cover
	// vertices of every type tagged with the keyword.
	if ((kClass = KeywordEnum.getClazz(root)) != null)
	{		
		g = createKeywordSubClassGraph(kClass, root, VertexTypeEnum.CONTAINER, null);
	}
	else if((keyword = DbGraphIf.getTag(root)) != null)
	{
		@SuppressWarnings("unchecked")
		Graph<Object,String> graph = createMoPerKeywordTagGraph(keyword.getClass(), root, null);
		g = graph;
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"),
												"vertexName", Utility.out(vertexName)));
		}
	}
	
	return g;
}

private Graph<Object,String> createKeywordSubClassGraph(Class<? extends Keyword> kClass, String descriptor, 
														VertexTypeEnum vertexType, DbVertex moInstance)
{
	// On null arguments an empty graph is returned; with no vertices, stageGraph leaves the
	// current window as it is.
	Graph<Object,String> g =  new DigraphEdgeList<>();
	
	if (kClass == null || descriptor == null)
	{
		if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString( 
														"System.PARAMETER_IS_NULL2"), "kClass", "descriptor")); }
	}
	else
	{
		g =  new DigraphEdgeList<>();
		EdgeNameEnum.resetInstances();
		String root = descriptor;
		try
		{
			g.insertVertex(root);
		}
		catch (InvalidVertexException ex)
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug("Exception for ({}): {}", root, ex.getMessage());
			}
		}
		
		// Each stored keyword of kClass becomes a child of the class-name root.
		List<? extends DbVertex> ds = DbVertex.getAll(kClass);
		for (DbVertex d: ds)
		{		
			Vertex<Object> v = null;
			Edge<String,Object> e = null;
			try
			{
				v = g.insertVertex(d);
			}
			catch (InvalidVertexException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for ({}): {}", d, ex.getMessage());
				}
			}
			try
			{
				if (v != null)
				{
					e = g.insertEdge(root, d, EdgeNameEnum.getNextLabel(EdgeNameEnum.CONTAINS));
					edges.add(e);
					switch (vertexType)
					{
					case CONTAINER:									
						// getManagedObjectCount counts objects tagged with this keyword, limited
						// to moInstance's type when one is given. For example, a cuisine keyword
						// carried by three recipes gives 3 and is active in the recipe view.
						Integer count = getManagedObjectCount(kClass, d.getDescriptor(), moInstance);
						groupNodes.add(new GroupAttributes(d, (count > 0) ? Boolean.TRUE : Boolean.FALSE));
						break;
					case ENDPOINT:
						endNodes.add(d);
						break;										
					}
				}
			}
			catch (InvalidVertexException | InvalidEdgeException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for parent ({}) and child ({}): {}", root, d, ex.getMessage());
				}
			}						
		}
	}
	
	return g;
}

/**********************************************************************************************
 * Create a graph of all managed objects of <code>moInstance</code> that are tagged with a
 * keyword of class <code>kClass</code>.
 * <p>
 * The graph is actually a sub-graph of the Tag model object's lineage.
 * 
 * @param  kClass         the tag's class for which to select managed objects 
 * @param  descriptor     the descriptor for the root vertex
 * @param  moInstance     the singleton instance of the managed object to which the graph is being
 * 					      drawn; if <code>null</code>, an error is logged and an empty graph 
 * 						  is returned
 * 
 * @return                the sub-graph of the tagged managed objects
 *
 **********************************************************************************************
 */
@SuppressWarnings("rawtypes")
public Graph<Object,String> createMoPerKeywordSubClass(Class<? extends Keyword> kClass, String descriptor, DbVertex moInstance)
{
	// Unlike the tag variant this requires moInstance. It lists objects of that type tagged with
	// any keyword of kClass, rather than with one descriptor.
	Graph<Object,String> g =  new DigraphEdgeList<>();
	
	if (kClass == null || descriptor == null || moInstance == null)
	{
		if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString( 
														"System.PARAMETER_VALUE_IS_INVALID3"), 
														"kClass", Utility.out(kClass), "descriptor", Utility.out(descriptor),
														"moInstance", moInstance == null ? "[null]" : "Singleton")); }
	}
	else
	{
		g =  new DigraphEdgeList<>();
		EdgeNameEnum.resetInstances();
		String root = descriptor;
		try
		{
			g.insertVertex(root);
		}
		catch (InvalidVertexException ex)
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug("Exception for ({}): {}", root, ex.getMessage());
			}
		}
		
		List<? extends DbVertex> ds = moInstance.getAllTagged(kClass);
		logger_c.debug("clazz = {}, root = {}, ds = {}", kClass.getSimpleName(), root, ds);
		for (DbVertex d: ds)
		{		
			Vertex<Object> v = null;
			Edge<String,Object> e = null;
			try
			{
				v = g.insertVertex(d);
			}
			catch (InvalidVertexException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for ({}): {}", d, ex.getMessage());
				}
			}
			try
			{
				if (v != null)
				{
					e = g.insertEdge(root, d, EdgeNameEnum.getNextLabel(EdgeNameEnum.CONTAINS));
					endNodes.add(d);
					edges.add(e);
				}
			}
			catch (InvalidVertexException | InvalidEdgeException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for parent ({}) and child ({}): {}", root, d, ex.getMessage());
				}
			}						
		}
	}
	
	return g;
}

@SuppressWarnings("rawtypes")
private Graph<Object,String> createMoPerKeywordTagGraph(Class<? extends Keyword> kClass, String tagDescriptor, DbVertex moInstance)
{
	// Lists the objects tagged with one tag descriptor as end nodes under it; null arguments give
	// an empty graph, which keeps the current window.
	Graph<Object,String> g =  new DigraphEdgeList<>();
	
	if (kClass == null || tagDescriptor == null)
	{
		if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format(TextI18n.getString( 
														"System.PARAMETER_VALUE_IS_INVALID2"), 
														"kClass", Utility.out(kClass), "tagDescriptor", Utility.out(tagDescriptor))); }
	}
	else
	{
		g =  new DigraphEdgeList<>();
		EdgeNameEnum.resetInstances();
		String root = tagDescriptor;
		try
		{
			g.insertVertex(root);
		}
		catch (InvalidVertexException ex)
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug("Exception for ({}): {}", root, ex.getMessage());
			}
		}
		
		// getManagedObjects limits the search to moInstance's type, or searches all vertices when
		// moInstance is null.
		List<? extends DbVertex> ds = getManagedObjects(kClass, root, moInstance);
		for (DbVertex d: ds)
		{		
			Vertex<Object> v = null;
			Edge<String,Object> e = null;
			try
			{
				v = g.insertVertex(d);
			}
			catch (InvalidVertexException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for ({}): {}", d, ex.getMessage());
				}
			}
			try
			{
				if (v != null)
				{
					e = g.insertEdge(root, d, EdgeNameEnum.getNextLabel(EdgeNameEnum.CONTAINS));
					endNodes.add(d);
					edges.add(e);
				}
			}
			catch (InvalidVertexException | InvalidEdgeException ex)
			{
				if (logger_c.isDebugEnabled())
				{
					logger_c.debug("Exception for parent ({}) and child ({}): {}", root, d, ex.getMessage());
				}
			}						
		}
	}
	
	return g;
}

private Graph<Object,String> createWalkaboutGraph(Object vertex)
{
	String vertexName = vertex.toString();
	String vertexClassName = vertex.getClass().getSimpleName();
	
	EdgeNameEnum.resetInstances();
	
	// Depth and labelled small-population properties are set here, so walkabout graphs show their
	// edge labels.
	depth = 2;
	gProps = gPropertiesSmallPopWa_c;
	
	Graph<Object,String> g = new DigraphEdgeList<>();
	// The root is the object itself, not its name, so it can be matched against right-clicks and
	// styled by repaint.
	rootDescriptor = vertex;							
	Vertex<Object> v = g.insertVertex(vertex);
	
	// Walkabout only supports managed objects.
	//
	if (vertex instanceof DbVertex)
	{
		// The clicked object's type becomes the current type, so later staging and repaint use it.
		ManagedObjectEnum newMoEnum = ManagedObjectEnum.get(vertex);
		if (newMoEnum != null)
		{
			managedObject = newMoEnum;
		}
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug("vertex = {}, vertexClassName = {}, newMoEnum = {}, current managedObject = {}", vertex, vertexClassName, newMoEnum, managedObject);
		}

		if (managedObject != null)
		{
			List<ManagedObject.Adjacent> as = null;
			
			// Each type returns its adjacency list from its own getAdjacent. Types not listed
			// leave as null, and only the root is drawn.
			switch (managedObject)
			{
			case CONVERSION_PROFILE:
				as = ((ConversionProfile) vertex).getAdjacent();
				break;
			case FOOD:
				as = ((Food) vertex).getAdjacent();
				break;
			case FOOD_UNIT:
				as = ((FoodUnit) vertex).getAdjacent();
				break;
			case MEAL:
				as = ((Meal) vertex).getAdjacent();
				break;
			case NOTE:
				as = ((Note) vertex).getAdjacent();
				break;
			case NUTRIENT:
				as = ((Nutrient) vertex).getAdjacent();
				break;
			case NUTRITION_PROFILE:
				as = ((NutritionProfile) vertex).getAdjacent();
				break;
			case RECIPE:
				as = ((Recipe) vertex).getAdjacent();
				break;
			case SUBSTITUTE:
				as = ((Substitute) vertex).getAdjacent();
				break;
			case TAG:
				as = ((Tag) vertex).getAdjacent();
				break;
			case QUOTE:
				as = ((Quote) vertex).getAdjacent();
				break;
			case INGREDIENT:
				as = ((Ingredient) vertex).getAdjacent();
				break;
			case NUTRITION:
				as = ((Nutrition) vertex).getAdjacent();
				break;
			case NUTRITION_SUMMARY:
				as = ((NutritionSummary) vertex).getAdjacent();
				break;
			case SERVING:
				as = ((Serving) vertex).getAdjacent();
				break;
			default:
				break;				
			}

			DbVertex dbVertex = (DbVertex)vertex;									
			if (as != null)
			{
				for (ManagedObject.Adjacent a: as)
				{
					DbVertex node = a.node();
					String nodeName = node.getClass().getSimpleName() + ": " + node.getDescriptor();
					
					// We do not assume bi-directionality. We use the database link to provide the
					// direction; it is direction-sensitive.
					if (dbVertex != null)
					{
						// Each neighbour is added with an edge whose direction comes from the link
						// and whose label comes from the link's class name. A neighbour reached
						// through two links is inserted once; add drops the second edge.
						v = add(g, dbVertex, a.linkDirection(), node, 
																EdgeNameEnum.getViaDbLinkName(a.linkClassName()));
					}
				}
			}
		}
		if (g.numVertices() == 0)
		{
			if (logger_c.isDebugEnabled())
			{
				logger_c.debug("Unimplemented walkabout for ManagedObjectEnum = {}, vertexClassName = {}, vertexName = {}", Utility.out(managedObject),
									vertexClassName, vertexName);
			}
		}
	}
	else
	{
		if (logger_c.isDebugEnabled())
		{
			logger_c.debug("Walkabout graphs are not created for objects such as <{},{}>", vertexClassName, vertexName);
		}
	}
	
	return g;
}

/**********************************************************************************************
 * Adds a vertex, graph using the given root vertex as the parent of the vertex to
 * be added.
 * 
 * @param  graph       the graph to add the new vertex to.
 * @param  root        the vertex that has the newly added vertex as a child
 * @param  moInstance  the model object to cast as a vertex and insert into the graph
 * @param  e           an enumeration representing the nature of the relationship between 
 * 					   the root vertex and the managed object, which becomes the edge label
 * 
 * @return return the vertex added to the graph.
 *
 **********************************************************************************************
 */
private Vertex<Object> add(Graph<Object,String> graph, String root, DbVertex moInstance, EdgeNameEnum e)
{
	// The vertex is inserted before the edge, so a duplicate element throws before any edge is
	// made. The error is logged, null is returned, and the element is not recorded again in
	// endNodes.
	Vertex<Object> v = null;
	
	try
	{
		v = graph.insertVertex(moInstance);
		Edge<String,Object> edge = graph.insertEdge(root, moInstance, EdgeNameEnum.getNextLabel(e));
		endNodes.add(moInstance);
		edges.add(edge);
	}
	catch (InvalidVertexException ex)
	{
		if (logger_c.isErrorEnabled())
		{
			logger_c.error("Exception: {} for root = <{},{}> and subnode = <{},{}>", ex.getMessage(), 
							root.getClass().getSimpleName(), root.toString(),
							moInstance.getClass().getSimpleName(), moInstance.getDescriptor());
		}
	}
	
	return v;
}

/**********************************************************************************************
 * Adds a vertex to the graph and links it with the given root vertex.
 * 
 * @param  graph       the graph to add the new vertex to.
 * @param  root        the vertex to which the newly added vertex is linked
 * @param  direction   the direction, {@link DirectionEnum}, of the link; OUT points from 
 * 					   the root to the new vertex, otherwise from the new vertex to the root.
 * @param  moInstance  the model object to cast as a vertex and insert into the graph
 * @param  e           an enumeration representing the nature of the relationship between 
 * 					   the root vertex and the managed object, which becomes the edge label
 * 
 * @return return the vertex added to the graph.
 *
 **********************************************************************************************
 */
private Vertex<Object> add(Graph<Object,String> graph, DbVertex root, DirectionEnum direction, DbVertex moInstance, EdgeNameEnum e)
{
	Vertex<Object> v = null;
	
	try
	{
		v = graph.insertVertex(moInstance);
		Edge<String,Object> edge;
		// OUT draws the edge from root to neighbour, and any other direction from neighbour to
		// root. The label counter runs per edge kind regardless of direction, so the first two
		// uses links are "uses:1" and "uses:2".
		if (direction == DirectionEnum.OUT)
		{
			edge = graph.insertEdge(root, moInstance, EdgeNameEnum.getNextLabel(e));				
		}
		else
		{
			edge = graph.insertEdge(moInstance, root, EdgeNameEnum.getNextLabel(e));
		}
		endNodes.add(moInstance);
		edges.add(edge);
	}
	catch (InvalidVertexException ex)
	{
		if (logger_c.isErrorEnabled())
		{
			logger_c.error("Exception: {} for root = <{},{}> and subnode = <{},{}>", ex.getMessage(), 
							root.getClass().getSimpleName(), root.getDescriptor(),
							moInstance.getClass().getSimpleName(), moInstance.getDescriptor());
		}
	}
	
	return v;
}

/**********************************************************************************************
 * Sets the CSS for the graph's vertexes and edges.
 *
 **********************************************************************************************
 */
private void repaint()
{
	// Nodes are styled before edges; both read the lists collected by the last createDigraph.
	repaintNodes();
	repaintEdges();
}

/**********************************************************************************************
 * Invokes other repaint... methods which allow for the diverse types of graphs that get built.
 *
 **********************************************************************************************
 */
private void repaintNodes()
{
	// Nothing is styled until a panel exists and a type is set.
	if (graphView != null && managedObject != null)
	{
		// Mark the root node.
		//
		if (rootDescriptor != null)
		{
			// The root gets its own style and a tooltip with its class name. The tooltip is
			// installed only when the vertex node is a JavaFX Circle.
			SmartStylableNode sNode = graphView.getStylableVertex(rootDescriptor);
			if (sNode != null)
			{
				sNode.addStyleClass("rootVertex");
				
				if (sNode instanceof Circle)
				{
					Tooltip.install((Circle)sNode, 
								new Tooltip(
									rootDescriptor.getClass().getSimpleName()));
				}				
			}
			else
			{
				if (logger_c.isErrorEnabled()) { logger_c.error("Null stylable node for rootDescriptor = {}, managedObject = {}", rootDescriptor, managedObject); } 
			}
		}
		
		// Every model type styles both group and end nodes; the board graph has only group nodes
		// to style, and other values style nothing.
		switch (managedObject)
		{
		case CONVERSION_PROFILE:
		case FOOD:
		case FOOD_UNIT:
		case MEAL:
		case NOTE:
		case NUTRIENT:
		case NUTRITION_PROFILE:
		case RECIPE:
		case SUBSTITUTE:
		case TAG:
		case QUOTE:
		case INGREDIENT:			// FALL THROUGH OK
		case NUTRITION:				// FALL THROUGH OK
		case NUTRITION_SUMMARY:		// FALL THROUGH OK
		case SERVING:				// FALL THROUGH OK
			repaintGroupNodes();
			repaintEndNodes();
			break;
		case CUTTING_BOARD:
			repaintGroupNodes();
			break;
		default:
			break;			
		}
	}
}

private void repaintGroupNodes()
{
	for (GroupAttributes ga : groupNodes)
	{								
		// Only entries with hasChildren true are styled, so empty categories or types keep the
		// default look.
		if (ga.hasChildren())
		{
			// Visual
			Object o = ga.object();
			SmartStylableNode sNode = graphView.getStylableVertex(o);
			if (sNode != null)
			{
				sNode.addStyleClass("activeVertex");
				
				// Mouse hover tool tip
				if (sNode instanceof Circle)
				{
					Tooltip.install((Circle)sNode, 
								new Tooltip(
									o.getClass().getSimpleName()));
				}
			}
			else
			{
				if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format( 
													TextI18n.getString( 
													"System.PARAMETER_IS_NULL"), "sNode")); }
			}
		}
	}
}

private void repaintEndNodes ()
{
	if (endNodes != null)
	{
		for (Object node: endNodes)
		{
			// Visual
			SmartStylableNode sNode = graphView.getStylableVertex(node);
			if (sNode != null)
			{
				// End nodes are model objects that open an editor or a walkabout, shown with their
				// own style and a tooltip naming their class.
				sNode.addStyleClass("moVertex");
				
				// Mouse hover tool tip
				if (sNode instanceof Circle)
				{
					Tooltip.install((Circle)sNode, 
									new Tooltip(
										node.getClass().getSimpleName()));
				}
			}
			else
			{
				if (logger_c.isErrorEnabled()) { logger_c.error(MessageFormat.format( 
													TextI18n.getString( 
													"System.PARAMETER_IS_NULL"), "sNode")); }
			}
		}
	}
}

private void repaintEdges()
{
	if (graphView != null && managedObject != null)
	{
		switch (managedObject)
		{
		case CONVERSION_PROFILE:
		case FOOD:
		case FOOD_UNIT:
		case MEAL:
		case NOTE:
		case NUTRIENT:
		case NUTRITION_PROFILE:
		case RECIPE:
		case SUBSTITUTE:
		case TAG:
		case QUOTE:
		case INGREDIENT:					// FALL THROUGH OK
		case NUTRITION:						// FALL THROUGH OK
		case NUTRITION_SUMMARY:				// FALL THROUGH OK
		case SERVING:						// FALL THROUGH OK
			// Model-type graphs draw every recorded edge with the light arrow style; the board
			// graph keeps the default edge style.
			edges.forEach(e -> graphView.getStylableEdge(e).addStyleClass("lightArrow"));
			break;
		default:
			break;
		}
	}
}

@SuppressWarnings("unchecked")
private List<? extends DbVertex> getManagedObjects(Class<? extends Keyword> desiredMoClass,
							String tagDescriptor, DbVertex moInstance)
{
	// Returns null for null arguments, which getManagedObjectCount counts as 0.
	List<? extends DbVertex> ds = null;
	
	if (desiredMoClass == null || tagDescriptor == null)
	{
		if (logger_c.isErrorEnabled()) { 
				logger_c.error(MessageFormat.format(TextI18n.getString( 
							"System.PARAMETER_VALUE_IS_INVALID2"),
							"desiredMoClass", Utility.out(desiredMoClass), "tagDescriptor", Utility.out(tagDescriptor))); }
	}
	else if (moInstance != null)
	{
		// With a model singleton, only objects of that type tagged with the descriptor are
		// returned; without one, tagged vertices of any type.
		ds = moInstance.getAllTagged(desiredMoClass, tagDescriptor);
	}
	else
	{			
		ds = DbVertex.getTaggedVertices(desiredMoClass, tagDescriptor);
	}
	
	return ds;
}

@SuppressWarnings("unchecked")
private Integer getManagedObjectCount(Class<? extends Keyword> desiredMoClass, String tagDescriptor, 
															DbVertex moInstance)
{
	List<? extends DbVertex> ds = getManagedObjects(desiredMoClass, tagDescriptor, moInstance);
	return (ds == null) ? 0 : ds.size();
}

private void updatePath(Object vertex)
{		
	// The path index is initially set to -1 and each time a graph is selected, 
	// pathIndex is incremented UNLESS
	// 1) the newly graphed vertex already exists in the path at pathIndex
	// 2) the newly graphed vertex already exists in the path at pathIndex - 1, e.g.,
	//    pathIndex back was clicked
	// 3) the newly graphed vertex already exists in the path at pathIndex + 1, e.g.,
	//    pathIndex forward was clicked
	//
	// In other cases, the path needs to be truncated after pathIndex (e.g., unless
	// pathIndex is positioned at the end of the array) and the forward case applied.
	//
	Integer lastIndex = path.size() - 1;
	// Example: path [Board, Recipe, All] at index 2. Back stages Recipe, found at index 1, so the
	// index becomes 1. Staging Unclassed from there matches neither neighbour and index 1 is not
	// last, so All is removed and the path becomes [Board, Recipe, Unclassed] at index 2.
	if (pathIndex == -1)
	{
		path.add(++pathIndex, new Path(vertex, graphType));
	}
	else if (!path.get(pathIndex).node().equals(vertex))
	{
		// Only nodes are compared, so the same node reached in another graph type counts as the
		// same position and keeps its first recorded type.
		if (pathIndex > 0 && path.get(pathIndex - 1).node().equals(vertex))
		{
			--pathIndex;
		}
		else if (pathIndex < lastIndex && path.get(pathIndex + 1).node().equals(vertex))
		{
			++pathIndex;
		}
		else if (pathIndex == lastIndex)
		{
			path.add(++pathIndex, new Path(vertex, graphType));
		}
		else
		{
			// Truncate the path.
			for (Integer i=lastIndex; i > pathIndex; --i)
			{
				// intValue() makes this call remove(int), which removes by position; passing the
				// Integer itself would call remove(Object) and look for an equal element. Removal
				// runs from the end down to pathIndex + 1.
				path.remove(i.intValue());
			}
			path.add(++pathIndex, new Path(vertex, graphType));
		}
	}
	if (logger_c.isDebugEnabled())
	{
		logger_c.debug("pathIndex = {}, path = {}", pathIndex, path);
	}
}

private String getTrail()
{
	// Joins the path's nodes in order with " > ", so nodes A, B and C give "A > B > C"; the whole
	// history is shown, including entries after pathIndex.
	Boolean first = true;
	StringBuffer sb = new StringBuffer("");
	for (Path p : path)
	{
		if (first)
		{
			first = false;
			sb.append(p.node());
		}
		else
		{
			sb.append(" > ");
			sb.append(p.node());
		}
	}
	return sb.toString();
}

private void createNodes(Graph<Object,String> graph, String root, Set<Class<? extends Keyword>> classes, EdgeNameEnum edgeName)
{				
	// Each keyword class becomes a label vertex named by its simple class name, with an edge from
	// root; classes with stored keywords are active.
	for (Class<? extends Keyword> c : classes)
	{
		String tagClassName = c.getSimpleName();
		graph.insertVertex(tagClassName);
		graph.insertEdge(root, tagClassName, EdgeNameEnum.getNextLabel(edgeName));

		if (DbGraphIf.getCount(c) > 0 )
		{
			groupNodes.add(new GroupAttributes(tagClassName, Boolean.TRUE));
		}
	}
}

private void createNodes(Graph<Object,String> graph, String root, List<String> labels, EdgeNameEnum edgeName)
{				
	// Labels are inserted as plain strings, each with an edge from root. They are not recorded in
	// groupNodes or endNodes, so they keep the default style.
	for (String label : labels)
	{
		graph.insertVertex(label);
		graph.insertEdge(root, label, EdgeNameEnum.getNextLabel(edgeName));
	}
}


}
