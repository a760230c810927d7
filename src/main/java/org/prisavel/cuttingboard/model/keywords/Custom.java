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
public final class Custom extends Tag {
    public static final Class<Custom> class_c = (Class<Custom>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    private static final ClassInitializer<Custom> dbInitializer_c = new DbClassInitializer<Custom>(Custom.class) {
        @Override
        public void initalize(Custom frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    @Override
    public boolean equals(Object other) {
        return other instanceof Custom
                && this.getDescriptor().equals(((Custom)other).getDescriptor());
    }

    /**
     * Create a new anonymous Custom
     * @return
     * newly created Custom
     */
    private static Custom create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Custom
     */
    public static Custom create(String name) {
        Custom c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    public static Custom create(MoData dr) {
        Custom c = create(dr.getDescriptor());
        if (c != null) {
            c.save();
        }
        return c;
    }

    /**
     * Get Custom identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Custom (or null if none found)
     */
    public static Custom get(String keywordName) {
        return DbGraphIf.get(Custom.class, keywordName);
    }

    public static Collection<? extends Custom> getAll() {
        return getAll(Custom.class);
    }

    public static List<String> getDescriptors() {
        return Custom.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }


}
