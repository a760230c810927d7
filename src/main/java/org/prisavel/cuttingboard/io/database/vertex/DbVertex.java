/*
 * Gives every vertex type in the graph a common base: a framed JanusGraph vertex read and written
 * through Ferma and TinkerPop traversals, plus in-memory edit tracking. Each vertex carries a
 * "descriptor" property that serves as display text, sort key and lookup key, and a "resident"
 * flag that create() clears and save() sets. Static helpers find, count, list and purge vertices
 * by their "ferma_type" class name. The instance methods that read and write links share one set
 * of private generic helpers, keyed by a link class and either the other vertex or its class. Thin
 * wrappers bind those helpers to the ComposedOf, Feeds, Member, Owns, Replaces, TaggedWith, Uses
 * and Variant link types. Indexed link types keep an "index" property on each edge, numbered
 * upward from 1, and the remove-by-index and swap helpers rely on those numbers having no gaps.
 */
package org.prisavel.cuttingboard.io.database.vertex;

import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.FramedGraph;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.logging.log4j.util.Strings;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.Scope;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.requests.MoData;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.DbMutableIf;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.link.DbIndexedLink;
import org.prisavel.cuttingboard.io.database.link.DbLink;
import org.prisavel.cuttingboard.io.database.link.Feeds;
import org.prisavel.cuttingboard.io.database.link.Member;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.link.Replaces;
import org.prisavel.cuttingboard.io.database.link.TaggedWith;
import org.prisavel.cuttingboard.io.database.link.Uses;
import org.prisavel.cuttingboard.io.database.link.Variant;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.ManagedObject;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.janusgraph.core.SchemaViolationException;
import org.janusgraph.core.attribute.Text;
import org.janusgraph.graphdb.vertices.CacheVertex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbVertex extends AbstractVertexFrame implements Comparable<DbVertex>, DbAbled, DbMutableIf, DbVertexIf {

    /**
     * lookupClass() yields the class that declares this line, so class_c is DbVertex itself even
     * when a subclass runs this code. As a result title_c and the logger are shared by every
     * subclass. The cast is needed because lookupClass() returns Class<?>.
     */
    private static final Class<DbVertex> class_c = (Class<DbVertex>) MethodHandles.lookup().lookupClass();
    /**
     * getTitle() returns this value, so every subclass that does not override getTitle() reports
     * the same simple name.
     */
    public static final String title_c = class_c.getSimpleName();
    static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * Returns null instead of throwing when Ferma raises IllegalStateException, for example when
     * the underlying element can no longer be read; the exception is only logged. Callers must
     * therefore treat null as "absent or unreadable". isResident() and discardAllWoProperty()
     * depend on this null.
     */
    @Override
    public <T> T getProperty(String name) {
        T value = null;
        try {
            value = super.getProperty(name);
        } catch (IllegalStateException e) {
            Utility.logException(e);
        }

        return value;
    }

    @Override
    public String toString() {
        return getDescriptor();
    }

    @Override
    public String getTitle() {
        return title_c;
    }

    @Override
    public String getDescriptor() {
        // Reads the descriptor through the overridden getProperty, so the result is null both when
        // the property was never set and when the read failed. isValid(), compareTo() and the
        // descriptor-based lookups all rely on this value.
        String descriptor = (String) this.getProperty("descriptor");
        return descriptor;
    }

    /**
     * Returns false when the graph schema rejects the write. In that case it puts back the
     * descriptor read before the attempt, so the vertex keeps its old value rather than losing it.
     * The previous value must be read before setProperty, because afterwards it can no longer be
     * recovered.
     */
    @Override
    public Boolean setDescriptor(final String descriptor) {

        Boolean success = true;
        String existingDescriptor = getDescriptor();
        try {
            this.setProperty("descriptor", descriptor);
        } catch (SchemaViolationException e) { //this is thrown when attempt is made to set same descriptor to a pre-existing node
            success = false;
            if (logger_c.isErrorEnabled())
                logger_c.error("Duplicate detected during setProperty for {}, {}, for vertex class {}. Stack trace: {}{}",
                               "descriptor", descriptor, this.getClass().getSimpleName(), Lit.eol_c, Utility.getStackTrace()
                              );
            // Writes back the value captured before the failed write, so the in-graph descriptor
            // matches what it was before the call.
            this.setProperty("descriptor", existingDescriptor);
        }

        return success;
    }

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    /**
     * Parses the descriptor and captures the runtime class before removal, because after
     * removeVertex the vertex's properties can no longer be read. The discard notice is posted
     * only when removal succeeded and isNotable() is true. It carries the class simple name and
     * the user tag from the parsed descriptor.
     */
    @Override
    public Boolean discard(Boolean notify) {

        DemarcatedDescriptor.ParsedDescriptor dDescriptor = DemarcatedDescriptor.extract(this.getDescriptor());
        Class<?> clazz = getClass();

        // The frame's hashCode() is passed as the vertex id here and in most traversals below, so
        // lookups by id throughout this class depend on that value.
        Boolean success = DbGraphIf.getInstance().removeVertex(this.hashCode());

        if (success && isNotable()) {
            ResourceManager.postDiscarded(clazz.getSimpleName(), dDescriptor.userTag());
        }

        return success;
    }

    /**
     * Holds the pending edit state for this frame object only. It is not a graph property, so it
     * does not survive a reload. setDataRequest, createDataRequest and the interface's
     * discardDataRequest replace it.
     */
    private DataRequestIf dataRequest = null;

    public String dump() {
        return getDescriptor();
    }

    /**
     * A vertex counts as saved when it has no data request or when its request reports no change.
     * getDataRequest() is read as MoData for the isChanged() check.
     */
    public Boolean isSaved() {
        MoData dr = getDataRequest();
        return dr == null || (dr != null && !dr.isChanged());
    }

    /**
     * Returns false both for a vertex that no longer exists and for one that has no "resident"
     * property, so only an explicit TRUE written by save() or setResident makes it resident.
     */
    public Boolean isResident() {
        Boolean resident = Boolean.FALSE;
        if (exists()) {
            Boolean isResident = getProperty("resident");
            if (isResident != null) {
                resident = isResident;
            }
        }

        return resident;
    }

    /**
     * create() writes false here and save() writes true; getAllResident() selects only vertices
     * whose value is Boolean.TRUE.
     */
    public void setResident(final Boolean value) {
        setProperty("resident", value);
    }

    @Override
    public <D extends DataRequestIf> D getDataRequest() {
        return (D) dataRequest;
    }

    /**
     * Keeps the back-reference between request and vertex in step. Clearing the field detaches the
     * old request by setting its managed object to null, and setting a new request points that
     * request at this vertex before the field is replaced.
     */
    @Override
    public <D extends DataRequestIf> void setDataRequest(final D request) {
        if (request == null) {
            if (dataRequest != null) {
                dataRequest.setManaged(null);
            }
        } else {
            request.setManaged(this);
        }

        dataRequest = request;
    }

    /**
     * Replaces the field with a fresh MoData. Unlike setDataRequest, this path does not call
     * setManaged on the new request.
     */
    @Override
    public <D extends DataRequestIf> D createDataRequest() {
        dataRequest = new MoData();
        return (D) dataRequest;
    }

    /**
     * Strings.isNotBlank treats null, empty and whitespace-only descriptors alike. For example, a
     * descriptor of "  " makes the vertex invalid.
     */
    public Boolean isValid() {
        Boolean valid = false;

        if (Strings.isNotBlank(getDescriptor())) {
            valid = true;
        }

        return valid;
    }

    /**
     * Marks the vertex resident before committing, so the flag is written in the same commit. It
     * then drops the pending data request, since the edits are now persisted. The earlier
     * residency is captured so it can be put back when the save does not succeed.
     */
    public Boolean save() {

        Boolean success = true;
        Boolean isResident = isResident();
        setResident(true);

        discardDataRequest();

        commit();


        if (!success) {
            setResident(isResident);
        }

        return success;
    }

    /**
     * Collects neighbours of every vertex whose ferma_type and descriptor match this one, rather
     * than starting from this vertex's id. If several vertices share this class and descriptor,
     * all of their neighbours are gathered. Incoming neighbours are added first, then outgoing
     * ones, and each entry records the direction, the link name and the re-framed neighbour.
     */
    public List<ManagedObject.Adjacent> getAdjacent() {

        List<ManagedObject.Adjacent> adjacentNodes = new LinkedList<>();

        final GraphTraversalSource traversalSource = DbGraphIf.getInstance().getTraversalSource();

        // path() holds three elements here: the start vertex, the edge and the neighbour. The by()
        // modulators apply in turn, giving the descriptor, the edge's ferma_type and the raw
        // neighbour vertex. That is why get(1) is read as a String and get(2) as a Vertex whose id
        // is re-framed as a DbVertex.
        traversalSource.V()
                .has("ferma_type", this.getClass().getName())
                .has("descriptor", this.getDescriptor())
                .inE()
                .outV()
                .path()
                .by("descriptor").by("ferma_type").by()
                .toStream()
                .forEach( p1 -> adjacentNodes.add(new ManagedObject.Adjacent(DbLink.DirectionEnum.IN, Utility.getLastDotted((String)p1.get(1)), traverse(g -> g.V(((Vertex)p1.get(2)).id())).next(DbVertex.class)))
                        );

        // Uses the same path layout as the incoming pass, but walks outE().inV(), so these entries
        // are tagged DirectionEnum.OUT.
        traversalSource.V()
                       .has("ferma_type", this.getClass().getName())
                       .has("descriptor", this.getDescriptor())
                       .outE()
                       .inV()
                       .path()
                       .by("descriptor").by("ferma_type").by()
                       .toStream()
                       .forEach(p2 -> adjacentNodes.add(new ManagedObject.Adjacent(DbLink.DirectionEnum.OUT, Utility.getLastDotted((String)p2.get(1)),
                                                                     traverse(g -> g.V(((Vertex)p2.get(2)).id())).next(DbVertex.class)))
                               );

        // The debug line uses the i18n "stub method call" message together with this vertex's
        // class and descriptor.
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("{} <{}, descriptor = {}>", TextI18n.getString("System.STUB_METHOD_CALL"), this.getClass(), getDescriptor());
        }

        return adjacentNodes;
    }

    /**
     * Runs the interface's default rollback first, then drops the in-memory request so isSaved()
     * reports true afterwards. The method always returns true.
     */
    @Override
    public Boolean rollback() {
        DbAbled.super.rollback();

        discardDataRequest();

        return true;
    }

    /**
     * The base implementation writes nothing to the graph; calling it on a class that does not
     * override it only produces an error log entry.
     */
    public void processCommitPreparation() {

        logger_c.error("Derived class must implement this method");
    }

    /**
     * Existence is checked by the id taken from hashCode(). isResident() consults this first, so a
     * discarded vertex reads as non-resident.
     */
    public Boolean exists() {
        return DbGraphIf.exists(this.hashCode());
    }

    /**
     * Counts vertices of this object's runtime class, so a subclass instance counts its own type
     * rather than DbVertex.
     */
    public Long getDbCount() {
        return DbGraphIf.getCount(getClass());
    }

    public static <V extends DbVertex> Long getDbCount(Class<V> clazz) {
        return DbGraphIf.getCount(clazz);
    }

    /**
     * Creates the vertex through DbGraphIf and immediately marks it non-resident. Until save()
     * runs it is therefore left out of getAllResident() but still returned by getAll().
     */
    public static <V extends DbVertex> V create(ClassInitializer<V> initializer) {
        V v = DbGraphIf.getInstance().createVertex(initializer);
        v.setResident(false);

        return v;
    }

    /**
     * This method and the static lookups that follow only forward their arguments to DbGraphIf;
     * matching rules such as exact, either-property, prefix, fuzzy or case-insensitive are decided
     * there.
     */
    public static <V extends DbVertex> V get(Class<V> nClass, String descriptor) {
        return DbGraphIf.get(nClass, descriptor);
    }

    public static <V extends DbVertex> V get(Class<V> nClass, String propertyName, Integer value) {
        return DbGraphIf.get(nClass, propertyName, value);
    }

    public static <V extends DbVertex> V get(Class<V> nClass, String propertyName, String descriptor) {
        return DbGraphIf.get(nClass, propertyName, descriptor);
    }

    public static <V extends DbVertex> V get(Class<V> nClass, String propertyNameA, String descriptorA, String propertyNameB,
                                             String descriptorB) {
        return DbGraphIf.get(nClass, propertyNameA, descriptorA, propertyNameB, descriptorB);
    }

    public static <V extends DbVertex> V getEither(Class<V> nClass, String propertyNameA, String descriptorA, String propertyNameB,
                                                   String descriptorB) {
        return DbGraphIf.getEither(nClass, propertyNameA, descriptorA, propertyNameB, descriptorB);
    }

    public static <V extends DbVertex> V getEitherStartsWith(Class<V> nClass, String propertyNameA, String descriptorA,
                                                             String propertyNameB, String descriptorB) {
        return DbGraphIf.getEitherStartsWith(nClass, propertyNameA, descriptorA, propertyNameB, descriptorB);
    }

    public static <V extends DbVertex> V getEitherFuzzy(Class<V> nClass, String propertyNameA, String descriptorA,
                                                        String propertyNameB, String descriptorB) {
        return DbGraphIf.getEitherFuzzy(nClass, propertyNameA, descriptorA, propertyNameB, descriptorB);
    }

    public static <V extends DbVertex> V getCaseInsensitive(Class<V> nClass, String descriptor, Boolean partial) {
        return DbGraphIf.getCaseInsensitive(nClass, descriptor, partial);
    }

    /**
     * Scans every vertex in the graph and drops each one whose named property reads as null, which
     * includes values that getProperty could not read. A null or blank property name only logs an
     * error and drops nothing. The list is built before any drop, so removals during the loop do
     * not disturb the iteration.
     */
    public static void discardAllWoProperty(final String propertyName) {

        if (Strings.isNotBlank(propertyName)) {
            Boolean isDescriptor = "descriptor".equals(propertyName);
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
            List<? extends DbVertex> nodes = fg.traverse(g -> g.V()).toList(DbVertex.class);
            for (DbVertex v : nodes) {
                if (v.getProperty(propertyName) == null) {

                    // When the missing property is "descriptor" the log cannot show a descriptor,
                    // so it shows the id in hex instead. For any other property name it shows the
                    // vertex's descriptor.
                    final int hash = v.hashCode();
                    logger_c.warn("Database discard for {} missing property, {}: {} ", v.getClass().getSimpleName(), propertyName,
                                  isDescriptor ? Integer.toHexString(hash) : (String) v.getProperty("descriptor"));
                    fg.traverse(g -> g.V(hash).drop().iterate());
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "propertyName",
                                                    Utility.out(propertyName)));
        }
    }

    /**
     * Selects vertices whose ferma_type equals nodeClass's name exactly, so subclasses of
     * nodeClass are not scanned. It drops those that have no incoming edge with the label
     * DbLinkEnum gives for linkClass. Dropping a vertex also removes its edges under TinkerPop
     * drop semantics.
     */
    public static void discardAllWoSource(final Class<? extends DbVertex> nodeClass, final Class<? extends DbLink> linkClass) {

        if (nodeClass != null && linkClass != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
            List<? extends DbVertex> nodes = fg.traverse(g -> g.V().has("ferma_type", nodeClass.getName())).toList(DbVertex.class);

            for (DbVertex v : nodes) {
                if (v.getSource(linkClass) == null) {
                    if (logger_c.isWarnEnabled())
                        logger_c.warn("Database discard for target, {}, with link, {}, without any source: {}",
                                      nodeClass.getSimpleName(), linkClass.getSimpleName(), (String) v.getProperty("descriptor"));
                    fg.traverse(g -> g.V(v.hashCode()).drop().iterate());
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "nodeClass", Utility.out(nodeClass),
                                               "linkClass", Utility.out(linkClass)));
        }
    }

    /**
     * Here the check is the class-based getSource overload. It looks only at the first incoming
     * edge labelled with linkClass's simple name and keeps the vertex when that edge's tail is
     * assignable to srcNodeClass. A vertex whose first such edge comes from another class is
     * dropped even if a later edge comes from srcNodeClass.
     */
    public static void discardAllWoSource(final Class<? extends DbVertex> nodeClass, final Class<? extends DbLink> linkClass,
                                          final Class<? extends DbVertex> srcNodeClass) {

        if (nodeClass != null && linkClass != null && srcNodeClass != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
            List<? extends DbVertex> nodes = fg.traverse(g -> g.V().has("ferma_type", nodeClass.getName())).toList(DbVertex.class);

            for (DbVertex v : nodes) {
                if (v.getSource(linkClass, srcNodeClass) == null) {
                    if (logger_c.isWarnEnabled())
                        logger_c.warn("Database discard for target, {}, with link, {}, without a source, {}: {}", nodeClass.getSimpleName(),
                                      linkClass.getSimpleName(), srcNodeClass.getSimpleName(), (String) v.getProperty("descriptor"));
                    fg.traverse(g -> g.V(v.hashCode()).drop().iterate());
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "nodeClass", Utility.out(nodeClass),
                                               "linkClass", Utility.out(linkClass), "srcNodeClass", Utility.out(srcNodeClass)));
        }
    }

    /**
     * Keeps a vertex only if it has an outgoing edge whose ferma_type is exactly linkClass's name
     * and which leads to a vertex whose ferma_type is exactly tgtNodeClass's name; every other
     * vertex of nodeClass is dropped.
     */
    public static void discardAllWoTarget(final Class<? extends DbVertex> nodeClass, final Class<? extends DbLink> linkClass,
                                          final Class<? extends DbVertex> tgtNodeClass) {

        if (nodeClass != null && linkClass != null && tgtNodeClass != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
            List<? extends DbVertex> nodes = fg.traverse(g -> g.V().has("ferma_type", nodeClass.getName())).toList(DbVertex.class);

            for (DbVertex v : nodes) {
                if (v.getTarget(linkClass, tgtNodeClass) == null) {
                    if (logger_c.isWarnEnabled())
                        logger_c.warn("Database discard for source, {}, with link, {}, without a target, {}: {}", nodeClass.getSimpleName(),
                                      linkClass.getSimpleName(), tgtNodeClass.getSimpleName(), (String) v.getProperty("descriptor"));
                    fg.traverse(g -> g.V(v.hashCode()).drop().iterate());
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "nodeClass", Utility.out(nodeClass),
                                               "linkClass", Utility.out(linkClass), "tgtNodeClass", Utility.out(tgtNodeClass)));
        }
    }

    /**
     * fold() gathers every match into one list and order(Scope.local) sorts that list by
     * descriptor, ignoring case; unfold() then streams them back out. The result is a single
     * sorted list, not per-traverser ordering. A null class logs an error and returns null, not an
     * empty list.
     */
    public static <V>List<V> getAll(final Class<V> nClass) {

        List<? extends V> nodes = null;

        if (nClass != null) {

            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            nodes = fg.traverse(g -> g.V().has("ferma_type", nClass.getName()).fold().order(Scope.local)
                                      .by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()).toList(nClass);
        } else {

            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "nClass", Utility.out(nClass)));
        }

        return (List<V>) nodes;
    }

    public static <V>List<V> getAll(final Class<V> nClass, LocalDate startDate, LocalDate endDate) {

        List<? extends V> nodes = null;

        if (nClass != null) {

            // Day bounds are taken in the host's default zone, so the same dates can select
            // different vertices on machines set to different zones.
            final ZoneId zoneId = ZoneId.systemDefault();

            // A null startDate or endDate leaves that side open by using Instant.MIN or
            // Instant.MAX. With endDate D, endInstant is the start of D+1, so a startTime of 23:30
            // on D passes P.lt while midnight of D+1 does not.
            final Instant startInstant = (startDate == null) ? Instant.MIN : startDate.atStartOfDay(zoneId).toInstant();
            // the end date is included: meals before the start of the next day
            final Instant endInstant = (endDate == null) ? Instant.MAX : endDate.plusDays(1).atStartOfDay(zoneId).toInstant();

            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            // Both predicates apply to the same "startTime" property, giving a half-open range of
            // start inclusive and end exclusive. Vertices without startTime cannot match either
            // predicate and are left out.
            nodes = fg.traverse(g -> g.V()
                                      .has("ferma_type", nClass.getName())
                                      .has("startTime", P.gte(startInstant))
                                      .has("startTime", P.lt(endInstant))
                                      .fold().order(Scope.local)
                                      .by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()).toList(nClass);
        } else {

            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "nClass", Utility.out(nClass)));
        }

        return (List<V>) nodes;
    }

    /**
     * Filters on resident == Boolean.TRUE, so vertices created by create() and never saved are
     * excluded. It sorts by descriptor the same way as getAll and returns null for a null class.
     */
    public static <V>List<V> getAllResident(final Class<V> nClass) {

        List<? extends V> nodes = null;

        if (nClass != null) {

            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            nodes = fg.traverse(g -> g.V().has("ferma_type", nClass.getName()).has("resident", Boolean.TRUE).fold().order(Scope.local)
                                      .by("descriptor", String.CASE_INSENSITIVE_ORDER).unfold()).toList(nClass);
        } else {

            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "nClass", Utility.out(nClass)));
        }

        return (List<V>) nodes;
    }

    /**
     * Sorts by the named property in its natural order, so string values compare case-sensitively
     * here, unlike the descriptor sort in getAll. Either argument being null logs an error and
     * returns null.
     */
    public static <V>List<? extends V> getAll(final Class<V> nClass, final String orderByPropertyName) {

        List<? extends V> nodes = null;

        if (nClass != null && orderByPropertyName != null) {

            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            nodes = fg.traverse(g -> g.V().has("ferma_type", nClass.getName()).fold().order(Scope.local).by(orderByPropertyName).unfold())
                      .toList(nClass);
        } else {

            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "nClass", Utility.out(nClass),
                                               "orderByPropertyName", Utility.out(orderByPropertyName)));
        }

        return nodes;
    }

    public static <V>List<? extends V> getAll(final Class<V> nClass, final String propertyName, final String descriptor) {
        return DbGraphIf.getAll(nClass, propertyName, descriptor);
    }

    /**
     * Lists vertices of this object's runtime class that are linked by linkClass to a tagClass
     * vertex with tagValue. Matching and sorting are done by DbGraphIf.
     */
    public List<? extends DbVertex> getAll(Class<? extends DbLink> linkClass, Class<? extends DbVertex> tagClass, final String tagValue) {
        return DbGraphIf.getAllSortedBy(getClass(), linkClass, tagClass, tagValue);
    }

    /**
     * Uses the fixed pair of Tag vertices and TaggedWith links, with the descriptor as the tag
     * value.
     */
    public List<? extends DbVertex> getAllTagged(final String descriptor) {
        return DbGraphIf.getAllSortedBy(descriptor, getClass(), Tag.class, TaggedWith.class);
    }

    public List<? extends DbVertex> getAllTagged(final Class<? extends DbVertex> tagClass) {
        return DbGraphIf.getAllSortedBy(getClass(), TaggedWith.class, tagClass);
    }

    public List<? extends DbVertex> getAllTagged(final Class<? extends DbVertex> tagClass, final String tagValue) {
        return DbGraphIf.getAllSortedBy(getClass(), TaggedWith.class, tagClass, tagValue);
    }

    /**
     * Static form that is not limited to one vertex class: it returns whatever DbGraphIf finds
     * tagged with that tag class and value.
     */
    public static List<? extends DbVertex> getTaggedVertices(final Class<? extends DbVertex> tagClass, final String tagValue) {
        return DbGraphIf.getAllSortedBy(TaggedWith.class, tagClass, tagValue);
    }

    /**
     * Returns the tail of the first incoming edge of this vertex whose label comes from DbLinkEnum
     * for lClass. When no such edge exists, next() throws NoSuchElementException, which is
     * swallowed so the result is null.
     */
    private <L extends DbLink, V extends DbVertex>DbVertex getSource(final Class<L> lClass) {

        DbVertex source = null;

        if (lClass != null) {
            try {
                source = traverse(g -> g.V(this.hashCode()).in(DbLink.DbLinkEnum.get(lClass).getValue())).next(DbVertex.class);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "lClass"));
        }

        return source;
    }

    /**
     * Same lookup as the single-argument form, but it starts at the given target rather than at
     * this vertex. Wrappers such as getOwner(), getUser(artifact) and getConglomerate(target) use
     * it to find who points at a vertex.
     */
    private <L extends DbLink, V extends DbVertex>DbVertex getSource(final Class<L> lClass, final V target) {

        DbVertex source = null;

        if (lClass != null && target != null) {
            try {
                source = traverse(g -> g.V(target.hashCode()).in(DbLink.DbLinkEnum.get(lClass).getValue())).next(DbVertex.class);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "target", Utility.out(target)));
        }

        return source;
    }

    /**
     * Takes only the first incoming edge labelled with lClass's simple name and re-frames its
     * tail, so the result has the tail's framed class. That frame is returned only when it is
     * assignable to sourceClass, which admits subclasses. If the first edge's tail is of another
     * class the result is null, even when a later edge would match.
     */
    private <L extends DbLink, V extends DbVertex> V getSource(final Class<L> lClass, Class<V> sourceClass) {

        V node = null;

        if (lClass != null && sourceClass != null) {

            Vertex v = null;

            Edge e = getIncomingEdge(lClass);

            if (e != null) {
                v = e.outVertex();

                if (v != null) {
                    Integer vId = v.hashCode();

                    FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
                    // Re-reads the tail vertex through the framed graph so its frame type comes
                    // from its stored ferma_type; the assignability test below depends on that
                    // runtime class.
                    DbVertex user = fg.traverse(g -> g.V(vId)).next(DbVertex.class);
                    if (sourceClass.isAssignableFrom(user.getClass())) {
                        node = (V) user;
                    }
                    if (node == null) {
                        if (logger_c.isDebugEnabled())
                            logger_c.debug("Null source node for lClass = {}, sourceClass = {}", lClass, sourceClass);
                    }
                } else {
                    if (logger_c.isDebugEnabled()) {
                        logger_c.debug("{}, {}, has no outgoing/tail vertex for lClass = {}", this.getClass().getSimpleName(), getDescriptor(),
                                       lClass.getSimpleName());
                    }

                }
            } else {
                if (logger_c.isDebugEnabled()) {
                    logger_c.debug("{}, {}, has no incoming {} link", this.getClass().getSimpleName(), getDescriptor(), lClass.getSimpleName());
                }
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "sourceClass", Utility.out(sourceClass)));
        }

        return node;
    }

    /**
     * Lists the tail of every incoming edge, any label, so a vertex linked in twice appears twice.
     * It never returns null, because a NoSuchElementException is turned into an empty list.
     */
    public List<? extends DbVertex> getSources() {

        List<? extends DbVertex> sources = null;

        try {
            sources = traverse(g -> g.V(this.hashCode()).inE().outV()).toList(DbVertex.class);
        } catch (NoSuchElementException x) {
            //suppress
            sources = new LinkedList<>();
        }

        return sources;
    }

    /**
     * Matches incoming edges at target whose ferma_type equals lClass's name exactly, so edges
     * framed as a subclass of lClass are not included. It always returns a list: null is replaced
     * by an empty LinkedList.
     */
    private <L extends DbLink, V extends DbVertex>List<? extends DbVertex> getSources(final Class<L> lClass, final V target) {

        List<? extends DbVertex> sources = null;

        if (lClass != null && target != null) {
            try {
                sources = traverse(g -> g.V(target.hashCode()).inE().has("ferma_type", lClass.getName()).outV()).toList(DbVertex.class);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.debug(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "target", Utility.out(target)));
        }

        return (sources == null) ? new LinkedList<>() : sources;
    }

    /**
     * Unlike the first-edge overload, this walks every incoming neighbour through edges labelled
     * with lClass's simple name. It re-frames each one and keeps those assignable to sourceClass.
     * Invalid arguments yield an empty list, never null.
     */
    private <L extends DbLink, V extends DbVertex> List<V> getSources(Class<L> lClass, Class<V> sourceClass) {

        List<V> sources = new LinkedList<>();

        if (lClass != null && sourceClass != null) {

            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            Iterator<Vertex> it = getElement().vertices(Direction.IN, lClass.getSimpleName());
            while (it.hasNext()) {
                Vertex v = it.next();

                if (v != null) {
                    Integer vId = v.hashCode();

                    //keep in mind that ferma class is not necessarily == runtime class

                    DbVertex user = fg.traverse(g -> g.V(vId)).next(DbVertex.class);

                    if (sourceClass.isAssignableFrom(user.getClass())) {
                        sources.add((V) user);
                    }
                }
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.debug(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "sourceClass", Utility.out(sourceClass)));
        }

        return sources;
    }

    /**
     * Returns the head of the first outgoing edge whose label comes from DbLinkEnum, or null when
     * there is none.
     */
    private <L extends DbLink, V extends DbVertex>DbVertex getTarget(final Class<L> lClass) {

        DbVertex target = null;

        if (lClass != null) {
            try {
                target = traverse(g -> g.V(this.hashCode()).out(DbLink.DbLinkEnum.get(lClass).getValue())).next(DbVertex.class);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "lClass"));
        }

        return target;
    }

    /**
     * Requires exact ferma_type matches on both the edge and the target, and returns only the
     * first match. addLink and addLinks use it as their "already has a target of this class"
     * check, so a target of a subclass type is not seen as existing.
     */
    private <L, N> N getTarget(final Class<L> lClass, final Class<N> nClass) {

        N node = null;

        if (lClass != null && nClass != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            try {
                node = fg.traverse(g -> g.V(this.hashCode())
                                         .outE().has("ferma_type", lClass.getName())
                                         .inV().has("ferma_type", nClass.getName()))
                         .next(nClass);
            } catch (NoSuchElementException e) {
                //suppress: singular or no target
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.debug(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "nClass", Utility.out(nClass)));
        }

        return node;
    }

    /**
     * Narrows the exact-class outgoing target further by matching its descriptor against the
     * regular expression RegExp builds from the given text. The test uses JanusGraph's textRegex
     * predicate, and the first match is returned.
     */
    private <L, N> N getTarget(final Class<L> lClass, final Class<N> nClass, final String descriptor) {

        N node = null;

        if (lClass != null && nClass != null && descriptor != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            try {

                String reqExp = RegExp.getMatchingReqExp(descriptor, false);
                node = fg.traverse(g -> g.V(this.hashCode())
                                         .outE().has("ferma_type", lClass.getName())
                                         .inV().has("ferma_type", nClass.getName())
                                         .has("descriptor", Text.textRegex(reqExp)))
                         .next(nClass);
            } catch (NoSuchElementException e) {
                //suppress: singular or no target
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "nClass", Utility.out(nClass), "descriptor", Utility.out(descriptor)));
        }

        return node;
    }

    /**
     * Applies only to indexed link types. It takes edges of the label in either direction whose
     * "destinationClass" property names vClass and whose "index" equals the given value, then
     * returns each edge's head vertex. A non-indexed link class logs an error and returns null.
     */
    private <L extends DbLink, V extends DbVertex>V getTarget(final Class<L> lClass, final Class<V> vClass, final Integer index) {

        V node = null;

        if (lClass != null && vClass != null && index != null) {
            if (DbIndexedLink.class.isAssignableFrom(lClass)) {
                FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

                try {
                    node = fg.traverse(g -> g.V(this.hashCode())
                                                 .bothE(DbLink.DbLinkEnum.get(lClass).getValue())
                                                 .has("destinationClass", vClass.getName())
                                                 .has("index", P.eq(index))
                                                 .inV())
                                 .next(vClass);
                } catch (NoSuchElementException e) {
                    //suppress: singular or no target
                }
            } else {
                if (logger_c.isErrorEnabled())
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "lClass", Utility.out(lClass)));
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "vClass", Utility.out(vClass), "index", Utility.out(index)));
        }
        return node;
    }

    /**
     * Returns the head of every outgoing edge, any label, with duplicates kept. An empty list is
     * returned in place of a NoSuchElementException.
     */
    public List<? extends DbVertex> getTargets() {

        List<? extends DbVertex> targets = null;

        FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

        try {
            targets = fg.traverse(g -> g.V(this.hashCode()).outE().inV()).toList(DbVertex.class);
        } catch (NoSuchElementException x) {
            //suppress
            targets = new LinkedList<>();
        }

        return targets;
    }

    /**
     * toSet() collapses targets reached through more than one edge, according to frame equality.
     * The set starts empty, so a null lClass or no matches gives an empty set.
     */
    private <L extends DbLink> Set<? extends DbVertex> getTargets(Class<L> lClass) {

        Set<? extends DbVertex> nodes = new LinkedHashSet<>();

        if (lClass != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            try {
                nodes = fg.traverse(g -> g.V(this.hashCode()).out(DbLink.DbLinkEnum.get(lClass).getValue())).toSet(DbVertex.class);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "lClass"));
        }

        return nodes;
    }

    /**
     * Member links are read only as outgoing edges of this vertex, and only when the frame has an
     * element. The other link types take edges in either direction before moving to their head
     * vertex. Both branches filter on the edge's "destinationClass" property rather than on the
     * head's ferma_type.
     */
    private <L extends DbLink, V extends DbVertex> Set<? extends V> getTargets(Class<L> lClass, Class<V> vClass) {

        Set<? extends V> nodes = new LinkedHashSet<>();

        if (lClass != null && vClass != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

            try {
                if (lClass == Member.class) {
                    if (this.getElement() != null)
                        nodes = fg.traverse(g -> g.V(this.hashCode())
                                                  .outE(DbLink.DbLinkEnum.get(lClass).getValue())
                                                  .has("destinationClass", vClass.getName())
                                                  .inV())
                                  .toSet(vClass);
                } else {
                    nodes = fg.traverse(g -> g.V(this.hashCode())
                                              .bothE(DbLink.DbLinkEnum.get(lClass).getValue())
                                              .has("destinationClass", vClass.getName())
                                              .inV())
                              .toSet(vClass);
                }
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isDebugEnabled())
                logger_c.debug(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "vClass", Utility.out(vClass)));
        }

        return nodes;
    }

    /**
     * bothE().bothV() yields both ends of every edge, so this vertex itself is included once per
     * edge. For example, a vertex with two edges yields four entries, two of which are itself.
     */
    public List<? extends DbVertex> getAdjacentNodes() {

        List<? extends DbVertex> adjNodes = null;

        try {
            adjNodes = traverse(g -> g.V(this.hashCode()).bothE().bothV()).toList(DbVertex.class);
        } catch (NoSuchElementException x) {
            //suppress
            adjNodes = new LinkedList<>();
        }

        return adjNodes;
    }

    /**
     * Labels here are the link class's simple name; a null lClass is not guarded.
     */
    public <L>boolean hasIncomingEdge(Class<L> lClass) {
        Iterator<Edge> it = getElement().edges(Direction.IN, lClass.getSimpleName());
        return it.hasNext();
    }

    /**
     * Returns only the first incoming edge with that label, as an unchecked cast to E;
     * getSource(lClass, sourceClass) builds on it.
     */
    private <E, L>E getIncomingEdge(Class<L> lClass) {
        Iterator<Edge> it = getElement().edges(Direction.IN, lClass.getSimpleName());
        return it.hasNext() ? (E) it.next() : null;
    }

    /**
     * The LinkedHashSet keeps the order in which the edges are returned and holds each edge once.
     */
    public <E, L>Set<E> getIncomingEdges(Class<L> lClass) {
        Set<E> edges = new LinkedHashSet<>();

        Iterator<Edge> it = getElement().edges(Direction.IN, lClass.getSimpleName());
        while (it.hasNext()) {
            edges.add((E) it.next());
        }

        return edges;
    }

    /**
     * Returns only the first outgoing edge with the simple-name label, or null when there is none.
     */
    public <E, L>E getOutgoingEdge(Class<L> lClass) {
        Iterator<Edge> it = getElement().edges(Direction.OUT, lClass.getSimpleName());
        return it.hasNext() ? (E) it.next() : null;
    }

    public <E, L>Set<E> getOutgoingEdges(Class<L> lClass) {
        Set<E> edges = new LinkedHashSet<>();

        Iterator<Edge> it = getElement().edges(Direction.OUT, lClass.getSimpleName());
        while (it.hasNext()) {
            edges.add((E) it.next());
        }

        return edges;
    }

    /**
     * Direction.BOTH gathers edges with the label whichever end this vertex is on.
     */
    public <E, L>Set<E> getEdges(Class<L> lClass) {
        Set<E> edges = new LinkedHashSet<>();

        Iterator<Edge> it = getElement().edges(Direction.BOTH, lClass.getSimpleName());
        while (it.hasNext()) {
            edges.add((E) it.next());
        }

        return edges;
    }

    /**
     * The label is passed through unchanged, and only the first matching edge is read. Edge.value
     * throws when that edge lacks the property, so null is returned only when there is no such
     * edge at all.
     */
    public <O>O getOutgoingEdgeProperty(String label, String propertyName) {
        Iterator<Edge> it = getElement().edges(Direction.OUT, label);
        return it.hasNext() ? (O) it.next().value(propertyName) : null;
    }

    public <O>O getIncomingEdgeProperty(String label, String propertyName) {
        Iterator<Edge> it = getElement().edges(Direction.IN, label);
        return it.hasNext() ? (O) it.next().value(propertyName) : null;
    }

    /**
     * Selects edges of the label in either direction whose far end is anotherNode's element. It
     * remembers each edge as "l" and returns the edges, not the vertices. Invalid arguments give
     * an empty list.
     */
    protected <L extends DbLink, V extends DbVertex> List<? extends L> getConnectingLinks(Class<L> lClass, V anotherNode) {

        List<? extends L> links = null;

        if (lClass != null && anotherNode != null) {
            FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
            try {
                links = fg.traverse(g -> g.V(this)
                                          .bothE(lClass.getSimpleName())
                                          .as("l")
                                          .otherV().is(anotherNode.getElement())
                                          .select("l"))
                          .toList(lClass);

            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            links = new LinkedList<>();
            if (logger_c.isDebugEnabled())
                logger_c.debug(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "anotherNode", Utility.out(anotherNode)));
        }
        return links;
    }

    /**
     * Inside a frame's traverse the traversal is rooted at this vertex, so inE here reads this
     * vertex's incoming edges of the simple-name label.
     */
    protected List<? extends DbLink> getIncomingLinks(Class<? extends DbLink> lClass) {
        return traverse(g -> g.inE(lClass.getSimpleName())).toList(lClass);
    }

    /**
     * g.V(anotherNode) moves the traversal to anotherNode, so this lists anotherNode's incoming
     * edges rather than this vertex's.
     */
    protected <V extends DbVertex> List<? extends DbLink> getIncomingLinks(Class<DbLink> lClass, V anotherNode) {
        return traverse(g -> g.V(anotherNode).inE(lClass.getSimpleName())).toList(lClass);
    }

    /**
     * Collects every incoming edge, any label, as raw TinkerPop edges rather than framed links.
     */
    public Set<Edge> getIncomingLinks() {
        Set<Edge> edges = new LinkedHashSet<>();

        final Iterator<Edge> edgeIterator = this.getElement().edges(Direction.IN);
        while (edgeIterator.hasNext()) {
            edges.add(edgeIterator.next());
        }

        return edges;
    }

    /**
     * Leaves out incoming edges whose label equals Replaces.managedObject_c, so those links are
     * not counted as unbreakable; every other incoming label is kept.
     */
    public Set<Edge> getIncomingUnbreakableLinks() {
        Set<Edge> edges = new LinkedHashSet<>();

        final Iterator<Edge> edgeIterator = this.getElement().edges(Direction.IN);
        while (edgeIterator.hasNext()) {
            Edge edge = edgeIterator.next();
            if (!edge.label().equals(Replaces.managedObject_c))
                edges.add(edge);
        }

        return edges;
    }

    /**
     * The descriptions go into a Set, so two edges with identical descriptions appear once here,
     * while getIncomingUnbreakableLinkCount() counts both.
     */
    public Set<String> getIncomingUnbreakableLinkDescriptions() {

        Set<String> linkNames = new LinkedHashSet<>();
        Set<Edge> edges = getIncomingUnbreakableLinks();
        edges.stream().forEach(e -> linkNames.add(DbLink.toLinkDescription(e)));
        return linkNames;
    }

    public Integer getIncomingLinkCount() {
        return getIncomingLinks().size();
    }

    public Integer getIncomingUnbreakableLinkCount() {
        return getIncomingUnbreakableLinks().size();
    }

    protected List<? extends DbLink> getOutgoingLinks(Class<? extends DbLink> lClass) {
        return traverse(g -> g.outE(lClass.getSimpleName())).toList(lClass);
    }

    protected <V extends DbVertex> List<? extends DbLink> getOutgoingLinks(Class<DbLink> lClass, V anotherNode) {
        return traverse(g -> g.V(anotherNode).outE(lClass.getSimpleName())).toList(lClass);
    }

    public Set<Edge> getOutgoingLinks() {
        Set<Edge> edges = new LinkedHashSet<>();

        final Iterator<Edge> edgeIterator = this.getElement().edges(Direction.OUT);
        while (edgeIterator.hasNext()) {
            edges.add(edgeIterator.next());
        }

        return edges;
    }

    public Integer getOutgoingLinkCount() {
        return getOutgoingLinks().size();
    }

    public Set<Edge> getLinks() {
        Set<Edge> edges = new LinkedHashSet<>();

        final Iterator<Edge> edgeIterator = getElement().edges(Direction.BOTH);
        while (edgeIterator.hasNext()) {
            edges.add(edgeIterator.next());
        }

        return edges;
    }

    public Integer getLinkCount() {
        return getLinks().size();
    }

    /**
     * Counts edges in both directions, because linkCount goes through getLinks(lClass), which uses
     * bothE.
     */
    private Boolean hasLink(final Class<? extends DbLink> lClass) {
        return linkCount(lClass) != 0;
    }

    private Integer linkCount(final Class<? extends DbLink> lClass) {
        return getLinks(lClass).size();
    }

    /**
     * Counts edges of the link label whose "destinationClass" property names artifactClass, in
     * either direction.
     */
    private <V extends DbVertex>Integer linkCount(final Class<? extends DbLink> lClass, final Class<V> artifactClass) {
        return getLinks(lClass, artifactClass).size();
    }

    /**
     * Returns the first edge of the label whose head is otherNode, or null when there is none.
     */
    private DbLink getLink(final Class<? extends DbLink> lClass, final DbVertex otherNode) {
        List<? extends DbLink> links = getLinks(lClass, otherNode);
        return links.isEmpty() ? null : links.get(0);
    }

    /**
     * Starts at target and returns the first edge of the label in either direction. The edge is
     * not required to reach this vertex.
     */
    protected <L extends DbLink, V extends DbVertex>L getLinkFromTarget(final Class<L> lClass, final V target) {

        L link = null;

        if (lClass != null && target != null) {
            try {
                link = traverse(g -> g.V(target.hashCode()).bothE(DbLink.DbLinkEnum.get(lClass).getValue())).next(lClass);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "target", Utility.out(target)));
        }

        return link;
    }

    /**
     * Reads the "index" of the first incoming edge of the label at this vertex. The query does not
     * filter by sourceClass; that argument is only checked for null. With no such edge the result
     * is null.
     */
    private <L extends DbIndexedLink, V extends DbVertex>Integer getLinkIndex(final Class<L> lClass, final Class<V> sourceClass) {

        Integer index = null;

        if (lClass != null && sourceClass != null) {
            if (DbIndexedLink.class.isAssignableFrom(lClass)) {
                try {
                    DbLink link = traverse(g -> g.V(this.hashCode()).inE(DbLink.DbLinkEnum.get(lClass).getValue())).next(lClass);
                    index = ((DbIndexedLink)link).getIndex();
                } catch (NoSuchElementException e) {
                    //suppress
                }
            } else {
                if (logger_c.isErrorEnabled())
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "lClass", Utility.out(lClass)));
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(sourceClass)));
        }

        return index;
    }

    /**
     * Finds the edge, in either direction, whose "destinationClass" names otherNodeClass and whose
     * "index" equals the given value. At most one is returned; none gives null.
     */
    private <L extends DbIndexedLink, V extends DbVertex>L getLink(final Class<L> lClass, final Class<V> otherNodeClass,
                                                                   final Integer index) {

        L link = null;

        if (lClass != null && otherNodeClass != null && index != null) {
            if (DbIndexedLink.class.isAssignableFrom(lClass)) {
                try {
                    link = traverse(g -> g.V(this.hashCode()).bothE(DbLink.DbLinkEnum.get(lClass).getValue())
                                              .has("destinationClass", otherNodeClass.getName()).has("index", P.eq(index))).next(lClass);
                } catch (NoSuchElementException e) {
                    //suppress: singular or no target
                }
            } else {
                if (logger_c.isErrorEnabled())
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "lClass", Utility.out(lClass)));
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass), "index", Utility.out(index)));
        }

        return link;
    }

    /**
     * Collects edges of the DbLinkEnum label in both directions. A null lClass logs an error and
     * returns an empty list.
     */
    private List<? extends DbLink> getLinks(final Class<? extends DbLink> lClass) {

        List<? extends DbLink> links = null;

        if (lClass != null) {
            try {
                links = traverse(g -> g.bothE(DbLink.DbLinkEnum.get(lClass).getValue())).toList(lClass);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            links = new LinkedList<>();
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "lClass"));
        }

        return links;
    }

    /**
     * Filters only on the edge's "destinationClass" property matching otherNode's runtime class,
     * with no label filter and no check of which vertex the edge reaches. removeLinks(otherNode)
     * relies on this broad match.
     */
    private List<? extends DbLink> getLinks(final DbVertex otherNode) {

        List<? extends DbLink> links = null;

        if (otherNode != null) {
            try {
                links = traverse(g -> g.bothE().has("destinationClass", otherNode.getClass().getName())).toList(DbLink.class);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            links = new LinkedList<>();
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "otherNode"));
        }

        return links;
    }

    /**
     * Narrows the class-level edges to those whose head (inVertex) is otherNode. Because the
     * class-level query uses bothE, this finds edges pointing at otherNode from whichever end this
     * vertex is on. For example, getMemberLink() passes this, which yields the Member edges whose
     * "destinationClass" is this class and whose head is this vertex, that is, incoming Member
     * links.
     */
    private <L extends DbLink>List<? extends DbLink> getLinks(final Class<L> lClass, final DbVertex otherNode) {

        List<DbLink> links = new LinkedList<>();

        if (lClass != null && otherNode != null) {
            Vertex otherNodeV = otherNode.getElement();

            List<? extends DbLink> allLinks = getLinks(lClass, otherNode.getClass());
            for (final ListIterator<? extends DbLink> itr = allLinks.listIterator(); itr.hasNext(); ) {
                DbLink link = itr.next();
                if (link != null && otherNodeV.equals(link.getElement().inVertex())) {
                    links.add(link);
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNode", Utility.out(otherNode)));
        }

        return links;
    }

    /**
     * Matches on the edge's "destinationClass" property, not on the head's ferma_type, and in both
     * directions.
     */
    private List<? extends DbLink> getLinks(final Class<? extends DbLink> lClass, Class<? extends DbVertex> otherNodeClass) {

        List<? extends DbLink> links = null;

        if (lClass != null && otherNodeClass != null) {
            try {
                links = traverse(g -> g.bothE(DbLink.DbLinkEnum.get(lClass).getValue()).has("destinationClass", otherNodeClass.getName()))
                        .toList(lClass);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            links = new LinkedList<>();
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass)));
        }

        return links;
    }

    /**
     * Sorts edges by "index" ascending before checking that each head's ferma_type is exactly
     * otherNodeClass, and returns the edges through select("l"). swapLinks reads position i-1 as
     * index i, which holds only while indices run 1..n without gaps.
     */
    private List<? extends DbLink> getLinksByIndex(final Class<? extends DbLink> lClass, Class<? extends DbVertex> otherNodeClass) {

        List<? extends DbLink> links = null;

        if (lClass != null && otherNodeClass != null) {
            try {
                links = traverse(g ->
                                         g.bothE(DbLink.DbLinkEnum.get(lClass).getValue())
                                                 .has("destinationClass", otherNodeClass.getName())
                                                 .order().by("index")
                                                 .as("l")
                                                 .inV().has("ferma_type", otherNodeClass.getName())
                                                 .select("l")
                                ).toList(lClass);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            links = new LinkedList<>();
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass)));
        }

        return links;
    }

    /**
     * Gathers incoming edges at target whose ferma_type is exactly lClass's name and sorts them by
     * "index" as one folded list. It then keeps the tails whose ferma_type is exactly
     * otherNodeClass. It never returns null.
     */
    private <L extends DbLink, V extends DbVertex>List<? extends V> getSourcesByIndex(final Class<L> lClass,
                                                                                      final Class<V> otherNodeClass,
                                                                                      final DbVertex target) {

        List<? extends V> sources = null;

        if (lClass != null && otherNodeClass != null && target != null) {
            try {
                sources = traverse(g ->
                                           g.V(target.hashCode())
                                                   .inE().has("ferma_type", lClass.getName())
                                                   .fold().order(Scope.local).by("index").unfold()
                                                   .outV().has("ferma_type", otherNodeClass.getName())
                                  ).toList(otherNodeClass);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass), "target", Utility.out(target)));
        }

        return (sources == null) ? new LinkedList<>() : sources;
    }

    /**
     * Returns the tail of the incoming edge at target with exactly that link ferma_type and index,
     * provided the tail is exactly otherNodeClass; otherwise null.
     */
    private <L extends DbLink, V extends DbVertex>V getSourceByIndex(final Class<L> lClass, final Class<V> otherNodeClass,
                                                                     final DbVertex target, final Integer index) {

        V source = null;

        if (lClass != null && otherNodeClass != null && target != null && index != null) {
            try {
                source = traverse(g ->
                                              g.V(target.hashCode())
                                                      .inE().has("ferma_type", lClass.getName()).has("index", P.eq(index))
                                                      .outV().has("ferma_type", otherNodeClass.getName())
                                     ).next(otherNodeClass);

            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass), "target", Utility.out(target), "index",
                                               Utility.out(index)));
        }

        return source;
    }

    /**
     * Uses the same ordering as getLinksByIndex but returns the head vertices instead of the
     * edges; an empty list replaces null.
     */
    private <L extends DbLink, V extends DbVertex> List<? extends DbVertex> getTargetsByIndex(final Class<L> lClass, Class<V> otherNodeClass) {

        List<? extends V> verticies = null;

        if (lClass != null && otherNodeClass != null) {
            try {
                verticies = traverse(g ->
                                             g.bothE(DbLink.DbLinkEnum.get(lClass).getValue())
                                                     .has("destinationClass", otherNodeClass.getName())
                                                     .order().by("index")
                                                     .inV().has("ferma_type", otherNodeClass.getName())
                                    )
                        .toList(otherNodeClass);
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass)));
        }

        return (verticies != null) ? verticies : new LinkedList<>();
    }

    /**
     * For single-target link types a new link is made only when no target of otherNode's exact
     * class exists. If the existing target is otherNode itself, the call returns null and logs
     * nothing. If it is a different vertex, an error is logged and null returned. For example,
     * with Uses already pointing at A, adding B of the same class logs an error. The five listed
     * multi-target types always attempt creation, so repeated links to the same vertex are
     * possible.
     */
    private <L extends DbLink>L addLink(final Class<L> lClass, final DbVertex otherNode) {

        L link = null;

        if (lClass != null && otherNode != null) {

            Class<?> nodeClass = otherNode.getClass();

            Object current = null;

            //link types that allow several targets of the same class skip the existing-target check
            if (lClass != ComposedOf.class &&
                lClass != TaggedWith.class &&
                lClass != Member.class &&
                lClass != Replaces.class &&
                lClass != Variant.class) {
                current = getTarget(lClass, nodeClass);
            }

            // DbLink.create builds the edge from this vertex to otherNode; a null result is only
            // logged.
            if (current == null) {
                link = (L) DbLink.create(DbLink.DbLinkEnum.get(lClass), this, otherNode);
                if (link == null) {
                    if (logger_c.isErrorEnabled())
                        logger_c.error("Unable to add {} link between {} ({}) and {} ({})",
                                       lClass.getSimpleName(),
                                       this.getClass().getSimpleName(),
                                       getDescriptor(),
                                       nodeClass.getSimpleName(),
                                       otherNode.getDescriptor());
                }
            } else if (!current.equals(otherNode)) {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to add {} link between {} ({}) and {} ({}) since link already exists with {} ({})",
                                   lClass.getSimpleName(),
                                   this.getClass().getSimpleName(),
                                   getDescriptor(),
                                   nodeClass.getSimpleName(),
                                   otherNode.getDescriptor(),
                                   current.getClass().getSimpleName(), Utility.out(current)
                                  );
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNode", Utility.out(otherNode)));
        }

        return link;
    }

    /**
     * Blocks creation only when source already has a link of this label whose head is destination,
     * so the duplicate check is per vertex pair rather than per target class. addGroup uses it
     * with the group as source and this vertex as destination.
     */
    private <L extends DbLink>L addLink(final Class<L> lClass, final DbVertex source, final DbVertex destination) {

        L link = null;

        if (lClass != null && source != null && destination != null) {

            Class<?> nodeClass = destination.getClass();

            List<? extends DbLink> links = source.getLinks(lClass, destination);

            if (links.isEmpty()) {
                link = (L) DbLink.create(DbLink.DbLinkEnum.get(lClass), source, destination);
                if (link == null) {
                    if (logger_c.isErrorEnabled()) {
                        logger_c.error("Unable to add {} link between {} ({}) and {} ({})",
                                       lClass.getSimpleName(),
                                       source.getClass().getSimpleName(),
                                       source.getDescriptor(),
                                       nodeClass.getSimpleName(),
                                       destination.getDescriptor());
                    }
                }
            } else {

                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to add {} link between {} ({}) and {} ({}) since {} link(s) already exist ({})",
                                   lClass.getSimpleName(),
                                   source.getClass().getSimpleName(),
                                   source.getDescriptor(),
                                   nodeClass.getSimpleName(),
                                   destination.getDescriptor(),
                                   links.get(0).getClass().getSimpleName(), Utility.out(links)
                                  );
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "source", Utility.out(source), "destination", Utility.out(destination)));
        }

        return link;
    }

    /**
     * Applies addLink's per-target rules to each node and returns only the links actually created.
     * Nodes that already have an equal target are skipped silently, and a null or empty set logs
     * an error and returns an empty set.
     */
    private <L extends DbLink, V extends DbVertex> Set<L> addLinks(final Class<L> lClass, final Set<V> otherNodes) {

        final Set<L> links = new LinkedHashSet<>();

        if (lClass != null && otherNodes != null && !otherNodes.isEmpty()) {

            for (V otherNode : otherNodes) {

                Class<?> nodeClass = otherNode.getClass();

                Object current = null;

                //link types that allow several targets of the same class skip the existing-target check
                if (lClass != ComposedOf.class &&
                    lClass != TaggedWith.class &&
                    lClass != Member.class &&
                    lClass != Replaces.class &&
                    lClass != Variant.class) {

                    current = getTarget(lClass, nodeClass);
                }

                if (current == null) {
                    L link = (L) DbLink.create(DbLink.DbLinkEnum.get(lClass), this, otherNode);
                    if (link == null) {
                        if (logger_c.isErrorEnabled()) {
                            logger_c.error("Unable to add {} link between {} ({}) and {} ({})", lClass.getSimpleName(),
                                           this.getClass().getSimpleName(), getDescriptor(), nodeClass.getSimpleName(),
                                           otherNode.getDescriptor());
                        }
                    } else {
                        links.add(link);
                    }
                } else if (!current.equals(otherNode)) {
                    if (logger_c.isErrorEnabled()) {
                        logger_c.error("Unable to add {} link between {} ({}) and {} ({}) since link already exists with {} ({})",
                                       lClass.getSimpleName(),
                                       this.getClass().getSimpleName(),
                                       getDescriptor(),
                                       nodeClass.getSimpleName(),
                                       otherNode.getDescriptor(),
                                       current.getClass().getSimpleName(), Utility.out(current)
                                      );
                    }
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodes", Utility.out(otherNodes)));
        }

        return links;
    }

    /**
     * Works like the three-argument addLink and blocks only on an existing link between the same
     * pair. Its logs print the source and destination frames, which appear as their descriptors
     * through toString().
     */
    protected <L extends DbLink>L setLink(final Class<L> lClass, final DbVertex source, final DbVertex destination) {

        L link = null;

        if (lClass != null && source != null && destination != null) {

            if (lClass == Member.class) {
                logger_c.debug("lClass: {}, source: {}, {}; destination: {}, {}", lClass.getSimpleName(), source.getClass().getSimpleName(),
                               source.getDescriptor(), destination.getClass().getSimpleName(), destination.getDescriptor());
            }

            Class<?> nodeClass = destination.getClass();

            List<? extends DbLink> links = source.getLinks(lClass, destination);

            if (links.isEmpty()) {
                link = (L) DbLink.create(DbLink.DbLinkEnum.get(lClass), source, destination);
                if (link == null) {
                    if (logger_c.isErrorEnabled()) {
                        logger_c.error("Unable to add {} link between {} ({}) and {} ({})",
                                       lClass.getSimpleName(),
                                       source.getClass().getSimpleName(),
                                       source,
                                       nodeClass.getSimpleName(),
                                       destination
                                      );
                    }
                }
            } else {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to add {} link between {} ({}) and {} ({}) since link already exists with {} ({})",
                                   lClass.getSimpleName(),
                                   source.getClass().getSimpleName(),
                                   source,
                                   nodeClass.getSimpleName(),
                                   destination,
                                   links.get(0).getClass().getSimpleName(), Utility.out(links)
                                  );
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "source", Utility.out(source), "destination", Utility.out(destination)));
        }

        return link;
    }

    /**
     * Removes the first link of this label to otherNode before adding one to newNode. That order
     * matters for single-target types: addLink would refuse newNode while the old target of the
     * same class still existed. When otherNode has no such link, the call simply adds one to
     * newNode.
     */
    private <L extends DbLink>L updateLink(final Class<L> lClass, final DbVertex otherNode, final DbVertex newNode) {

        L link = null;

        if (lClass != null && otherNode != null && newNode != null) {
            link = (L) getLink(lClass, otherNode);

            if (link != null) {
                link.remove();
            }

            link = addLink(lClass, newNode);
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "otherNode", Utility.out(otherNode), "newNode", Utility.out(newNode)));
        }

        return link;
    }

    /**
     * Looks up the link at the given index for otherNode's class. The existing link is kept and
     * returned when its head is already otherNode. Otherwise the old link is removed and a new one
     * is created and given the same index. When no link holds that index, a new one is added with
     * it.
     */
    private <L extends DbIndexedLink>L updateLink(final Class<L> lClass, final DbVertex otherNode, final Integer index) {

        L link = null;

        if (otherNode != null) {
            Boolean add = false;

            Class<? extends DbVertex> nodeClass = otherNode.getClass();

            link = getLink(lClass, nodeClass, index);
            if (link != null) {
                Object current = getTarget(lClass, nodeClass, index);
                if (!current.equals(otherNode)) {
                    link.remove();
                    add = true;
                }
            } else { //Link == null
                add = true;
            }

            if (add) {
                link = addLink(lClass, otherNode);

                if (DbIndexedLink.class.isAssignableFrom(link.getClass())) {
                    link.setIndex(index);
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "otherNode"));
        }

        return link;
    }

    /**
     * Removes at most one link: the first of this label whose head is targetNode, and only after
     * confirming that its target is targetNode's element. It returns targetNode when a link was
     * removed and null otherwise.
     */
    private <L extends DbLink, V extends DbVertex> V removeLink(final Class<L> lClass, final V targetNode) {

        V removedNode = null;

        if (lClass != null && targetNode != null) {
            List<? extends DbLink> links = getLinks(lClass, targetNode);
            Iterator<? extends DbLink> it = links.iterator();
            if (it.hasNext()) { //should be only one link
                DbLink link = it.next();

                //check link target
                if (targetNode.getElement().equals(link.getTarget())) {
                    removedNode = targetNode;
                    link.remove();
                }
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "targetNode", Utility.out(targetNode)));
        }

        return removedNode;
    }

    /**
     * Walks the index-ordered links, remembering the one at the index and lowering by one each
     * higher index, so the numbering stays gapless. For example, indices 1,2,3 with index 2
     * removed become 1,2, the old third link now holding 2. The removed link's target is returned.
     */
    private <L extends DbLink, V extends DbVertex> V removeLink(final Class<L> lClass, final Class<V> targetClass, final Integer index) {

        V node = null;

        if (lClass != null && targetClass != null && index != null) {
            if (DbIndexedLink.class.isAssignableFrom(lClass)) {
                DbLink linkToRemove = null;

                List<? extends DbLink> links = getLinksByIndex(lClass, targetClass);
                Iterator<? extends DbLink> it = links.iterator();
                while (it.hasNext()) {
                    DbIndexedLink link = (DbIndexedLink) it.next();
                    Integer currentIndex = link.getIndex();
                    if (index.equals(currentIndex)) {
                        linkToRemove = link;
                    } else if (currentIndex > index) {
                        link.setIndex(currentIndex - 1);
                    }
                }

                if (linkToRemove != null) {
                    node = (V) linkToRemove.getTarget();
                    linkToRemove.remove();
                }
            } else {
                if (logger_c.isErrorEnabled())
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "lClass", Utility.out(lClass)));
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID3"), "lClass", Utility.out(lClass),
                                               "targetClass", Utility.out(targetClass), "index", Utility.out(index)));
        }

        return node;
    }

    /**
     * Removes only the first edge, of any label, whose "destinationClass" matches otherNode's
     * class, and returns true when one was removed. removeFeedsLinks() relies on this by passing
     * this vertex.
     */
    private Boolean removeLinks(final DbVertex otherNode) {

        Boolean success = false;

        if (otherNode != null) {
            List<? extends DbLink> links = getLinks(otherNode);
            Iterator<? extends DbLink> it = links.iterator();
            if (it.hasNext()) { //should be only one link
                DbLink link = it.next();
                link.remove();
                success = true;
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "otherNode"));
        }

        return success;
    }

    /**
     * Matches outgoing edges by the exact link and target ferma_type, so the first match may lead
     * to a different vertex of the same class. The target check then leaves it in place and the
     * method returns false. At most one link is removed.
     */
    private <L extends DbLink, V extends DbVertex>Boolean removeLinks(final Class<L> lClass, final V otherNode) {

        Boolean success = false;

        if (lClass != null && otherNode != null) {
            try {
                List<? extends DbLink> links = null;

                FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();
                links = fg.traverse(g -> g.V(this.hashCode())
                                          .outE().has("ferma_type", lClass.getName())
                                          .as("l")
                                          .inV().has("ferma_type", otherNode.getClass().getName())
                                          .select("l")).toList(lClass);

                Iterator<? extends DbLink> it = links.iterator();
                if (it.hasNext()) { //should be only one link
                    DbLink link = it.next();

                    //check link target -- sanity
                    if (otherNode.getElement().equals(link.getTarget())) {
                        link.remove();
                        success = true;
                    }
                }
            } catch (NoSuchElementException e) {
                //suppress
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNode", Utility.out(otherNode)));
        }

        return success;
    }

    /**
     * Drops the target vertices themselves, not just the links, and TinkerPop removes their edges
     * with them. It returns true whenever the traversal ran, including when nothing matched.
     */
    private <L extends DbLink, V extends DbVertex>Boolean discardTargets(final Class<L> lClass, final Class<V> otherNodeClass) {

        Boolean success = false;

        if (lClass != null && otherNodeClass != null) {
            try {
                FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

                fg.traverse(g -> g.V(this.hashCode())
                                  .outE().has("ferma_type", lClass.getName())
                                  .inV().has("ferma_type", otherNodeClass.getName())
                                  .drop().iterate()).toList(otherNodeClass);

                success = true;
            } catch (NoSuchElementException x) {
                //suppress
                success = false;
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass)));
        }
        return success;
    }

    /**
     * Drops only the matching outgoing edges, selected through select("l"), and leaves the target
     * vertices in place. It returns true whenever the traversal ran.
     */
    private <L extends DbLink, V extends DbVertex>Boolean removeLinks(final Class<L> lClass, final Class<V> otherNodeClass) {

        Boolean success = false;

        if (lClass != null && otherNodeClass != null) {
            try {
                FramedGraph fg = DbGraphIf.getInstance().getFramedGraph();

                fg.traverse(g -> g.V(this.hashCode())
                                  .outE().has("ferma_type", lClass.getName())
                                  .as("l")
                                  .inV().has("ferma_type", otherNodeClass.getName())
                                  .select("l").drop().iterate()).toList(lClass);

                success = true;
            } catch (NoSuchElementException x) {
                //suppress
                success = false;
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(MessageFormat
                                       .format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "lClass", Utility.out(lClass),
                                               "otherNodeClass", Utility.out(otherNodeClass)));
        }
        return success;
    }

    /**
     * Swaps the indices of the link at fromIndex and its neighbour, using 1-based indices and the
     * list order from getLinksByIndex. For example, with three links, fromIndex 3 and
     * toHigherIndex true gives toIndex 4, which exceeds the size, so the swap fails and is logged.
     * fromIndex 2 with toHigherIndex false swaps list positions 1 and 0, giving them indices 1 and
     * 2.
     */
    private <L extends DbLink, V extends DbVertex>Boolean swapLinks(final Class<L> lClass, final Class<V> otherNodeClass,
                                                                    final Integer fromIndex, final Boolean toHigherIndex) {

        Boolean success = false;

        if (lClass != null && otherNodeClass != null && fromIndex != null && toHigherIndex != null) {
            if (DbIndexedLink.class.isAssignableFrom(lClass)) {

                List<? extends DbLink> links = getLinksByIndex(lClass, otherNodeClass);

                Integer toIndex = null;

                if (toHigherIndex) {
                    toIndex = fromIndex + 1;
                    if (toIndex <= links.size()) {
                        success = true;
                    }
                } else {
                    toIndex = fromIndex - 1;
                    if (toIndex >= 1) {
                        success = true;
                    }
                }

                if (success) {
                    DbIndexedLink linkA = (DbIndexedLink) links.get(fromIndex - 1);
                    DbIndexedLink linkB = (DbIndexedLink) links.get(toIndex - 1);

                    linkA.setIndex(toIndex);
                    linkB.setIndex(fromIndex);
                } else {
                    if (logger_c.isErrorEnabled())
                        logger_c.error(
                                "Sync failure for {} link ordering / indexing: artifact size for target class, {}, is {}. Indices: from = {} to = {}",
                                lClass.getSimpleName(), otherNodeClass.getSimpleName(), links.size(), fromIndex, toIndex);
                }
            } else {
                if (logger_c.isErrorEnabled())
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "lClass", Utility.out(lClass)));
            }
        } else {
            if (logger_c.isErrorEnabled())
                logger_c.error(
                        MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID4"), "lClass", Utility.out(lClass),
                                             "otherNodeClass", Utility.out(otherNodeClass), "fromIndex", Utility.out(fromIndex),
                                             "toHigherIndex", Utility.out(toHigherIndex)));
        }

        return success;
    }

    /**
     * The ComposedOf wrappers below treat this vertex as the whole and the link heads as its
     * parts. Counts come from getLinks, which looks in both directions.
     */
    protected Boolean hasComposedOfLink() {
        return hasLink(ComposedOf.class);
    }

    protected Integer composedOfLinkCount() {
        return linkCount(ComposedOf.class);
    }

    protected <V extends DbVertex>Integer composedOfLinkCount(final Class<V> partClass) {
        return linkCount(ComposedOf.class, partClass);
    }

    /**
     * Goes through the exact-class getTarget, so a part framed as a subclass of partClass is not
     * returned.
     */
    protected <V extends DbVertex> V getPart(final Class<V> partClass) {
        return getTarget(ComposedOf.class, partClass);
    }

    protected <V extends DbVertex>V getPart(final Class<V> partClass, final Integer index) {
        return getTarget(ComposedOf.class, partClass, index);
    }

    /**
     * The link is created first and the index is set on it afterwards, through addComposedOfLink.
     */
    protected <V extends DbVertex>ComposedOf addPart(final V part, final Integer index) {
        return addComposedOfLink(part, index);
    }

    /**
     * Deletes the part vertices themselves; unlinkParts only removes the ComposedOf edges and
     * keeps the parts.
     */
    public <V extends DbVertex>Boolean discardParts(final Class<V> partClass) {
        return discardTargets(ComposedOf.class, partClass);
    }

    protected <V extends DbVertex>void unlinkParts(final Class<V> partClass) {
        removeComposedOfLinks(partClass);
    }

    protected <V extends DbVertex>ComposedOf getComposedOfLink(final V part) {
        List<? extends DbLink> links = getLinks(ComposedOf.class, part);
        return links.isEmpty() ? null : (ComposedOf) links.get(0);
    }

    /**
     * Finds the tail of the first incoming ComposedOf edge at target; the class form below instead
     * checks assignability on this vertex's first incoming edge.
     */
    public <V extends DbVertex>DbVertex getConglomerate(final V target) {
        return getSource(ComposedOf.class, target);
    }

    public <V extends DbVertex>V getConglomerate(final Class<V> conglomerateClass) {
        return getSource(ComposedOf.class, conglomerateClass);
    }

    protected <V extends DbVertex>Integer getComposedOfLinkIndex(final Class<V> sourceClass) {
        return getLinkIndex(ComposedOf.class, sourceClass);
    }

    protected <V extends DbVertex>ComposedOf getComposedOfLink(final Class<V> partClass, final Integer index) {
        return getLink(ComposedOf.class, partClass, index);
    }

    /**
     * Each typed link list is built by casting the generic DbLink results one by one into a new
     * list, so changes to the returned list do not reach the graph.
     */
    protected List<? extends ComposedOf> getComposedOfLinks() {
        List<ComposedOf> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(ComposedOf.class);
        dbLinks.forEach(l -> links.add((ComposedOf) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends ComposedOf> getComposedOfLinks(final V part) {

        List<ComposedOf> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(ComposedOf.class, part);
        dbLinks.forEach(l -> links.add((ComposedOf) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends ComposedOf> getComposedOfLinks(final Class<V> partClass) {

        List<ComposedOf> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(ComposedOf.class, partClass);
        dbLinks.forEach(l -> links.add((ComposedOf) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends ComposedOf> getComposedOfLinksByIndex(final Class<V> partClass) {

        List<ComposedOf> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinksByIndex(ComposedOf.class, partClass);
        dbLinks.forEach(l -> links.add((ComposedOf) l));

        return links;
    }

    /**
     * Returns the parts in ascending "index" order, restricted to heads whose ferma_type is
     * exactly partClass.
     */
    protected <V extends DbVertex> List<V> getPartsByIndex(final Class<V> partClass) {
        return (List<V>) getTargetsByIndex(ComposedOf.class, partClass);
    }

    /**
     * ComposedOf is one of the multi-target types, so addLink skips the existing-target check here
     * and the index is then written onto the new edge.
     */
    private <V extends DbVertex>ComposedOf addComposedOfLink(final V part, final Integer index) {
        ComposedOf composedOf = addLink(ComposedOf.class, part);
        composedOf.setIndex(index);
        return composedOf;
    }

    protected <V extends DbVertex>ComposedOf updateComposedOfLink(final V part, final V newPart) {
        return updateLink(ComposedOf.class, part, newPart);
    }

    protected <V extends DbVertex>ComposedOf updateComposedOfLink(final V part, final Integer index) {
        return updateLink(ComposedOf.class, part, index);
    }

    protected <V extends DbVertex>V removeComposedOfLink(final Class<V> partClass, final Integer index) {
        return removeLink(ComposedOf.class, partClass, index);
    }

    protected <V extends DbVertex>Boolean removeComposedOfLinks(final V part) {
        return removeLinks(ComposedOf.class, part);
    }

    private <V extends DbVertex>Boolean removeComposedOfLinks(final Class<V> partClass) {
        return removeLinks(ComposedOf.class, partClass);
    }

    protected <V extends DbVertex>Boolean swapComposedOfLinks(final Class<V> artifactClass, final Integer fromIndex,
                                                              final Boolean toHigherIndex) {
        return swapLinks(ComposedOf.class, artifactClass, fromIndex, toHigherIndex);
    }

    /**
     * The Feeds wrappers treat this vertex as the supplier and link heads as consumers. Feeds is a
     * single-target type, so addConsumer refuses a second consumer of the same exact class.
     */
    protected Boolean hasFeedsLink() {
        return hasLink(Feeds.class);
    }

    protected Integer feedsLinkCount() {
        return linkCount(Feeds.class);
    }

    protected <V extends DbVertex, L extends Feeds>V getConsumer(final Class<V> consumerClass) {
        return getTarget(Feeds.class, consumerClass);
    }

    protected <V extends DbVertex>Feeds addConsumer(final V consumer) {
        return addLink(Feeds.class, consumer);
    }

    protected <V extends DbVertex>Boolean discardConsumers(final Class<V> consumerClass) {
        return discardTargets(Feeds.class, consumerClass);
    }

    /**
     * Unlinks by the consumer's class, so every Feeds edge to any vertex of that class is removed,
     * not only the edge to the given consumer.
     */
    protected <V extends DbVertex>void unlinkConsumer(final V consumer) {
        removeLinks(Feeds.class, consumer.getClass());
    }

    protected <V extends DbVertex>void unlinkConsumers(final Class<V> consumerClass) {
        removeLinks(Feeds.class, consumerClass);
    }

    /**
     * Uses the label-based walk of incoming Feeds edges and keeps the suppliers assignable to
     * supplierClass.
     */
    protected <V extends DbVertex, L extends Feeds> List<V> getSuppliers(final Class<V> supplierClass) {
        return getSources(Feeds.class, supplierClass);
    }

    protected <V extends DbVertex>Feeds getFeedsLink(final V consumer) {
        List<? extends DbLink> links = getLinks(Feeds.class, consumer);
        return links.isEmpty() ? null : (Feeds) links.get(0);
    }

    protected List<? extends Feeds> getFeedsLinks() {
        List<Feeds> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Feeds.class);
        dbLinks.forEach(l -> links.add((Feeds) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Feeds> getFeedsLinks(final V consumer) {

        List<Feeds> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Feeds.class, consumer);
        dbLinks.forEach(l -> links.add((Feeds) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Feeds> getFeedsLinks(final Class<V> consumerClass) {

        List<Feeds> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Feeds.class, consumerClass);
        dbLinks.forEach(l -> links.add((Feeds) l));

        return links;
    }

    protected <V extends DbVertex>Feeds addFeedsLink(final V consumer) {
        return addLink(Feeds.class, consumer);
    }

    protected <V extends DbVertex>Feeds updateFeedsLink(final V consumer, final V newConsumer) {
        return updateLink(Feeds.class, consumer, newConsumer);
    }

    /**
     * Passes this vertex to removeLinks(otherNode), which removes the first edge of any label
     * whose "destinationClass" names this vertex's class.
     */
    protected <V extends DbVertex>Boolean removeFeedsLinks() {
        return removeLinks(this);
    }

    protected <V extends DbVertex>Boolean removeFeedsLinks(final V consumer) {
        return removeLinks(Feeds.class, consumer);
    }

    protected <V extends DbVertex>Boolean removeFeedsLinks(final Class<V> consumerClass) {
        return removeLinks(Feeds.class, consumerClass);
    }

    /**
     * The Member wrappers treat this vertex as the group and the link heads as members. Member is
     * a multi-target type, so addMember may link many members of the same class.
     */
    protected Boolean hasMemberLink() {
        return hasLink(Member.class);
    }

    protected Integer memberLinkCount() {
        return linkCount(Member.class);
    }

    protected <V extends DbVertex, L extends Member>V getMember(final Class<V> memberClass) {
        return getTarget(Member.class, memberClass);
    }

    protected <V extends DbVertex, L extends Member> V getMember(final Class<V> memberClass, final String descriptor) {
        return getTarget(Member.class, memberClass, descriptor);
    }

    /**
     * Reads members through the DbLinkEnum label on outgoing edges; the class form filters by
     * "destinationClass" on outgoing edges only.
     */
    protected Set<? extends DbVertex> getMembers() {
        return getTargets(Member.class);
    }

    protected <V extends DbVertex>Set<? extends V> getMembers(final Class<V> memberClass) {
        return (Set<V>) getTargets(Member.class, memberClass);
    }

    protected <V extends DbVertex>Member addMember(final V member) {
        return addLink(Member.class, member);
    }

    protected <V extends DbVertex>Boolean discardMembers(final Class<V> memberClass) {
        return discardTargets(Member.class, memberClass);
    }

    protected <V extends DbVertex>void unlinkMember(final V targetNode) {
        removeLink(Member.class, targetNode);
    }

    protected <V extends DbVertex>void unlinkMembers(final Class<V> memberClass) {
        removeLinks(Member.class, memberClass);
    }

    /**
     * Returns the tail of the first incoming Member edge, read as the group this vertex belongs
     * to.
     */
    protected <V extends DbVertex> V getGroup() {
        return (V) getSource(Member.class);
    }

    /**
     * Creates the edge from group to this vertex through the pair-checked addLink, so the same
     * group cannot be added twice, while different groups can.
     */
    protected <V extends DbVertex>Member addGroup(final V group) {
        return addLink(Member.class, group, this);
    }

    /**
     * Passing this selects Member edges whose head is this vertex, that is, the link from its
     * group.
     */
    protected <V extends DbVertex>Member getMemberLink() {
        List<? extends DbLink> links = getLinks(Member.class, this);
        return links.isEmpty() ? null : (Member) links.get(0);
    }

    protected <V extends DbVertex>Member getMemberLink(final V member) {
        List<? extends DbLink> links = getLinks(Member.class, member);
        return links.isEmpty() ? null : (Member) links.get(0);
    }

    protected List<? extends Member> getMemberLinks() {
        List<Member> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Member.class);
        dbLinks.forEach(l -> links.add((Member) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Member> getMemberLinks(final V member) {

        List<Member> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Member.class, member);
        dbLinks.forEach(l -> links.add((Member) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Member> getMemberLinks(final Class<V> memberClass) {

        List<Member> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Member.class, memberClass);
        dbLinks.forEach(l -> links.add((Member) l));

        return links;
    }

    protected <V extends DbVertex>Member addMemberLink(final V member) {
        return addLink(Member.class, member);
    }

    protected <V extends DbVertex>Member updateMemberLink(final V member, final V newMember) {
        return updateLink(Member.class, member, newMember);
    }

    protected <V extends DbVertex>Boolean removeMemberLinks(final V member) {
        return removeLinks(Member.class, member);
    }

    protected <V extends DbVertex>Boolean removeMemberLinks(final Class<V> memberClass) {
        return removeLinks(Member.class, memberClass);
    }

    /**
     * The Owns wrappers treat this vertex as owner and link heads as possessions. Owns is
     * single-target, so only one possession of each exact class can be added.
     */
    protected Boolean hasOwnsLink() {
        return hasLink(Owns.class);
    }

    protected Integer ownsLinkCount() {
        return linkCount(Owns.class);
    }

    protected <V extends DbVertex, L extends Owns>V getPossession(final Class<V> possessionClass) {
        return getTarget(Owns.class, possessionClass);
    }

    protected <V extends DbVertex>Owns addPossession(final V possession) {
        return addLink(Owns.class, possession);
    }

    protected <V extends DbVertex>Boolean discardPossessions(final Class<V> possessionClass) {
        return discardTargets(Owns.class, possessionClass);
    }

    protected <V extends DbVertex>void unlinkPossessions(final Class<V> possessionClass) {
        removeLinks(Owns.class, possessionClass);
    }

    /**
     * Passing this selects the overload that starts at this vertex and returns the tail of its
     * first incoming Owns edge.
     */
    protected DbVertex getOwner() {
        return getSource(Owns.class, this);
    }

    /**
     * Lists every tail of incoming edges whose ferma_type is exactly Owns, so it never returns
     * null.
     */
    public <V extends DbVertex>List<? extends DbVertex> getOwners() {
        return getSources(Owns.class, this);
    }

    /**
     * Passing this yields Owns edges whose head is this vertex, that is, the link from its owner.
     */
    protected <V extends DbVertex>Owns getOwnsLink() {
        List<? extends DbLink> links = getLinks(Owns.class, this);
        return links.isEmpty() ? null : (Owns) links.get(0);
    }

    protected <V extends DbVertex>Owns getOwnsLink(final V possession) {
        List<? extends DbLink> links = getLinks(Owns.class, possession);
        return links.isEmpty() ? null : (Owns) links.get(0);
    }

    protected List<? extends Owns> getOwnsLinks() {
        List<Owns> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Owns.class);
        dbLinks.forEach(l -> links.add((Owns) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Owns> getOwnsLinks(final V possession) {

        List<Owns> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Owns.class, possession);
        dbLinks.forEach(l -> links.add((Owns) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Owns> getOwnsLinks(final Class<V> possessionClass) {

        List<Owns> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Owns.class, possessionClass);
        dbLinks.forEach(l -> links.add((Owns) l));

        return links;
    }

    protected <V extends DbVertex>Owns addOwnsLink(final V possession) {
        return addLink(Owns.class, possession);
    }

    protected <V extends DbVertex>Owns updateOwnsLink(final V possession, final V newPossession) {
        return updateLink(Owns.class, possession, newPossession);
    }

    protected <V extends DbVertex>Boolean removeOwnsLinks(final V possession) {
        return removeLinks(Owns.class, possession);
    }

    protected <V extends DbVertex>Boolean removeOwnsLinks(final Class<V> possessionClass) {
        return removeLinks(Owns.class, possessionClass);
    }

    /**
     * The Replaces wrappers treat this vertex as the substitute and link heads as unavailable
     * items, with an "index" on each edge. Replaces is multi-target, so many unavailable items may
     * be linked and then ordered.
     */
    protected Boolean hasReplacesLink() {
        return hasLink(Replaces.class);
    }

    protected Integer replacesLinkCount() {
        return linkCount(Replaces.class);
    }

    protected <V extends DbVertex>Integer replacesLinkCount(final Class<V> unavailableClass) {
        return linkCount(Replaces.class, unavailableClass);
    }

    protected <V extends DbVertex> V getUnavailable(final Class<V> unavailableClass) {
        return getTarget(Replaces.class, unavailableClass);
    }

    protected <V extends DbVertex>V getUnavailable(final Class<V> unavailableClass, final Integer index) {
        return getTarget(Replaces.class, unavailableClass, index);
    }

    /**
     * The link is created without the existing-target check and then given the index; see
     * addReplacesLink.
     */
    public <V extends DbVertex>Replaces addUnavailable(final V unavailable, final Integer index) {
        Replaces replaces = addReplacesLink(unavailable, index);
        return replaces;
    }

    protected <V extends DbVertex>Boolean discardUnavailable(final Class<V> unavailableClass) {
        return discardTargets(Replaces.class, unavailableClass);
    }

    protected <V extends DbVertex>void unlinkUnavailable(final Class<V> unavailableClass) {
        removeReplacesLinks(unavailableClass);
    }

    protected <V extends DbVertex>Replaces getReplacesLink(final V unavailable) {
        List<? extends DbLink> links = getLinks(Replaces.class, unavailable);
        return links.isEmpty() ? null : (Replaces) links.get(0);
    }

    /**
     * Returns the tail of the first incoming Replaces edge at target, with no ordering by index.
     */
    public <V extends DbVertex>DbVertex getSubstitute(final V target) {
        return getSource(Replaces.class, target);
    }

    public <V extends DbVertex>V getSubstitute(final Class<V> substituteClass) {
        return getSource(Replaces.class, substituteClass);
    }

    /**
     * Returns substitutes pointing at this vertex in ascending "index" order, restricted to exact
     * ferma_type matches for both the link and the substitute.
     */
    public <V extends DbVertex>List<V> getSubstitutes(final Class<V> substituteClass) {
        return (List<V>) getSourcesByIndex(Replaces.class, substituteClass, this);
    }

    public <V extends DbVertex>List<? extends DbVertex> getSubstitutes(final Class<V> substituteClass, final DbVertex target) {
        return getSourcesByIndex(Replaces.class, substituteClass, target);
    }

    public <V extends DbVertex>V getSubstitute(final Class<V> substituteClass, final DbVertex target, final Integer index) {
        return getSourceByIndex(Replaces.class, substituteClass, target, index);
    }

    /**
     * Calls discardTargets on Replaces heads of unavailableClass, so it deletes the same vertices
     * as discardUnavailable.
     */
    protected <V extends DbVertex>Boolean discardSubstitutes(final Class<V> unavailableClass) {
        return discardTargets(Replaces.class, unavailableClass);
    }

    protected <V extends DbVertex>Replaces getReplacesLink(final Class<V> unavailableClass, final Integer index) {
        return getLink(Replaces.class, unavailableClass, index);
    }

    protected List<? extends Replaces> getReplacesLinks() {
        List<Replaces> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Replaces.class);
        dbLinks.forEach(l -> links.add((Replaces) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Replaces> getReplacesLinks(final V unavailable) {

        List<Replaces> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Replaces.class, unavailable);
        dbLinks.forEach(l -> links.add((Replaces) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Replaces> getReplacesLinks(final Class<V> unavailableClass) {

        List<Replaces> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Replaces.class, unavailableClass);
        dbLinks.forEach(l -> links.add((Replaces) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Replaces> getReplacesLinksByIndex(final Class<V> unavailableClass) {

        List<Replaces> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinksByIndex(Replaces.class, unavailableClass);
        dbLinks.forEach(l -> links.add((Replaces) l));

        return links;
    }

    /**
     * Returns the unavailable items in ascending "index" order, using getTargetsByIndex.
     */
    protected List<? extends DbVertex> getUnavailableByIndex(final Class<? extends DbVertex> unavailableClass) {
        return getTargetsByIndex(Replaces.class, unavailableClass);
    }

    private <V extends DbVertex>Replaces addReplacesLink(final V unavailable, final Integer index) {
        Replaces replaces = addLink(Replaces.class, unavailable);
        replaces.setIndex(index);
        return replaces;
    }

    protected <V extends DbVertex>Replaces updateReplacesLink(final V unavailable, final V newUnavailable) {
        return updateLink(Replaces.class, unavailable, newUnavailable);
    }

    protected <V extends DbVertex>Replaces updateReplacesLink(final V unavailable, final Integer index) {
        return updateLink(Replaces.class, unavailable, index);
    }

    protected <V extends DbVertex>V removeReplacesLink(final Class<V> unavailableClass, final Integer index) {
        return removeLink(Replaces.class, unavailableClass, index);
    }

    protected <V extends DbVertex>Boolean removeReplacesLinks(final V unavailable) {
        return removeLinks(Replaces.class, unavailable);
    }

    private <V extends DbVertex>Boolean removeReplacesLinks(final Class<V> unavailableClass) {
        return removeLinks(Replaces.class, unavailableClass);
    }

    protected <V extends DbVertex>Boolean swapReplacesLinks(final Class<V> artifactClass, final Integer fromIndex,
                                                            final Boolean toHigherIndex) {
        return swapLinks(Replaces.class, artifactClass, fromIndex, toHigherIndex);
    }

    /**
     * The TaggedWith wrappers treat the link heads as keywords. TaggedWith is multi-target, so
     * addTag does not check for an existing tag of the same class.
     */
    protected Boolean hasTaggedWithLink() {
        return hasLink(TaggedWith.class);
    }

    /**
     * Counts TaggedWith edges whose head is the given keyword; any count above zero means the tag
     * is present.
     */
    protected <V extends DbVertex>Boolean hasTaggedWithLink(final V keyword) {
        return taggedWithLinkCount(keyword) != 0;
    }

    protected Integer taggedWithLinkCount() {
        return linkCount(TaggedWith.class);
    }

    private <V extends DbVertex>Integer taggedWithLinkCount(final V keyword) {
        return getLinks(TaggedWith.class, keyword).size();
    }

    public <V extends DbVertex>V getTag(final Class<V> keywordClass) {
        return getTarget(TaggedWith.class, keywordClass);
    }

    /**
     * Reads tagged keywords through edges in either direction filtered by "destinationClass",
     * deduplicated into a set.
     */
    public <V extends DbVertex>Set<V> getTags(final Class<V> keywordClass) {
        return (Set<V>) getTargets(TaggedWith.class, keywordClass);
    }

    public <V extends DbVertex>TaggedWith addTag(final V keyword) {
        return addLink(TaggedWith.class, keyword);
    }

    /**
     * Returns only the links actually created; keywords for which creation failed are absent from
     * the result.
     */
    public <V extends DbVertex> Set<TaggedWith> addTags(final Set<V> keywords) {
        return addLinks(TaggedWith.class, keywords);
    }

    protected <V extends DbVertex>Boolean discardTags(final Class<V> keywordClass) {
        return discardTargets(TaggedWith.class, keywordClass);
    }

    public <V extends DbVertex>void unlinkTags(final Class<V> keywordClass) {
        removeLinks(TaggedWith.class, keywordClass);
    }

    protected <V extends DbVertex>TaggedWith getTaggedWithLink(final V keyword) {
        List<? extends DbLink> links = getLinks(TaggedWith.class, keyword);
        return links.isEmpty() ? null : (TaggedWith) links.get(0);
    }

    /**
     * The listing and counts below are done by DbGraphIf for this object's runtime class.
     */
    public List<? extends DbVertex> getUntagged() {
        DbGraphIf.getInstance();
        return DbGraphIf.getUnlinked(this.getClass(), TaggedWith.class);
    }

    public Long getTaggedCount(final Class<? extends DbVertex> tagClass) {
        DbGraphIf.getInstance();
        return DbGraphIf.getCount(this.getClass(), TaggedWith.class, tagClass);
    }

    public Long getTaggedCount(final Class<? extends DbVertex> tagClass, final String tagValue) {
        DbGraphIf.getInstance();
        return DbGraphIf.getCount(this.getClass(), TaggedWith.class, tagClass, tagValue);
    }

    public Long getUntaggedCount() {
        DbGraphIf.getInstance();
        return DbGraphIf.getUnlinkedCount(this.getClass(), TaggedWith.class);
    }

    protected List<? extends TaggedWith> getTaggedWithLinks() {
        List<TaggedWith> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(TaggedWith.class);
        dbLinks.forEach(l -> links.add((TaggedWith) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends TaggedWith> getTaggedWithLinks(final V keyword) {

        List<TaggedWith> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(TaggedWith.class, keyword);
        dbLinks.forEach(l -> links.add((TaggedWith) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends TaggedWith> getTaggedWithLinks(final Class<V> keywordClass) {

        List<TaggedWith> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(TaggedWith.class, keywordClass);
        dbLinks.forEach(l -> links.add((TaggedWith) l));

        return links;
    }

    protected <V extends DbVertex>TaggedWith addTaggedWithLink(final V keyword) {
        return addLink(TaggedWith.class, keyword);
    }

    protected <V extends DbVertex>TaggedWith updateTaggedWithLink(final V keyword, final V newKeyword) {
        return updateLink(TaggedWith.class, keyword, newKeyword);
    }

    protected <V extends DbVertex>Boolean removeTag(final V keyword) {
        return removeLinks(TaggedWith.class, keyword);
    }

    /**
     * Compares each current tag's descriptor with the given text, ignoring case, and unlinks every
     * match. The returned flag reflects only the last matching removal.
     */
    protected <V extends DbVertex>Boolean removeTag(final String descriptor) {

        Boolean removed = false;

        for (DbVertex v : getTargets(TaggedWith.class)) {
            if (v.getDescriptor().equalsIgnoreCase(descriptor)) {
                removed = removeLinks(TaggedWith.class, v);
            }
        }

        return removed;
    }

    /**
     * Resolves the keyword by class and descriptor through the static get, then removes this
     * vertex's TaggedWith link to it. An unknown keyword returns false.
     */
    public <V extends DbVertex>Boolean removeTag(final Class<V> keywordClass, final String descriptor) {

        Boolean removed = false;

        DbVertex v = get(keywordClass, descriptor);
        if (v != null) {
            removed = removeLinks(TaggedWith.class, v);
        }

        return removed;
    }

    public <V extends DbVertex>Boolean removeTaggedWithLinks(final V keyword) {
        return removeLinks(TaggedWith.class, keyword);
    }

    protected <V extends DbVertex>Boolean removeTaggedWithLinks(final Class<V> keywordClass) {
        return removeLinks(TaggedWith.class, keywordClass);
    }

    /**
     * The Uses wrappers treat this vertex as the user and link heads as artifacts. Uses is
     * single-target, so addArtifact refuses a second artifact of the same exact class.
     */
    protected Boolean hasUsesLink() {
        return hasLink(Uses.class);
    }

    protected Integer usesLinkCount() {
        return linkCount(Uses.class);
    }

    /**
     * Counts Uses edges whose head is the given artifact.
     */
    protected <V extends DbVertex>Integer usesLinkCount(final V artifact) {
        return getUsesLinks(artifact).size();
    }

    /**
     * Starts at the artifact and returns the tail of its first incoming Uses edge.
     */
    protected <V extends DbVertex>DbVertex getUser(final V artifact) {
        return getSource(Uses.class, artifact);
    }

    protected <V extends DbVertex>V getUser(final Class<V> userClass) {
        return getSource(Uses.class, userClass);
    }

    /**
     * Passing this picks the target overload, so it lists tails of incoming edges whose ferma_type
     * is exactly Uses.
     */
    protected <V extends DbVertex>List<? extends DbVertex> getUsers() {
        return getSources(Uses.class, this);
    }

    /**
     * Walks incoming Uses edges by label and keeps users assignable to userClass, so subclasses
     * are included.
     */
    public <V extends DbVertex>List<V> getUsers(final Class<V> userClass) {
        return getSources(Uses.class, userClass);
    }

    protected <V extends DbVertex>V getArtifact() {
        return (V) getTarget(Uses.class);
    }

    protected <V extends DbVertex>V getArtifact(final Class<V> artifactClass) {
        return getTarget(Uses.class, artifactClass);
    }

    protected <V extends DbVertex>Uses addArtifact(final V artifact) {
        return addUsesLink(artifact);
    }

    /**
     * Goes through updateLink, which removes the old artifact link before adding the new one, so
     * the single-target check does not block the replacement.
     */
    protected <V extends DbVertex>Uses updateArtifact(final V artifact, final V newArtifact) {
        return updateUsesLink(artifact, newArtifact);
    }

    protected <V extends DbVertex>Boolean discardArtifacts(final Class<V> artifactClass) {
        return discardTargets(Uses.class, artifactClass);
    }

    protected <V extends DbVertex>void unlinkArtifacts(final Class<V> artifactClass) {
        removeUsesLinks(artifactClass);
    }

    protected <V extends DbVertex>Uses getUsesLink(final V artifact) {
        List<? extends DbLink> links = getLinks(Uses.class, artifact);
        return links.isEmpty() ? null : (Uses) links.get(0);
    }

    protected List<? extends Uses> getUsesLinks() {
        List<Uses> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Uses.class);
        dbLinks.forEach(l -> links.add((Uses) l));

        return links;
    }

    private <V extends DbVertex>List<? extends Uses> getUsesLinks(final V artifact) {

        List<Uses> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Uses.class, artifact);
        dbLinks.forEach(l -> links.add((Uses) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Uses> getUsesLinks(final Class<V> artifactClass) {

        List<Uses> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Uses.class, artifactClass);
        dbLinks.forEach(l -> links.add((Uses) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Uses> getUsesLinksByIndex(final Class<V> artifactClass) {

        List<Uses> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinksByIndex(Uses.class, artifactClass);
        dbLinks.forEach(l -> links.add((Uses) l));

        return links;
    }

    private <V extends DbVertex>Uses addUsesLink(final V artifact) {
        return addLink(Uses.class, artifact);
    }

    private <V extends DbVertex>Uses updateUsesLink(final V artifact, final V newArtifact) {
        return updateLink(Uses.class, artifact, newArtifact);
    }

    protected <V extends DbVertex>Boolean removeUsesLinks(final V artifact) {
        return removeLinks(Uses.class, artifact);
    }

    private <V extends DbVertex>Boolean removeUsesLinks(final Class<V> artifactClass) {
        return removeLinks(Uses.class, artifactClass);
    }

    /**
     * Orders by descriptor with case-sensitive String ordering, whereas getAll sorts
     * case-insensitively. Both descriptors must be non-null.
     */
    @Override
    public int compareTo(final DbVertex that) {
        return this.getDescriptor().compareTo((that.getDescriptor()));
    }

    /**
     * The Variant wrappers treat this vertex as the archetype and link heads as its variants.
     * Variant is multi-target, so several variants of one class can be added.
     */
    protected Boolean hasVariantLink() {
        return hasLink(Variant.class);
    }

    protected Integer variantLinkCount() {
        return linkCount(Variant.class);
    }

    protected <V extends DbVertex>Integer variantLinkCount(final Class<V> variantClass) {
        return linkCount(Variant.class, variantClass);
    }
    protected <V extends DbVertex>V getVariant(final Class<V> variantClass) {
        return getTarget(Variant.class, variantClass);
    }

    protected <V extends DbVertex>Variant addVariant(final V variant) {
        return addLink(Variant.class, variant);
    }

    public <V extends DbVertex>Boolean discardVariants(final Class<V> variantClass) {
        return discardTargets(Variant.class, variantClass);
    }

    /**
     * Returns the tail of the first incoming Variant edge at target, read as that target's
     * archetype.
     */
    public <V extends DbVertex>DbVertex getArchetype(final V target) {
        return getSource(Variant.class, target);
    }

    public <V extends DbVertex>V getArchetype(final Class<V> archetypeClass) {
        return getSource(Variant.class, archetypeClass);
    }

    /**
     * Removes the first Variant link whose head is the given variant and returns that vertex, or
     * null when no link matched.
     */
    protected <V extends DbVertex>V removeVariantLinks(final V variant) {
        return removeLink(Variant.class, variant);
    }

    /**
     * The class argument selects the private overload, which drops every outgoing Variant edge to
     * vertices of exactly that class.
     */
    protected <V extends DbVertex>void unlinkVariants(final Class<V> variantClass) {
        removeVariantLinks(variantClass);
    }

    /**
     * The parameter is a vertex, despite its name; the result is the first Variant edge whose head
     * is that vertex.
     */
    protected <V extends DbVertex>Variant getVariantLink(final V variantClass) {
        List<? extends DbLink> links = getLinks(Variant.class, variantClass);
        return links.isEmpty() ? null : (Variant) links.get(0);
    }

    protected List<? extends Variant> getVariantLinks() {
        List<Variant> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Variant.class);
        dbLinks.forEach(l -> links.add((Variant) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Variant> getVariantLinks(final V variant) {

        List<Variant> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Variant.class, variant);
        dbLinks.forEach(l -> links.add((Variant) l));

        return links;
    }

    protected <V extends DbVertex>List<? extends Variant> getVariantLinks(final Class<V> variantClass) {

        List<Variant> links = new LinkedList<>();

        List<? extends DbLink> dbLinks = getLinks(Variant.class, variantClass);
        dbLinks.forEach(l -> links.add((Variant) l));

        return links;
    }

    protected <V extends DbVertex>Variant updateVariantLink(final V variant, final V newVariant) {
        return updateLink(Variant.class, variant, newVariant);
    }

    private <V extends DbVertex>Boolean removeVariantLinks(final Class<V> variantClass) {
        return removeLinks(Variant.class, variantClass);
    }
}
