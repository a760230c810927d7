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
public final class Course extends Tag {
    public static final Class<Course> class_c = (Class<Course>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * Placeholder descriptor is the class title until create(String) sets the name. Keyword's
     * class name is stored as the superclass.
     */
    private static final ClassInitializer<Course> dbInitializer_c = new DbClassInitializer<Course>(Course.class) {
        @Override
        public void initalize(Course frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    /**
     * Equality rests on the exact descriptor text. A null descriptor on this side throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Course
                && this.getDescriptor().equals(((Course)other).getDescriptor());
    }

    /**
     * Create a new anonymous Course
     * @return
     * newly created Course
     */
    private static Course create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if there is none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Course
     */
    public static Course create(String name) {
        // A null name yields null. The name is stripped first, so " Dessert " and "Dessert"
        // resolve to one Course.
        Course c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    /**
     * The only create path that saves; create(String) leaves a new Course unsaved.
     */
    public static Course create(MoData dr) {
        Course c = create(dr.getDescriptor());
        if (c != null) {
            c.save();
        }
        return c;
    }


    /**
     * Looks up the name as given, then its singular form. No stripping here, unlike create.
     */
    static Course getClosest(String keywordName) {
        Course c = Course.get(keywordName);
        if (c == null) {
            String singular = Inflector.getInstance().singularize(keywordName);
            c = Course.get(singular);
        }
        return c;
    }

    /**
     * Get Course identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Course (or null if none found)
     */
    public static Course get(String keywordName) {
        return DbGraphIf.get(Course.class, keywordName);
    }

    public static Collection<? extends Course> getAll() {
        return getAll(Course.class);
    }

    public static List<String> getDescriptors() {
        return Course.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }


}
