/*
 * Defines the graph edge from an owner to a possession. create adds the edge under the owns label
 * through the shared graph instance, then stamps it with a descriptor built from both ends and the
 * destination's full runtime class name. getAll lists every edge of this type.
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
 * Owner to possession link.
 */
@GraphElement
public class Owns extends DbLink {

	private static final Class<Owns> class_c = (Class<Owns>) MethodHandles.lookup().lookupClass();
	/**
	 * Simple name of the looked-up class, so it reads Owns.
	 */
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<Owns> dbInitializer_c = new DbClassInitializer<Owns>(
			Owns.class) {
		@Override
		public void initalize(Owns frame) {
			return;
		};
	};

	public static ClassInitializer<Owns> getDbInitializer() {
		return dbInitializer_c;
	}

	static Owns create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		Owns v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeOwns_c,
				dbInitializer_c);
		// generateDescriptor is called on the new edge, so it can only run after createEdge
		// returns it.
		v.setDescriptor(v.generateDescriptor(source, destination));
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<Owns> getAll() {
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
