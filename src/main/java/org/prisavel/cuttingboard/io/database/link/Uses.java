/*
 * Defines the graph edge from a user of an edible to the edible itself. create adds the edge under
 * the uses label, then writes a descriptor generated from both ends and the destination's class
 * name. getAll returns all edges of this type.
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
 * User to edible link (Ingredient or Serving to Food or Recipe).
 */
@GraphElement
public class Uses extends DbLink {

	private static final Class<Uses> class_c = (Class<Uses>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<Uses> dbInitializer_c = new DbClassInitializer<Uses>(
			Uses.class) {
		@Override
		public void initalize(Uses frame) {
			return;
		};
	};

	public static ClassInitializer<Uses> getDbInitializer() {
		return dbInitializer_c;
	}

	/**
	 * Package-private, so edges of this type are created only from within this package.
	 */
	static Uses create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		Uses v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeUses_c,
				dbInitializer_c);
		// The descriptor comes from the new edge, so this must run after createEdge.
		v.setDescriptor(v.generateDescriptor(source, destination));
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<Uses> getAll() {
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
