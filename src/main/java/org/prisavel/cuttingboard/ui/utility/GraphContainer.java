/*
 * Lays out a graph view in a border pane: an optional menu bar over a row of optional navigation
 * buttons and a stretching trail label, the graph in a zoom pane in the center, and a layout
 * checkbox at the bottom. The constructor also adds a click handler to the graph view. On a right
 * click it climbs from the picked node to the nearest vertex or edge and passes it to the consumer
 * set through the matching setter. The handler reads those fields on each click, so the actions
 * can be set or replaced at any time after construction.
 */
package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.brunomnsilva.smartgraph.containers.ContentZoomPane;
import com.brunomnsilva.smartgraph.graphview.SmartGraphEdge;
import com.brunomnsilva.smartgraph.graphview.SmartGraphPanel;
import com.brunomnsilva.smartgraph.graphview.SmartGraphVertex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container of the graph panel (a customised SmartGraphDemoContainer): the menu bar, the navigation
 * buttons and the trail on top, the zoomable graph in the center and the automatic-layout switch at the bottom.
 * <P>
 * It also delivers right clicks on vertices and edges, which the SmartGraph panel does not.
 */
public class GraphContainer extends BorderPane {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * Null until set; a right click on a vertex with no action is left unconsumed.
	 */
	private Consumer<SmartGraphVertex<Object>> vertexRightClickAction;
	private Consumer<SmartGraphEdge<String, Object>> edgeRightClickAction;

	public GraphContainer(SmartGraphPanel<Object, String> graphView, MenuBar menuBar, ButtonBar buttonBar, String trail) {
		super();

		Label trailLabel = new Label(trail != null ? trail : "");
		// An unbounded max width together with the ALWAYS grow priority lets the label take all
		// spare width in the row.
		trailLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(trailLabel, Priority.ALWAYS);
		HBox navigationBox = new HBox(10);
		navigationBox.setAlignment(Pos.CENTER_LEFT);
		navigationBox.setPadding(new Insets(2, 10, 2, 10));
		if (buttonBar != null) {
			navigationBox.getChildren().add(buttonBar);
		}
		navigationBox.getChildren().add(trailLabel);

		VBox top = new VBox();
		if (menuBar != null) {
			top.getChildren().add(menuBar);
		}
		top.getChildren().add(navigationBox);
		setTop(top);

		setCenter(new ContentZoomPane(graphView));

		CheckBox automaticLayout = new CheckBox("Automatic layout");
		// Two-way binding, so a change to the view's automatic layout made in code also updates
		// the checkbox.
		automaticLayout.selectedProperty().bindBidirectional(graphView.automaticLayoutProperty());
		HBox bottom = new HBox(10, automaticLayout);
		bottom.setPadding(new Insets(5, 10, 5, 10));
		setBottom(bottom);

		graphView.addEventHandler(MouseEvent.MOUSE_CLICKED, this::processMouseClick);
	}

	public void setVertexRightClickAction(Consumer<SmartGraphVertex<Object>> action) {
		vertexRightClickAction = action;
	}

	public void setEdgeRightClickAction(Consumer<SmartGraphEdge<String, Object>> action) {
		edgeRightClickAction = action;
	}

	// finds the vertex or edge under a right click and hands it to the registered action
	@SuppressWarnings("unchecked")
	private void processMouseClick(MouseEvent event) {
		if (event.getButton() == MouseButton.SECONDARY && event.getPickResult() != null) {
			Node node = event.getPickResult().getIntersectedNode();
			// The picked node is often a shape inside a vertex or edge, so the loop climbs
			// parents; the first vertex or edge found ends the search even without an action, and
			// a null parent ends it with no match.
			while (node != null) {
				if (node instanceof SmartGraphVertex<?> vertex) {
					if (vertexRightClickAction != null) {
						vertexRightClickAction.accept((SmartGraphVertex<Object>) vertex);
						// The event is consumed only when an action ran, so other right clicks
						// still reach later handlers.
						event.consume();
					}
					break;
				} else if (node instanceof SmartGraphEdge<?, ?> edge) {
					if (edgeRightClickAction != null) {
						edgeRightClickAction.accept((SmartGraphEdge<String, Object>) edge);
						event.consume();
					}
					break;
				}
				node = node.getParent();
			}
			// Logged for every right click, whether or not a vertex or edge was found.
			if (logger_c.isTraceEnabled()) {
				logger_c.trace("Right click on: {}", event.getPickResult().getIntersectedNode());
			}
		}
	}
}
