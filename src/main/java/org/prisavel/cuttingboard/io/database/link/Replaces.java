/*
 * Defines the graph edge from a substitute to the food it replaces. It inherits the indexed link
 * base, whose index numbers the substitute. create adds the edge under the replaces label, then
 * sets its descriptor and records the destination's runtime class name. getAll returns all edges
 * of this type as a list.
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
 * Substitute to Food link; "index" is the number of the substitute.
 */
@GraphElement
public class Replaces extends DbIndexedLink {

	private static final Class<Replaces> class_c = (Class<Replaces>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	/**
	 * The initializer passed to createEdge; its initalize does nothing, so a new edge gets no
	 * extra properties here.
	 */
	private static final ClassInitializer<Replaces> dbInitializer_c = new DbClassInitializer<Replaces>(
			Replaces.class) {
		@Override
		public void initalize(Replaces frame) {
			return;
		};
	};

	public static ClassInitializer<Replaces> getDbInitializer() {
		return dbInitializer_c;
	}

	static Replaces create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		Replaces v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeReplaces_c,
				dbInitializer_c);
		// The descriptor is derived by the new edge itself from its two ends, so this step follows
		// createEdge.
		v.setDescriptor(v.generateDescriptor(source, destination));
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<Replaces> getAll() {
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
