package org.prisavel.cuttingboard.ui.utility;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * A wrapping {@link TextArea} in which Tab and Shift+Tab move the focus to the next or previous control
 * instead of inserting a tab character.
 */
public class TextAreaX extends TextArea {

	public TextAreaX() {
		super();
		initialize();
	}

	public TextAreaX(String text) {
		super(text);
		initialize();
	}

	private void initialize() {
		setWrapText(true);
		addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.TAB && !event.isControlDown()) {
				event.consume();
				traverse(!event.isShiftDown());
			}
		});
	}

	// moves the focus to the next (or previous) focus-traversable node of the scene, in scene-graph order
	private void traverse(boolean forward) {
		if (getScene() != null && getScene().getRoot() != null) {
			List<Node> focusables = new ArrayList<>();
			collectFocusables(getScene().getRoot(), focusables);
			int index = focusables.indexOf(this);
			if (index >= 0 && focusables.size() > 1) {
				int next = forward ? (index + 1) % focusables.size() : (index - 1 + focusables.size()) % focusables.size();
				focusables.get(next).requestFocus();
			}
		}
	}

	private static void collectFocusables(Node node, List<Node> focusables) {
		if (node.isVisible() && !node.isDisabled()) {
			if (node.isFocusTraversable()) {
				focusables.add(node);
			} else if (node instanceof Parent parent) {
				for (Node child : parent.getChildrenUnmodifiable()) {
					collectFocusables(child, focusables);
				}
			}
		}
	}
}
