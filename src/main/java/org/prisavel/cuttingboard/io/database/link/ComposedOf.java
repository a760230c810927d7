/*
 * Frames the whole-to-part graph edge, whose position among its siblings is the inherited index.
 * create adds the edge under the ComposedOf label through the shared graph instance. It then sets
 * a descriptor generated from both ends and the destination's class name. It does not set the
 * index, which stays unset until setIndex is called.
 */
package org.prisavel.cuttingboard.io.database.link;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.VertexFrame;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.stream.Collectors;

import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;

/**
 * Whole to part link, ordered by "index" (Recipe to Ingredient, Substitute to Ingredient, Meal to Serving).
 */
@GraphElement
public class ComposedOf extends DbIndexedLink {

	private static final Class<ComposedOf> class_c = (Class<ComposedOf>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<ComposedOf> dbInitializer_c = new DbClassInitializer<ComposedOf>(
			ComposedOf.class) {
		@Override
		public void initalize(ComposedOf frame) {
			// Leaves the new edge bare; create fills in its properties once the edge exists.
			return;
		};
	};

	public static ClassInitializer<ComposedOf> getDbInitializer() {
		return dbInitializer_c;
	}

	static ComposedOf create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		ComposedOf v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeComposedOf_c,
				dbInitializer_c);
		v.setDescriptor(v.generateDescriptor(source, destination));
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<ComposedOf> getAll() {
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
