/*
 * Defines the graph edge from a tagged object to its keyword. create builds the edge under the
 * tagged-with label via the shared graph instance, then stores a descriptor made from source and
 * destination plus the destination's class name. getAll gathers every edge of this type into a
 * list.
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
 * Tagged object to keyword link.
 */
@GraphElement
public class TaggedWith extends DbLink {

	private static final Class<TaggedWith> class_c = (Class<TaggedWith>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<TaggedWith> dbInitializer_c = new DbClassInitializer<TaggedWith>(
			TaggedWith.class) {
		@Override
		public void initalize(TaggedWith frame) {
			return;
		};
	};

	public static ClassInitializer<TaggedWith> getDbInitializer() {
		return dbInitializer_c;
	}

	static TaggedWith create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		TaggedWith v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeTaggedWith_c,
				dbInitializer_c);
		v.setDescriptor(v.generateDescriptor(source, destination));
		// Stores the full runtime class name of the destination, not the simple name, so
		// subclasses of the destination are recorded as themselves.
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<TaggedWith> getAll() {
		// Collects the inherited lookup's result into a new list.
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
