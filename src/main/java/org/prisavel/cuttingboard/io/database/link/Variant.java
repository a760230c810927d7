/*
 * Frame for variant edges: create adds the edge under the variant label with an initializer that
 * sets nothing, then stamps the generated descriptor and the destination's class name on it.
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

@GraphElement
public class Variant extends DbIndexedLink {

	/**
	 * The cast holds because lookupClass returns the enclosing class, Variant.
	 */
	private static final Class<Variant> class_c = (Class<Variant>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<Variant> dbInitializer_c = new DbClassInitializer<Variant>(
			Variant.class) {
		@Override
		public void initalize(Variant frame) {
			return;
		};
	};

	public static ClassInitializer<Variant> getDbInitializer() {
		return dbInitializer_c;
	}

	/**
	 * Package-private, so DbLink.create is the entry point. The edge must exist before its
	 * properties can be set, and destinationClass stores the fully qualified name from getName,
	 * unlike the simple name used in the descriptor.
	 */
	static Variant create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		Variant v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeVariant_c,
				dbInitializer_c);
		v.setDescriptor(v.generateDescriptor(source, destination));
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	/**
	 * Copies the elements into a new list to turn the List<? extends Variant> from getAll into a
	 * List<Variant>.
	 */
	public static List<Variant> getAll() {
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
