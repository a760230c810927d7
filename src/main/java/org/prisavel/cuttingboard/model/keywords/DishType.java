/*
 * DishType vertices are keyword tags in the graph database, identified by their descriptor.
 * create(String) strips the name, returns an existing DishType with that descriptor, or makes a
 * new vertex through dbInitializer_c and sets the descriptor. create(MoData) adds a save.
 * getClosest retries a failed lookup with the singular form of the name.
 */
package org.prisavel.cuttingboard.model.keywords;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphElement
public final class DishType extends Tag {
    public static final Class<DishType> class_c = (Class<DishType>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * Applied only to new vertices. The title descriptor is a placeholder that create(String)
     * overwrites, and the super class is set to Keyword's class name.
     */
    private static final ClassInitializer<DishType> dbInitializer_c = new DbClassInitializer<DishType>(DishType.class) {
        @Override
        public void initalize(DishType frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    /**
     * Equality rests on the descriptor alone. This frame's descriptor must not be null.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DishType
                && this.getDescriptor().equals(((DishType)other).getDescriptor());
    }

    /**
     * Create a new anonymous DishType
     * @return
     * newly created DishType
     */
    private static DishType create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created DishType
     */
    public static DishType create(String name) {
        // A null name returns null. Otherwise the stripped name is both the lookup key and the
        // descriptor given to a new vertex, so "Soup " and "Soup" share one DishType.
        DishType dt = null;
        if (name != null) {
            String n = name.strip();
            if ((dt = get(n)) == null) {
                dt = create();
                dt.setDescriptor(n);
            }
        }
        return dt;
    }

    public static DishType create(MoData dr) {
        DishType d = create(dr.getDescriptor());
        if (d != null) {
            // A save happens only when a DishType was found or created from a non-null descriptor.
            d.save();
        }
        return d;
    }

    /**
     * The unstripped name is looked up first, and then the Inflector's singular form if no match
     * is found.
     */
    static DishType getClosest(String keywordName) {
        DishType dt = DishType.get(keywordName);
        if (dt == null) {
            String singular = Inflector.getInstance().singularize(keywordName);
            dt = DishType.get(singular);
        }
        return dt;
    }

    /**
     * Get DishType identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing DishType (or null if none found)
     */
    public static DishType get(String keywordName) {
        return DbGraphIf.get(DishType.class, keywordName);
    }

    public static Collection<? extends DishType> getAll() {
        return getAll(DishType.class);
    }

    public static List<String> getDescriptors() {
        return DishType.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }

}
