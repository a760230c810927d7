/*
 * Base frame for graph edges: it wraps a TinkerPop edge through Ferma and keeps the link's
 * descriptor and destination class as edge properties. DbLinkEnum ties each edge label constant to
 * the DbLink subclass that frames it. create dispatches on that enum to the subclass's own create,
 * which builds the edge and then calls generateDescriptor. Source and target lookups read the out
 * and in vertices of the wrapped edge, while the static finders and toLinkDescription go through
 * the shared DbGraphIf instance.
 */
package org.prisavel.cuttingboard.io.database.link;

import com.syncleus.ferma.AbstractEdgeFrame;
import com.syncleus.ferma.FramedGraph;
import com.syncleus.ferma.VertexFrame;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.janusgraph.core.SchemaViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbLink extends AbstractEdgeFrame implements DbAbled {

	/**
	 * Each constant pairs an edge label with its frame class, and the two static maps give lookups
	 * in both directions.
	 */
	public enum DbLinkEnum {
		COMPOSED_OF(DbGraphIf.dbEdgeComposedOf_c, ComposedOf.class), 
		FEEDS(DbGraphIf.dbEdgeFeeds_c, Feeds.class),
		MEMBER(DbGraphIf.dbEdgeMember_c, Member.class),
		OWNS(DbGraphIf.dbEdgeOwns_c, Owns.class),
		REPLACES(DbGraphIf.dbEdgeReplaces_c, Replaces.class),
		TAGGED_WITH(DbGraphIf.dbEdgeTaggedWith_c, TaggedWith.class),
		USES(DbGraphIf.dbEdgeUses_c, Uses.class),
		VARIANT(DbGraphIf.dbEdgeVariant_c, Variant.class)
		;
		private String value;
		private Class<? extends DbLink> lClass;
		private static Map<String, DbLinkEnum> nameToEnumMap = new HashMap<>();
		private static Map<Class<? extends DbLink>, DbLinkEnum> classToEnumMap = new HashMap<>();
		static {
			for (DbLinkEnum rEnum : DbLinkEnum.values()) {
				nameToEnumMap.put(rEnum.getValue(), rEnum);
				classToEnumMap.put(rEnum.getLinkClass(), rEnum);
			}
		}

		DbLinkEnum(String value, Class<? extends DbLink> lClass) {
			this.value = value;
			this.lClass = lClass;
		}

		public String getValue() {
			return this.value;
		}

		public Class<? extends DbLink> getLinkClass() {
			return this.lClass;
		}

		/**
		 * Returns null for a null or unknown label instead of throwing, unlike valueOf.
		 */
		public static DbLinkEnum get(String v) {
			return (v == null ? null : nameToEnumMap.get(v));
		}

		public static DbLinkEnum get(Class<? extends DbLink> lClass) {
			return (lClass == null ? null : classToEnumMap.get(lClass));
		}

		/**
		 * Returns the map's live key set view, not a copy, so removing from it changes later
		 * lookups by class.
		 */
		public static Set<Class<? extends DbLink>> getClasses() {
			return classToEnumMap.keySet();
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * The stored text equals each constant's name, so get("OUT") returns OUT, while null or any
	 * other text gives null.
	 */
	public enum DirectionEnum {
		IN("IN"), 
		OUT("OUT");
		private String value;
		private static Map<String, DirectionEnum> nameToEnumMap = new HashMap<>();
		static {
			for (DirectionEnum e : DirectionEnum.values()) {
				nameToEnumMap.put(e.getValue(), e);
			}
		}

		DirectionEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		public static DirectionEnum get(String v) {
			return (v == null ? null : nameToEnumMap.get(v));
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	/**
	 * lookupClass resolves to DbLink itself, so the logger and managedObject_c are named after
	 * this base class even when getTitle or getLogger is called on a subclass.
	 */
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass(); 
	public static final String managedObject_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	
	@Override
	public String getTitle() {
		return managedObject_c;
	}

	@Override
	public String getDescriptor() {
		return getProperty("descriptor");
	}

	@Override
	public Boolean setDescriptor(String descriptor) {
		// Only a JanusGraph schema violation turns into false; any other exception from
		// setProperty reaches the caller.
		Boolean success = true;
		try {
			this.setProperty("descriptor", descriptor);
		} catch (SchemaViolationException e) {
			success = false;
		}
		return success;
	}
	
	@Override
	public Logger getLogger() {
		return logger_c;
	}

	public String getDestinationClass() {
		return getProperty("destinationClass");
	}

	public void setDestinationClass(String className) {
		this.setProperty("destinationClass", className);
	}

	/**
	 * A null linkType makes the switch throw NullPointerException. Every constant has a case, so
	 * the default branch, which leaves link null, is reached only if a constant is added without a
	 * matching case.
	 */
	public static DbLink create(DbLinkEnum linkType, VertexFrame source, VertexFrame destination) {
		DbLink link = null;
		switch (linkType) {
			case COMPOSED_OF:
				link = ComposedOf.create(source, destination);
				break;
			case FEEDS:
				link = Feeds.create(source, destination);
				break;
			case MEMBER:
				link = Member.create(source, destination);
				break;
			case OWNS:
				link = Owns.create(source, destination);
				break;
			case REPLACES:
				link = Replaces.create(source, destination);
				break;
			case TAGGED_WITH:
				link = TaggedWith.create(source, destination);
				break;
			case USES:
				link = Uses.create(source, destination);
				break;
			case VARIANT:
				link = Variant.create(source, destination);
				break;
			default:
				logger_c.debug("No DbLinkEnum logic is defined for {}", linkType.getValue());
			break;
		}
	 return link;
	}

	/**
	 * Joins the endpoints' descriptor properties around the runtime subclass name, for example
	 * "Apple pie -- Variant -- Crumble pie". If either endpoint is null it returns the empty
	 * string and logs only when debug is enabled.
	 */
	String generateDescriptor(VertexFrame source, VertexFrame destination) {
		String descriptor = "";
		if (source != null && destination != null) {
			descriptor = source.getProperty("descriptor") + " -- " + this.getClass().getSimpleName() + " -- "
					+ destination.getProperty("descriptor");
		} else {
			if (logger_c.isDebugEnabled()) {
				logger_c.debug(
					MessageFormat.format(
						TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"),
							"source", Utility.out(source), "destination", Utility.out(destination)));
			}
		}
		return descriptor;
	}

	public Vertex getSource() {
		Vertex vertex = null;
		// For an edge, Direction.OUT yields its tail vertex, so this is the vertex the link starts
		// from, or null if the iterator is empty.
		Iterator<Vertex> it = this.getElement().vertices(Direction.OUT);
		if (it.hasNext()) {
			vertex = it.next();
		}
		return vertex;
	}

	/**
	 * Uses the same OUT traversal as getSource but collects every vertex in iteration order; an
	 * edge has one out vertex, so the set holds at most that one.
	 */
	public Set<Vertex> getSources() {
		Set<Vertex> vertices = new LinkedHashSet<>();
		Iterator<Vertex> it = this.getElement().vertices(Direction.OUT);
		while (it.hasNext()) {
			vertices.add(it.next());
		}
		return vertices;
	}

	public Vertex getTarget() {
		Vertex vertex = null;
		// Direction.IN yields the head vertex, the one the link points to.
		Iterator<Vertex> it = this.getElement().vertices(Direction.IN);
		if (it.hasNext()) {
			vertex = it.next();
		}
		return vertex;
	}

	public Set<Vertex> getTargets() {
		Set<Vertex> vertices = new LinkedHashSet<>();
		Iterator<Vertex> it = this.getElement().vertices(Direction.IN);
		while (it.hasNext()) {
			vertices.add(it.next());
		}
		return vertices;
	}

	/**
	 * Lookup by class and descriptor is delegated entirely to DbGraphIf.
	 */
	public static <L extends DbLink> L get(Class<L> lClass, String descriptor) {
		return DbGraphIf.getOneLink(lClass, descriptor);
	}
	
	static <L extends DbLink> List<? extends L> getAll(Class<L> lClass) {
		return DbGraphIf.getAllLinks(lClass);
	}

	/**
	 * Reloads both endpoints by id through the framed graph so they come back typed as DbVertex
	 * frames. The result is the source frame's simple class name, the raw edge label and the
	 * target frame's simple class name, separated by single spaces.
	 */
	public static String toLinkDescription(Edge e) {
		StringBuffer sb = new StringBuffer();
		FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
		DbVertex source = fg.traverse(g->g.V(e.outVertex().id())).next(DbVertex.class);
		DbVertex destination = fg.traverse(g->g.V(e.inVertex().id())).next(DbVertex.class);
		sb.append(source.getClass().getSimpleName());
		sb.append(" ");
		sb.append(e.label());
		sb.append(" ");
		sb.append(destination.getClass().getSimpleName());
		return sb.toString();
	}
}
