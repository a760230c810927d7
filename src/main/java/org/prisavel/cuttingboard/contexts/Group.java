/*
 * Represents one nutrient group as a database vertex in a tree. The parent link is kept through
 * getGroup and addGroup, and child groups and nutrients are stored as members. A comment and a set
 * of attribute strings are stored as vertex properties. Counts, nutrient collections, the tree
 * dump and descendant lists are built by recursing over child groups. Export writes one XML class
 * element per group, with the filename, element name, id counter and writer shared with the
 * NutrientReference singleton.
 */
package org.prisavel.cuttingboard.contexts;

import com.syncleus.ferma.ClassInitializer;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventWriter;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Group  extends DbVertex implements XmlAbled {

    //  attributes
    private static final Class<Group> class_c = (Class<Group>) MethodHandles.lookup().lookupClass();

    public static final String managedName_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    /**
     * Runs for vertices made through create(). It sets the descriptor to the simple class name, an
     * empty comment and an empty attribute set, so getAttributes finds a stored set to copy from
     * the start.
     */
    private static final ClassInitializer<Group> dbInitializer_c = new DbClassInitializer<Group>(Group.class) {
        @Override
        public void initalize(Group g) {
            g.setDescriptor(Group.title_c);
            g.setComment("");
            g.setAttributes(new LinkedHashSet<String>());
        }
    };

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public Boolean isNotable() {
        return Boolean.FALSE;
    }

    public String getImportFilename(String qualifier) { return ""; }
    /**
     * The XML plumbing forwards to NutrientReference, so group elements are written through the
     * same writer and numbered from the same id sequence. The setters in this block do nothing.
     */
    public String getExportFilename() { return NutrientReference.getInstance().getExportFilename(); }
    public void setExportFilename(String filename) {}
    public String getExportAllFilename(String qualifier) { return NutrientReference.getInstance().getExportAllFilename(qualifier); }
    public String getXmlDtd() { return null; }
    public String getClassElementName() { return NutrientReference.getInstance().getClassElementName(); }
    public Integer getNextObjectId() { return NutrientReference.getInstance().getNextObjectId(); }
    public void setObjectId(Integer id) {}
    public XMLEventWriter getXMLEventWriter() { return NutrientReference.getInstance().getXMLEventWriter(); }
    public void setXMLEventWriter(XMLEventWriter writer) {}
    public void registerXmlParser() {}
    public String getProvisioningXmlFilename() { return null; }
    public List<? extends XmlImportable> importEssenseXml(InputStream is) { return null; }

    /**
     * Writes a single class element. A group without a parent is treated as the root: it gets the
     * parent descriptor "Root", a fixed description in place of its stored comment, and an extra
     * XML comment.
     */
    public void exportEssenceXml() throws Exception {
        final String descriptor = getDescriptor();
        final Group parent = getParent();
        final String parentDescriptor;
        final String comment;
        if (parent == null) {
            parentDescriptor = "Root";
            comment = "A substance that promotes growth, provides energy, and maintains life. This collection is a best effort attempt to order nutrients primarily according to nutritional function (with some fallback to chemical structure, health impact).";
        } else {
            parentDescriptor = parent.getDescriptor();
            comment = getComment();
        }

        createStartElement("", "", "class", oneTab_c, oneEol_c);
        if (parent == null) { // emit notation for ignored root-element
                createComment(" This node MUST always exist within the CuttingBoard.NutrientReference hierarchy ", twoTabs_c, oneEol_c);
        }
        createNodeCompact("descriptor", descriptor, twoTabs_c, oneEol_c);
        createNodeCompact("parentDescriptor", parentDescriptor, twoTabs_c, oneEol_c);
        // The comment element is left out when the comment is blank.
        if (Strings.isNotBlank(comment)) {
            createNodeCompact("comment", comment, twoTabs_c, oneEol_c);
        }
        // anyAttributes is checked again before the end tag, so the properties start and end tags
        // stay paired as long as the attributes are not changed during export.
        if (anyAttributes()) {
            createStartElement("", "", "properties", twoTabs_c, noEol_c);
        }
        for (String tag : getAttributes()) {
            createNodeCompact("property", tag, noTab_c, noEol_c);
        }
        if (anyAttributes()) {
            createEndElement("", "", "properties", noTab_c, oneEol_c); // properties
        }
        createEndElement("", "", "class", oneTab_c, oneEol_c); // class
    }


    public String toString() { return getDescriptor(); }

    /**
     * Builds comma lists of nutrient and child-group descriptors; for example, nutrients A and B
     * give "nutrients(A,B)". After the summary it appends each child's toString, which returns
     * only the descriptor.
     */
    public String Stringify() {
        Boolean first = true;
        Group parent = getParent();
        String nutrientsStr = "";
        Set<? extends Nutrient> ns = getNutrients();
        for (Nutrient n : ns) {
            if (first) {
                first = false;
            } else {
                nutrientsStr = nutrientsStr + ",";
            }
            nutrientsStr = nutrientsStr + n.getDescriptor();
        }
        String childrenStr = "";
        Set<? extends Group> children = getMembers(Group.class);
        first = true;
        for (Group g : children) {
            if (first) {
                first = false;
            } else {
                childrenStr = childrenStr + ",";
            }
            childrenStr = childrenStr + g.getDescriptor();
        }
        String s = Lit.eol_c + "Descriptor: " + getDescriptor()
                + "; nutrients(" + nutrientsStr + ")"
                + "; comment: " + getComment()
                + "; attributes: " + Utility.out(getAttributes())
                + "; parent("+(parent == null ? "[null]" : parent.getDescriptor())+"); children(" + childrenStr + ");";
        for (Group n : children) {
            s += n.toString();
        }
        return s;
    }

    // GUI DISPLAY HELPERS

    // Columns following the name column show the remaining property values.
    static public List<String> getPropertyDescriptors() {
        return new ArrayList<>( Arrays.asList( "Properties", "Comment"));
    }

    public List<String> getPropertyData() {
        return new ArrayList<>( Arrays.asList( getAttributesDisplayable(), getComment()));
    }

    public Set<? extends Nutrient> getNutrients() {
        return getMembers(Nutrient.class);
    }
    public Nutrient getNutrient(String descriptor) {
        return getMember(Nutrient.class, descriptor);
    }
    /**
     * Both setNutrient and addNutrient only add a membership, and neither removes existing
     * nutrients.
     */
    public void setNutrient(Nutrient nutrient) {
        addMember(nutrient);
    }
    public void addNutrient(Nutrient nutrient) {
        addMember(nutrient);
    }
     public Integer getNutrientCount() {
        return getMembers(Nutrient.class).size();
    }

    /**
     * Own nutrients plus every descendant's. For example, 2 here and 3 in one child give 5.
     */
    public Integer getNutrientCountInTree() {
        Integer numNutrients = getNutrientCount();
        for (Group g : getChildGroups()) {
            numNutrients += g.getNutrientCountInTree();
        }
        return numNutrients;
    }
    public String getComment() {
        return getProperty("comment");
    }
    public void setComment(String comment) {
        setProperty("comment", comment);
    }

    /**
     * Copies the stored set into a new HashSet, so changing the result does not touch the vertex
     * until setAttributes is called, and iteration order is not kept. The method expects the
     * property to exist, as the initializer ensures.
     */
    public Set<String> getAttributes() {
		Set<String> attributes = new HashSet<>();
        Set<Object> os = getProperty("attributes");
        os.forEach(v -> attributes.add((String)v));
		return attributes;
	}
	public void setAttributes(Set<String> attributes) {
        setProperty("attributes", attributes);
    }
	/**
	 * Read-modify-write on the whole set. The result follows Set.add, so adding a duplicate
	 * returns false and leaves the set unchanged.
	 */
	public boolean addAttribute(String attribute) {
		Set<String> as = getAttributes();
		Boolean success = as.add(attribute);
		setAttributes(as);
		return success;
	}
	public boolean removeAttribute(String attribute) {
		Set<String> as = getAttributes();
		Boolean success = as.remove(attribute);
		setAttributes(as);
		return success;
	}
	public void clearAttributes() {
 		Set<String> as = getAttributes();
		as.clear();
		setAttributes(as);
    }
    private Boolean anyAttributes() { return !getAttributes().isEmpty(); }
    public Boolean isAttribute(String a) {
        return getAttributes().contains(a);
    }
    /**
     * Skips blank entries and joins the rest with ", "; for example, {"a", "", "b"} gives "a, b",
     * in HashSet order.
     */
    public String getAttributesDisplayable() {
        StringBuffer sb = new StringBuffer();
        for (String a : getAttributes()) {
            if (Strings.isNotBlank(a)) {
                if (sb.length() > 0) { sb.append(", "); }
                sb.append(a);
            }
        }
        return sb.toString();
    }

    public Group getParent() {
        return (Group) getGroup();
    }

    /**
     * Reports success when addGroup returns a non-null result.
     */
    public Boolean setParent(Group parent) {
        return addGroup(parent) != null;
    }

    /**
     * Both parents must be non-null; otherwise an error is logged and false is returned. The group
     * is unlinked from the old parent first, and the result reflects only the add to the new
     * parent.
     */
    public Boolean switchParent(Group oldParent, Group newParent) {
        Boolean success = false;
        if (oldParent == null || newParent == null) { // ignore meaningless attempt
            if (logger_c.isErrorEnabled()) {
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "oldParent", Utility.out(oldParent), "newParent", Utility.out(newParent)));
            }
        } else {
            oldParent.unlinkChild(this);
            success = newParent.addChild(this);
        }
        return success;
    }

    public Set<? extends Group> getChildGroups() {
        return getMembers(Group.class);
    }

    public void setChildGroups(Set<? extends Group> children) {
        children.forEach(c -> addMember(c));
    }

    /**
     * Returns every member, nutrients and groups alike, so childless is true only when there are
     * neither.
     */
    public Set<? extends DbVertex> getChildren() {
        return getMembers();
    }

    public Boolean childless() {
        return getChildren().isEmpty();
    }

    /**
     * A null child is logged and gives false, with nothing linked.
     */
    public Boolean addChild(Group child) {
        Boolean success = false;
        if (child != null) {
            success = (addMember(child) != null) ? true : false;
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "child"));
            }
        }
        return success;
    }

    private void unlinkChild(DbVertex child) {
        if (child != null) {
            unlinkMember(child);
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "child"));
            }
        }
    }

    /**
     * Only child-group members are unlinked; nutrient memberships remain.
     */
    public void unlinkChildren() {
        Set<? extends Group> cs = getChildGroups();
        cs.forEach(c -> unlinkChild(c));
    }

    /**
     * Depth-first pre-order: each group is added before its children. With a LinkedHashSet the
     * result keeps that order, and a repeated group is not added twice, although its subtree is
     * walked again.
     */
    public static void getAllChildren(Group parent, Set<Group> orderedChildren) {
        orderedChildren.add( parent);
        parent.getChildGroups().forEach(c -> getAllChildren( c, orderedChildren));
    }

    /**
     * Each entry is fetched again by its descriptor, so the list holds the stored vertex found
     * under that name.
     */
    public static List<? extends XmlExportable> getAll(Set<Group> orderedChildren) {
        return orderedChildren.stream().map( g -> Group.get( g.getDescriptor())).collect( Collectors.toList());
    }

    /**
     * Counts descendants only, not this group. For example, 2 children, one with 3 children of its
     * own, give 2 + 3 = 5.
     */
    public Integer getCountInTree() {
        Set<? extends Group> gs = getChildGroups();

        Integer groupCount = gs.size();
        for (Group g : gs) {
            groupCount += g.getCountInTree();
        }
        return groupCount;
    }

    /**
     * Only a group with no members of any kind is discarded; otherwise nothing is removed and
     * false is returned.
     */
    public Boolean discard(Boolean notify) {
        Boolean success = false;
        if (childless()) {
            success = super.discard(notify);
        }
        return success;
    }

    /**
     * The LinkedHashSet drops a nutrient reached through more than one group. Own nutrients come
     * first, then each child subtree's nutrients in depth-first order.
     */
    public Collection<Nutrient> getAllNutrients() {
        Collection<Nutrient> nutrients = new LinkedHashSet<>(Arrays.asList());
        Set<? extends Nutrient> ns = getNutrients();
        ns.forEach( n -> nutrients.add( n));
        for (Group g : getChildGroups()) {
            g.getAllNutrients().forEach( n -> nutrients.add( n));
        }
        return nutrients;
    }

    /**
     * Dumps the tree from start, not from this group. A null start gives "[null]".
     */
    public String getTree(Group start) {
        String content = "[null]";
        if (start != null) {
            StringBuilder sb = new StringBuilder("");
            appendTree(start, sb);
            content = sb.toString();
        }
        return content;
    }

    /**
     * One line per group, for example "Veg  children [ nutrients [A, B]  groups [C] ] ", then the
     * same for each child group on the following lines. A group with no nutrients and no child
     * groups prints only its descriptor.
     */
    private StringBuilder appendTree(Group start, StringBuilder sb) {

        if (start != null && sb != null) {

            Boolean first = true;

            sb.append(Lit.eol_c + start.getDescriptor());
            Set<? extends Nutrient> nutrients = start.getNutrients();
            Set<? extends Group> childrenGroups = start.getMembers(Group.class);
            Boolean anyNutrients = !nutrients.isEmpty();
            Boolean anyChildrenGroups = !childrenGroups.isEmpty();

            if ( anyNutrients || anyChildrenGroups) {
                sb.append("  children [");
                if (anyNutrients) {
                    for (Nutrient n : nutrients) {
                        if (first) {
                            first = false;
                            sb.append(" nutrients [" + n.getDescriptor());
                        } else {
                            sb.append(", " + n.getDescriptor());
                        }
                    }
                    sb.append("] ");
                }
                if (anyChildrenGroups) {
                    // first is reset so that the group list opens with its own label and bracket.
                    first = true;
                    for (Group g : childrenGroups) {
                        if (first) {
                            first = false;
                            sb.append(" groups [" + g.getDescriptor());
                        } else {
                            sb.append(", " + g.getDescriptor());
                        }
                    }
                    sb.append("] ");
                }
                sb.append("] ");
            }

            childrenGroups.forEach( c -> appendTree( c, sb));
        }
        return sb;
    }


    /**
     * Holder class: the instance is built the first time getInstance touches it. It is made with
     * new rather than create(), so the database initializer does not run for it.
     */
    private static class SingletonSupport {
        private static final Group singleInstance = new Group();
    }


    public static Group getInstance() {
        return SingletonSupport.singleInstance;
    }

    /**
     * New vertices go through the initializer above.
     */
    public static Group create() {
        return DbVertex.create(dbInitializer_c);
    }

    public static Group get(String descriptor) {
        return DbVertex.get(class_c, descriptor);
    }

    public static Group getCaseInsensitive(String descriptor) {
        return DbVertex.getCaseInsensitive(class_c, descriptor, Boolean.FALSE);
    }

    /**
     * Copies the stored groups into a new list.
     */
    public static List<Group> getAll() {
        return getAll( class_c).stream().collect(Collectors.toList());
    }
}
