/*
 * CookingStyle vertices are keyword tags in the graph database, identified by their descriptor.
 * create(String) strips the name, returns an existing CookingStyle with that descriptor, or makes
 * a new vertex through dbInitializer_c and sets the descriptor. create(MoData) wraps this and
 * saves the result. getClosest falls back to the singular form of a name. getAllDisplayable copies
 * every descriptor into a JavaFX ObservableList.
 */
package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphElement
public final class CookingStyle extends Tag {
    public static final Class<CookingStyle> class_c = (Class<CookingStyle>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * Runs only when a new vertex is made. The title descriptor is a placeholder that
     * create(String) replaces, and the super class is set to Keyword's class name.
     */
    private static final ClassInitializer<CookingStyle> dbInitializer_c = new DbClassInitializer<CookingStyle>(CookingStyle.class) {
        @Override
        public void initalize(CookingStyle frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    /**
     * Equality depends only on the descriptor, so two distinct vertices with the same descriptor
     * compare equal. This frame's descriptor must not be null.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CookingStyle
                && this.getDescriptor().equals(((CookingStyle)other).getDescriptor());
    }

    /**
     * Create a new anonymous CookingStyle
     * @return
     * newly created CookingStyle
     */
    private static CookingStyle create() {
        CookingStyle cs = create(dbInitializer_c);
        return cs;
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created CookingStyle
     */
    public static CookingStyle create(String name) {
        // A null name yields null and causes no lookup. The stripped name is used both as the
        // lookup key and as the new descriptor, so surrounding spaces never create a duplicate.
        CookingStyle cs = null;
        if (name != null) {
            String n = name.strip();
            if ((cs = get(n)) == null) {
                cs = create();
                cs.setDescriptor(n);
            }
        }
        return cs;
    }

    public static CookingStyle create(MoData dr) {
        CookingStyle c = create(dr.getDescriptor());
        if (c != null) {
            // Only a non-null result is saved, which happens when the request's descriptor was not
            // null.
            c.save();
        }
        return c;
    }

    /**
     * The name is looked up unchanged first. If nothing is found, the Inflector's singular form is
     * tried, so a plural name can match a stored singular style.
     */
    static CookingStyle getClosest(String keywordName) {
        CookingStyle cs =  CookingStyle.get(keywordName);
        if (cs == null) {
            String singular = Inflector.getInstance().singularize(keywordName);
            cs = CookingStyle.get(singular);
        }
        return cs;
    }

    /**
     * Get CookingStyle identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing CookingStyle (or null if none found)
     */
    public static CookingStyle get(String keywordName) {
        return DbGraphIf.get(CookingStyle.class, keywordName);
    }

    public static Collection<? extends CookingStyle> getAll() {
        return getAll(CookingStyle.class);
    }

    public static List<String> getDescriptors() {
        return CookingStyle.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }

    /**
     * Builds a fresh ObservableList of descriptors in the order getAll returns them. Later
     * database changes do not update the list.
     */
    public static ObservableList<String> getAllDisplayable() {
        ObservableList<String> displayable = FXCollections.observableArrayList();
        CookingStyle.getAll().forEach(cs -> {
            displayable.add(cs.getDescriptor());
        });
        return displayable;
    }

}
