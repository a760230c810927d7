/*
 * Keeps a tree of note nodes for display, each wrapping one note and mirroring the note's
 * descriptor in a JavaFX string property. Parent and child links are maintained in both
 * directions, and a parent change also writes the parent's descriptor into the note. Nodes
 * register themselves in Note's node store on construction and on rename. The nodes named
 * "Library" and "Orphan" cannot be moved or deleted. A successful move marks the moved node and
 * both parents with the warning style.
 */
package org.prisavel.cuttingboard.contexts;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import org.prisavel.cuttingboard.contexts.requests.NoteData;
import org.prisavel.cuttingboard.interfaces.configuration.NoteCoIf;
import org.prisavel.cuttingboard.model.supplemental.Note;

public final class NoteNode {

    public static final String treeCellCssStyle_c = "text-field-tree-cell";
    /**
     * Applied by move to the moved node and to both parents, so isStyleClassAdorned turns true for
     * them.
     */
    public static final String treeCellCssWarningStyle_c = "text-field-tree-cell_Warning";

    private SimpleStringProperty	descriptor = new SimpleStringProperty();
    private Object						token = null;

    private String                      styleClass = treeCellCssStyle_c;

    private NoteCoIf                   note = null;
    private NoteNode                    parent = null;
    private List<NoteNode>              children = new ArrayList<>();   // may be 'empty'

    public NoteNode() {
    }

    /**
     * The note must be non-null, because its descriptor is read at once. setNote runs before
     * setDescriptor so the note can be kept in sync. Linking to the parent goes through addChild,
     * which also sets this node's parent and the note's parent descriptor. The supplied children
     * are copied into the list but not re-parented.
     */
    public NoteNode(NoteCoIf note, NoteNode parent, List<NoteNode> children) {
        this();
        setNote( note);
        setDescriptor( note.getDescriptor());
        if (children != null) {
            this.children.addAll( children);
        }
        this.parent = parent;
        if (parent != null) { parent.addChild( this);} // link (only top-node may have null parent)
        Note.putNode( this);
    }

    /**
     * A null note is ignored and null is returned. Otherwise the previous note is returned, and
     * the descriptor property now mirrors the new note.
     */
    public NoteCoIf replaceNote(NoteCoIf note) {
        NoteCoIf oldNote = null;
        if (note != null) {
            oldNote = getNote();
            setNote( note);
        }
        return oldNote;
    }

    /**
     * Recursive: this node's summary in braces, followed by the full text of each child's subtree.
     * A missing parent prints as "null".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("{");

        sb.append("Descriptor: "). append(getNote().getDescriptor())
                .append("; parent("). append( parent == null ? null : parent.getDescriptor())
                .append("); children(");
            
        Boolean first = true;
        for (NoteNode n : children) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(n.getDescriptor());
        }

        sb.append(");");

        sb.append("}");

        String s = sb.toString();
        for (NoteNode n: children) {
            s += n.toString();
        }
        return s;
    }

    public final String getDescriptor() {
        return descriptorProperty().get();
    }
    /**
     * Writes both the property and the note, so the note must be non-null.
     */
    public final void setDescriptor(String descriptor) {
        descriptorProperty().set( descriptor);
        getNote().setDescriptor( descriptor); // keep note in-sync
    }
    private SimpleStringProperty descriptorProperty() {
        return this.descriptor;
    }
    /**
     * Re-registers the node so the store sees it under the new descriptor.
     */
    public final void rename(String newDescriptor) {
        setDescriptor(newDescriptor);
        getNote().setDescriptor(newDescriptor); // keep note version in-sync
        Note.putNode( this);  // formally rename in the datastore
    }

    public Object                       getToken() { return token; }
    public void                         setToken( Object o) { token = o; }

    public String                       getStyleClass() { return styleClass;}
    public void                         setStyleClass( String styleClass) {this.styleClass = styleClass; }

    /**
     * Compared ignoring case, so any style class other than the default counts as adorned.
     */
    public Boolean                      isStyleClassAdorned() { return ! treeCellCssStyle_c.equalsIgnoreCase( styleClass); }

