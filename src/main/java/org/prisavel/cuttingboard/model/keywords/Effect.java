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
public final class Effect extends Tag {
    public static final Class<Effect> class_c = (Class<Effect>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    private static final ClassInitializer<Effect> dbInitializer_c = new DbClassInitializer<Effect>(Effect.class) {
        @Override
        public void initalize(Effect frame) {
            frame.setDescriptor(title_c);
            frame.setSuperClass(Keyword.className_c);
        }
    };

    @Override
    public Logger getLogger() { return logger_c; }


    @Override
    public boolean equals(Object other) {
        return other instanceof Effect
                && this.getDescriptor().equals(((Effect)other).getDescriptor());
    }

    /**
     * Create a new anonymous Effect
     * @return
     * newly created Effect
     */
    private static Effect create() {
        return create(dbInitializer_c);
    }

    /**
     * Get or create if none, a new or existing one identified by the name specified
     * @param name
     * Name to identify
     * @return
     * Previously existing or newly created Effect
     */
    public static Effect create(String name) {
        Effect c = null;
        if (name != null) {
            String n = name.strip();
            if ((c = get(n)) == null) {
                c = create();
                c.setDescriptor(n);
            }
        }
        return c;
    }

    public static Effect create(MoData dr) {
        Effect c = create(dr.getDescriptor());
        if (c != null) {
            c.save();
        }
        return c;
    }

    /**
     * Get Effect identified by the name specified
     * @param keywordName
     * Name to identify
     * @return
     * Previously existing Effect (or null if none found)
     */
    public static Effect get(String keywordName) {
        return DbGraphIf.get(Effect.class, keywordName);
    }

    public static Collection<? extends Effect> getAll() {
        return getAll(Effect.class);
    }

    public static List<String> getDescriptors() {
        return Effect.getAll().stream()
                .map(t -> t.getDescriptor())
                .collect(Collectors.toList());
    }


}
