package org.prisavel.cuttingboard.contexts.requests;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.NoteCoIf;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.utility.Matrix;

/**
 * Data request (editing copy) of a Note: its table (matrix) and the note it edits, if saved before.
 * While a note is edited, its node in the note tree holds this copy in place of the note.
 */
public class NoteData extends MoData implements NoteCoIf {
    private Matrix<String> matrix;
    private Note note;

    public NoteData() {
        super();
        reset();
    }

    public NoteData(String descriptor) {
        this();
        setDescriptor(descriptor);
        setOldDescriptor(descriptor);
    }

    @Override
    public void reset() {
        super.reset();
        matrix = new Matrix<>();
        note = null;
    }

    @Override
    public Matrix<String> getMatrix() { return matrix; }

    @Override
    public void setMatrix(Matrix<String> m) { matrix = m; }

    /** @return the note being edited, or null for a note not yet saved. */
    public Note getNote() { return note; }

    public void setNote(Note n) { note = n; }

    /** A data request is its own data request. */
    @SuppressWarnings("unchecked")
    @Override
    public <D extends DataRequestIf> D getDataRequest() { return (D) this; }

    /** Discards the note being edited, if any; an unsaved note has nothing to discard. */
    @Override
    public Boolean discard(Boolean notify) {
        return note == null ? Boolean.TRUE : note.discard(notify);
    }
}