    public NoteCoIf getNote() {
        return note;
    }
    /**
     * A null note clears the descriptor property to "" without touching any note.
     */
    public void setNote( NoteCoIf n) {
        note = n;
        // descriptor mirrors the note's descriptor
        descriptorProperty().set( n == null ? "" : getNote().getDescriptor());
    }

    /**
     * A node holds at most one note, so this is 0 or 1.
     */
    public Integer getNumberOfNotes() {
        return note == null ? 0 : 1;
    }
    /**
     * An edit session is active when the wrapped note is a NoteData.
     */
    public Boolean isEditSessionActive() { return note != null && note instanceof NoteData; }

    public NoteNode getParent() {
        return parent;
    }
    /**
     * Copies the parent's descriptor into the note ("" for no parent), so the note must be
     * non-null.
     */
    public void setParent( NoteNode parent)
    {
        this.parent = parent;
        getNote().setParentDescriptor( parent == null ? "" : parent.getDescriptor());
    }

    public List<NoteNode> getChildren() { return children; }
    /**
     * Replaces the list reference itself; the new children's parent links are not set.
     */
    public void             setChildren( List<NoteNode> children) {
        this.children = children;
    }
    public void             addChildren( List<NoteNode> children) {
        this.children.addAll( children);
    }
    /**
     * Removes an existing entry first, so the child moves to the end and is never listed twice.
     * List.add returns true here, so the child's parent is always set.
     */
    private Boolean         addChild( NoteNode child) {
        Boolean added = false;
        if (child != null) {
            if (children.contains(child)) { children.remove(child);}
            if( added = children.add( child)) {      // and now, the other direction
                child.setParent( this);
            }
        }
        return added;
    }

    /**
     * A removed child has its parent cleared, which also clears the note's parent descriptor.
     */
    public Boolean removeChild( NoteNode child)
    {
        Boolean removed = false;
        if (child != null) {
            if( removed = children.remove( child)) {
                child.setParent(null);
            }
        }
        return removed;
    }

    /**
     * Empties the list; the former children keep their parent references.
     */
    public void clearChildren() {
        children.clear();
    }

    /**
     * Requires a movable node and non-null old and new parents. The node is removed first and then
     * added; if the add fails, it is put back in the old parent's list directly. Only a completed
     * move changes the style classes and returns true.
     */
    public Boolean move(NoteNode newParent) {
        Boolean moved = false;
        if( isMovable()) {
            NoteNode oldParent = getParent();
            if (oldParent != null && newParent != null) {
                if (oldParent.removeChild(this)) {
                    if (newParent.addChild(this)) {
                        setStyleClass(NoteNode.treeCellCssWarningStyle_c); // visual indication of a NoteNode, parent/child change
                        oldParent.setStyleClass(NoteNode.treeCellCssWarningStyle_c);
                        newParent.setStyleClass(NoteNode.treeCellCssWarningStyle_c);
                        moved = true;
                    } else {
                        oldParent.getChildren().add( this);
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Discards the node's note, passing false; the node itself and its links are left as they are.
     */
    public static void depopulate(NoteNode noteNode) {
        if (noteNode != null) {
            NoteCoIf n = noteNode.getNote();
            if (n != null) {
                n.discard( false);
            }
        }
    }

    /**
     * Counts notes over the whole subtree, this node included; a node with a note and two leaf
     * children with notes gives 3.
     */
    public Integer getNumberOfNotesInTree() {
        Integer numNotes = getNumberOfNotes();
        for( NoteNode node : children) {
            numNotes += node.getNumberOfNotesInTree();
        }
        return numNotes;
    }

    public static NoteNode getLibrary() {
        return Note.getNode("Library");
    }

    public static NoteNode getOrphan() {
        return Note.getNode("Orphan");
    }

    /**
     * Case-insensitive match against the two fixed node names.
     */
    private Boolean isImmutable() {
        return "Library".equalsIgnoreCase( getDescriptor()) || "Orphan".equalsIgnoreCase( getDescriptor());
    }

    public Boolean isDeletable() {
        return !isImmutable();
    }

    public Boolean isMovable() {
        return !isImmutable();
    }
}
