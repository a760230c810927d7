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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphElement
public final class Cuisine extends Tag {
    public static final Class<Cuisine> class_c = (Class<Cuisine>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    private static final ClassInitializer<Cuisine> dbInitializer_c = new DbClassInitializer<Cuisine>(Cuisine.class) {
        @Override
        public void initalize(Cuisine frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    @Override
    public boolean equals(Object other) {
        return other instanceof Cuisine
                && this.getDescriptor().equals(((Cuisine)other).getDescriptor());
    }

    /**
     * Create a new anonymous Cuisine
     * @return
     * newly created Cuisine
     */
    private static Cuisine create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Cuisine
     */
    public static Cuisine create(String name) {
        Cuisine c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    public static Cuisine create(MoData dr) {
        Cuisine c = create(dr.getDescriptor());
        if (c != null) {
            c.save();
        }
        return c;
    }

    /**
     * Get Cuisine identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Cuisine (or null if none found)
     */
    public static Cuisine get(String keywordName) {
        return DbGraphIf.get(Cuisine.class, keywordName);
    }

    public static Collection<? extends Cuisine> getAll() {
        return getAll(Cuisine.class);
    }

    public static List<String> getDescriptors() {
        return Cuisine.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }


}
