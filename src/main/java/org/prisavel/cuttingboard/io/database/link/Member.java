/*
 * Frames the group-to-member graph edge and builds it in one step. The edge is added under the
 * Member label with an initializer that sets nothing. It is then given a descriptor generated from
 * its two ends and the class name of its destination.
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
 * Group to member link (Group to Group, Group to Nutrient).
 */
@GraphElement
public class Member extends DbLink {

	private static final Class<Member> class_c = (Class<Member>) MethodHandles.lookup().lookupClass();
	public static final String managedObject_c = class_c.getSimpleName();
	private static final ClassInitializer<Member> dbInitializer_c = new DbClassInitializer<Member>(
			Member.class) {
		@Override
		public void initalize(Member frame) {
			return;
		};
	};

	public static ClassInitializer<Member> getDbInitializer() {
		return dbInitializer_c;
	}

	/**
	 * Package-private, so edges of this type are created only from within the link package.
	 */
	static Member create(VertexFrame source, VertexFrame destination) {
		DbGraphIf gIf = DbGraphIf.getInstance();
		Member v = gIf.createEdge(source, destination, DbGraphIf.dbEdgeMember_c,
				dbInitializer_c);
		v.setDescriptor(v.generateDescriptor(source, destination));
		v.setDestinationClass(destination.getClass().getName());
		return v;
	}
	
	public static List<Member> getAll() {
		// Returns a new list built from the links that getAll finds for this class.
		return getAll(class_c).stream().collect(Collectors.toList());
	}

}
