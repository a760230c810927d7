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
public final class Diet extends Tag {
    public static final Class<Diet> class_c = (Class<Diet>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    private static final ClassInitializer<Diet> dbInitializer_c = new DbClassInitializer<Diet>(Diet.class) {
        @Override
        public void initalize(Diet frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    @Override
    public boolean equals(Object other) {
        return other instanceof Diet
                && this.getDescriptor().equals(((Diet)other).getDescriptor());
    }

    /**
     * Create a new anonymous Diet
     * @return
     * newly created Diet
     */
    private static Diet create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Diet
     */
    public static Diet create(String name) {
        Diet c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    public static Diet create(MoData dr) {
        Diet c = create(dr.getDescriptor());
        if (c != null) {
            c.save();
        }
        return c;
    }

    /**
     * Get Diet identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Diet (or null if none found)
     */
    public static Diet get(String keywordName) {
        return DbGraphIf.get(Diet.class, keywordName);
    }

    public static Collection<? extends Diet> getAll() {
        return getAll(Diet.class);
    }

    public static List<String> getDescriptors() {
        return Diet.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }


}
