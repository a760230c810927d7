/*
 * Category vertices are keyword tags in the graph database, identified by their descriptor.
 * create(String) strips the name, returns any Category already stored under it, and otherwise
 * makes a new vertex through dbInitializer_c and gives it that descriptor. create(MoData) does the
 * same and then saves the result. getClosest tries the exact name first and then its singular
 * form.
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
public final class Category extends Tag {
    public static final Class<Category> class_c = (Class<Category>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * This runs only for brand-new vertices. The title descriptor is a placeholder that
     * create(String) immediately overwrites, and the super class is recorded as Keyword's class
     * name.
     */
    private static final ClassInitializer<Category> dbInitializer_c = new DbClassInitializer<Category>(Category.class) {
        @Override
        public void initalize(Category frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    /**
     * Two Category frames count as equal whenever their descriptors match. This frame's descriptor
     * must not be null.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Category
                && this.getDescriptor().equals(((Category)other).getDescriptor());
    }

    /**
     * Create a new anonymous Category
     * @return
     * newly created Category
     */
    private static Category create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Category
     */
    public static Category create(String name) {
        // A null name returns null without touching the database. Stripping leading and trailing
        // whitespace makes " Dessert " and "Dessert" resolve to the same vertex.
        Category c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    public static Category create(MoData dr) {
        Category c = create(dr.getDescriptor());
        if (c != null) {
            // Saving happens only when a Category was found or created, that is, when the request
            // carried a non-null descriptor.
            c.save();
        }
        return c;
    }


    /**
     * Unlike create, this does not strip the name. When the exact lookup fails, the Inflector's
     * singular form is looked up instead, so a plural keyword can still match a singular Category.
     */
    static Category getClosest(String keywordName) {
        Category c = Category.get(keywordName);
        if (c == null) {
            String singular = Inflector.getInstance().singularize(keywordName);
            c = Category.get(singular);
        }
        return c;
    }

    /**
     * Get Category identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Category (or null if none found)
     */
    public static Category get(String keywordName) {
        return DbGraphIf.get(Category.class, keywordName);
    }

    public static Collection<? extends Category> getAll() {
        return getAll(Category.class);
    }

    public static List<String> getDescriptors() {
        return Category.getAll().stream().map(t -> t.getDescriptor()).collect(Collectors.toList());
    }

    /**
     * Upper-cases each descriptor with the default locale.
     */
    static List<String> getDescriptorsUc() {
        return Category.getAll().stream().map(t -> t.getDescriptor().toUpperCase()).collect(Collectors.toList());
    }

}
