/*
 * Frames the graph edge from a supplying nutrition summary to the one it feeds. The edge is
 * created through the shared graph instance under the Feeds edge label.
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
 * Supplier to consumer link between nutrition summaries (a serving's summary feeds the meal's summary).
 */
@GraphElement
public class Feeds extends DbLink {

	private static final Class<Feeds> class_c = (Class<Feeds>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<Feeds> dbInitializer_c = new DbClassInitializer<Feeds>(
			Feeds.class) {
		@Override
		public void initalize(Feeds frame) {
			// The initializer leaves the new edge bare; create sets the descriptor and destination
			// class right after the edge exists.
			return;
		};
	};

	public static ClassInitializer<Feeds> getDbInitializer() {
		return dbInitializer_c;
	}

	static Feeds create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		Feeds v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeFeeds_c,
				dbInitializer_c);
		v.setDescriptor(v.generateDescriptor(source, destination));
		// Stores the fully qualified class name of the destination frame on the edge.
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<Feeds> getAll() {
		// Collects into a new list, so callers get a list separate from the one getAll returned.
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
