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
public final class Attribute extends Tag {
    public static final Class<Attribute> class_c = (Class<Attribute>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    private static final ClassInitializer<Attribute> dbInitializer_c = new DbClassInitializer<Attribute>(Attribute.class) {
        @Override
        public void initalize(Attribute frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    @Override
    public boolean equals(Object other) {
        return other instanceof Attribute
                && this.getDescriptor().equals(((Attribute)other).getDescriptor());
    }

    /**
     * Create a new anonymous Attribute
     * @return
     * newly created Attribute
     */
    private static Attribute create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Attribute
     */
    public static Attribute create(String name) {
        Attribute c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    public static Attribute create(MoData dr) {
        Attribute c = create(dr.getDescriptor());
        if (c != null) {
            c.save();
        }
        return c;
    }

    /**
     * Get Attribute identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Attribute (or null if none found)
     */
    public static Attribute get(String keywordName) {
        return DbGraphIf.get(Attribute.class, keywordName);
    }

    public static Collection<? extends Attribute> getAll() {
        return getAll(Attribute.class);
    }

    public static List<String> getDescriptors() {
        return Attribute.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }


}
