/*
 * Population vertices are stored in the graph database and keyed by a descriptor string built from
 * a group name, a minimum and maximum age, and an age unit. create derives that descriptor,
 * returns any vertex that already has it, and otherwise builds a new vertex through
 * dbInitializer_c and fills in its properties. parseXML reads nested populations, population,
 * group and ageRange elements and passes each complete entry to create. xmlExportEssence writes
 * those same tags back, so exported output can be read in again. Every user-defined population
 * shares one fixed descriptor, so they all resolve to a single vertex.
 */
package org.prisavel.cuttingboard.model.diet;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Population consists of a group name, a minimum age, a maximum age, and the unit of those ages.
 */
@GraphElement
public final class Population extends DbVertex {
    /**
     * Because lookupClass returns the enclosing class, title_c is "Population" and is used both as
     * the log title and as the initial descriptor.
     */
    private static final Class<Population> class_c = (Class<Population>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    public static final String title_c = class_c.getSimpleName();

    /**
     * Any create call with userDefined true looks up this one descriptor, so later calls get back
     * the first vertex made this way, whatever ages they pass.
     */
    private static final String userDescriptor_c = "SINGLETON." + title_c + ".User";
    /**
     * This runs only when create(dbInitializer_c) makes a brand-new vertex, and it seeds every
     * property with a placeholder. create(String, Integer, Integer, String, Boolean) then
     * overwrites all five, setting the descriptor last.
     */
    private static final ClassInitializer<Population> dbInitializer_c = new DbClassInitializer<Population>(Population.class) {
        @Override
        public void initalize(Population frame) {
            frame.setDescriptor(title_c);
            frame.setSection("");
            frame.setMinimumAge(-1);
            frame.setMaximumAge(-1);
            frame.setAgeUnit("");
        }
    };


    @Override
    public String getTitle() { return title_c; }

    @Override
    public Logger getLogger() { return logger_c; }

    /**
     * This triggers an update to the Population's Descriptor.
     */
    public void updateDescriptor() {
        // The descriptor is rebuilt from the stored section and ages through the Amount overload,
        // which takes the unit from the minimum age. If the section is blank, the descriptor
        // becomes null. Both ages must be set, because the Amt getters unbox them.
        setDescriptor(generateDescriptor(getSection(), getMinimumAgeAmt(), getMaximumAgeAmt()));
    }

    public String getSection() { return getProperty("section"); }
    public void setSection(String section) { setProperty("section", section); }

    public Integer getMinimumAge() { return getProperty("minimumAge"); }
    public void setMinimumAge(Integer age) { setProperty("minimumAge", age); }
    /**
     * Unboxes the stored Integer, so a null minimumAge throws a NullPointerException. The Amount
     * is built from the stored ageUnit string.
     */
    public Amount getMinimumAgeAmt() { return AmountFactory.createTime(getMinimumAge().doubleValue(), getAgeUnit()); }
    /**
     * The cast truncates toward zero, so 2.7 is stored as 2. The Amount's own unit is not saved,
     * and ageUnit keeps its current value.
     */
    public void setMinimumAgeAmt(Amount age) { setProperty("minimumAge", (int) age.getValue().floatValue()); }

    public Integer getMaximumAge() { return getProperty("maximumAge"); }
    public void setMaximumAge(Integer age) { setProperty("maximumAge", age); }
    /**
     * Behaves like getMinimumAgeAmt, but for maximumAge.
     */
    public Amount getMaximumAgeAmt() { return AmountFactory.createTime(getMaximumAge().doubleValue(), getAgeUnit()); }
    public void setMaximumAgeAmt(Amount age) { setProperty("maximumAge", (int) age.getValue().floatValue()); }

    public String getAgeUnit() { return getProperty("ageUnit"); }
    public void setAgeUnit(String unitName) { setProperty("ageUnit", unitName); }

    @Override
    public String toString() { return "Population: " + getDescriptor(); }

    /**
     * Lists the raw stored properties rather than the descriptor that toString shows. Unset values
     * are appended as the text "null".
     */
    public String stringify() {
        StringBuffer sb = new StringBuffer(class_c.getSimpleName());
        sb.append(" [");
        sb.append("group = "); sb.append(getSection());
        sb.append(", minAge = "); sb.append(getMinimumAge());
        sb.append(", maxAge = "); sb.append(getMaximumAge());
        sb.append(", unitName = "); sb.append(getAgeUnit());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Look up the Population by its descriptor and create it if none exists.
     * @return
     * A new Population or reference to one already in db.
     */
    public static Population create(String group, Integer minimumAge, Integer maximumAge, String ageUnitName, Boolean userDefined) {
        // The chosen descriptor serves as both the lookup key and the identity stored on a new
        // vertex.
        String descriptor = null;
        if (userDefined) {
            descriptor = userDescriptor_c;
        } else {
            // The generated descriptor is null when the group is blank, either age is null or the
            // unit name is blank.
            descriptor = generateDescriptor(group, minimumAge, maximumAge, ageUnitName);
        }
        // When a vertex with this descriptor already exists, it is returned as is, and the group,
        // ages and unit passed in are ignored.
        Population population = get(descriptor);
        if (population == null) {
            // The initializer's placeholders are replaced here. The descriptor is written after
            // the components it was derived from.
            population = create(dbInitializer_c);
            population.setSection(group);
            population.setMinimumAge(minimumAge);
            population.setMaximumAge(maximumAge);
            population.setAgeUnit(ageUnitName);
            population.setDescriptor(descriptor);
        }
        return population;
    }

    /**
     * Return the Population known (identified) by the descriptor specified, or null if none found.
     */
    public static Population get(String descriptor) { return DbGraphIf.get(Population.class, descriptor); }

    /**
     * @return
     * Find all Population records.
     */
    public static List<Population> getAll() {
        // Copies the inherited collection into a List in whatever order getAll returns.
        return getAll(class_c).stream().collect(Collectors.toList());
    }

    /**
     * @return
     * Find all Population records, sorted by descriptor.
     */
    public static List<Population> getAllSorted() {
        // Ordered by the stored descriptor property, which fixes the order used by
        // exportXmlPopulations.
        return DbGraphIf.getAllSortedBy(class_c, "descriptor").stream()
                .map(d -> d)
                .collect(Collectors.toList());
    }

    /**
     * Returns true when the sections match exactly (case-sensitive) and this age range lies
     * inclusively inside p's range. For example, 2-5 years inside 1-10 years is true, while 0-5
     * against 1-10 is false because 0 is less than 1. The getSection of this population must not
     * be null.
     */
    public boolean belongsTo(Population p) {
        return (getSection().equals(p.getSection())
                && !getMinimumAgeAmt().isLessThan(p.getMinimumAgeAmt())
                && !getMaximumAgeAmt().isGreaterThan(p.getMaximumAgeAmt())
        );
    }


    /**
     * Create a description of the Population from the components passed.
     * @param group
     * Group name
     * @param minimimAge
     * Minimum age; its unit is used as the age unit
     * @param maximumAge
     * Maximum age
     * @return Generated description
     */
    private static String generateDescriptor(String group, Amount minimimAge, Amount maximumAge) {
        // Returns null unless the group is non-blank and both Amounts are present. The values are
        // truncated with intValue, and only the minimum's unit name is used.
        String descriptor = null;
        if (Strings.isNotBlank(group) && minimimAge != null && maximumAge != null) {
            descriptor = generateDescriptor(group, minimimAge.getValue().intValue(), maximumAge.getValue().intValue(), minimimAge.getUnitName());
        }
        return descriptor;
    }
    /**
     * Builds the capitalized group, a space, the range and a space, then the unit name. For group
     * "children" with ages 1 and 3 in "years", this gives the capitalized group followed by " 1-3
     * years". When min equals max, only one number is written, as in " 1 years".
     */
    private static String generateDescriptor(String group, Integer minimimAge, Integer maximumAge, String unitName) {
        String descriptor = null;
        if (Strings.isNotBlank(group)
                && minimimAge != null
                && maximumAge != null
                && Strings.isNotBlank(unitName)) {
            descriptor = LanguageReference.capitalize(group)
                    + " "
                    + minimimAge.toString()
                    + ((minimimAge.equals(maximumAge))
                    ? ""
                    : "-" + maximumAge.toString()
            )
                    + " "
                    + unitName;
        }
        return descriptor;
    }


    /**
     * IMPORT INTERFACE
     */
    static Set<Population> parseXML(XmlImportable parent, XMLEventReader xmlEventReader) throws XMLStreamException {
        // The LinkedHashSet keeps populations in the order they were read.
        Set<Population> populations = new LinkedHashSet<Population>();
        Boolean finished = false;
        XMLEvent xmlEvent;

        // These variables live across every population element in the stream. The age fields are
        // reset at each ageRange, but group is not reset between populations.
        String group = null;
        String min = null;
        String max = null;
        Integer minimumAge = null;
        Integer maximumAge = null;
        String ageUnitName = null;

        // Consumes events until the closing populations tag or the end of input. Only population
        // start elements are acted on here.
        while (!finished && xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();
            String tag = null;
            if  (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);
                if (tag.equals("population")) {
                    Population population = null;
                    Boolean finishedPopulation = false;
                    // Reads the children of one population element until its closing tag.
                    while (!finishedPopulation && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();
                        if  (xmlEvent.isStartElement()) {
                            tag = XmlImportable.readStartTag(xmlEvent);
                            if (tag.equals("group")) {
                                group = XmlImportable.read(xmlEventReader, "");
                            } else if (tag.equals("ageRange")) {
                                min = null;
                                max = null;
                                minimumAge = null;
                                maximumAge = null;
                                ageUnitName = null;
                                Boolean finishedRange = false;
                                // Reads the children of ageRange until its closing tag.
                                while (!finishedRange && xmlEventReader.hasNext()) {
                                    xmlEvent = xmlEventReader.nextEvent();
                                    if  (xmlEvent.isStartElement()) {
                                        tag = XmlImportable.readStartTag(xmlEvent);
                                        if (tag.equals("minimum")) {
                                            min = XmlImportable.read(xmlEventReader, "");
                                        } else if (tag.equals("maximum")) {
                                            max = XmlImportable.read(xmlEventReader, "");
                                        } else if (tag.equals("unitName")) {
                                            // Ages are converted only when unitName is read, using
                                            // whatever minimum and maximum were read before it
                                            // within this ageRange.
                                            ageUnitName = XmlImportable.read(xmlEventReader, "");

                                            Amount minAge = AmountFactory.createTime(min, ageUnitName);
                                            Amount maxAge = AmountFactory.createTime(max, ageUnitName);
                                            if (minAge != null) {
                                                // The raw text goes to Integer.valueOf, which throws
                                                // NumberFormatException for anything that is not an
                                                // integer string, such as "1.5".
                                                minimumAge = Integer.valueOf(min);
                                                // The raw unit text is replaced by the name of the
                                                // unit the minimum Amount resolved to, so the
                                                // descriptor uses that name. The maximum's unit is
                                                // not consulted.
                                                ageUnitName = minAge.getUnit().getName();
                                            }
                                            if (maxAge != null) {
                                                maximumAge = Integer.valueOf(max);
                                            }
                                        }
                                    } else if  (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);
                                        if (tag.equals("ageRange")) {
                                            finishedRange = true;
                                        }
                                    }
                                } // while (!finishedRange && xmlEventReader.hasNext()) {
                            } // else if (tag.equals("ageRange")) {
                        } else if  (xmlEvent.isEndElement()) {
                            tag = XmlImportable.readEndTag(xmlEvent);
                            if (tag.equals("population")) {
                                // All four values must be present. Otherwise the raw strings are
                                // reported through pegImportError and parsing carries on with the
                                // next population instead of throwing.
                                if (Strings.isNotBlank(group)
                                        && minimumAge != null
                                        && maximumAge != null
                                        && ageUnitName != null) {
                                    // Passing false means the generated descriptor is used, so
                                    // importing a population that already exists returns and
                                    // reuses its vertex.
                                    population = create(group, minimumAge, maximumAge, ageUnitName, false);
                                    population.setResident(true);
                                    populations.add(population);
                                } else {
                                    parent.pegImportError( logger_c
                                                         , DietaryReference.title_c
                                                         , title_c
                                                         , "null, blank, empty, or invalid"
                                                         , Arrays.asList( new Pair<String, Object>("group", group)
                                                                        , new Pair<String, Object>("minimum", min)
                                                                        , new Pair<String, Object>("maximum", max)
                                                                        , new Pair<String, Object>("unitName", ageUnitName)
                                                                        )

                                             );
                                }
                                // The inner loop ends at the closing population tag whether or not
                                // a vertex was created.
                                finishedPopulation = true;
                            }
                        }
                    } // while (!finishedPopulation && xmlEventReader.hasNext()) {
                }
            } else if  (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                if (tag.equals("populations")) {
                    // The guard skips building the argument array, including the set's string
                    // form, when debug logging is off.
                    if (logger_c.isDebugEnabled()) {
                        logger_c.debug("Finished processing {} [errors = {}, size = {}] = {}", "populations", parent.getErrors(), populations.size(), populations);
                    }
                    finished = true;
                }
            }
        }
        return populations;
    }


    /**
     * EXPORT INTERFACE
     */
    void xmlExportEssence(XmlAbled parent, Integer numTabs) throws Exception {
        // Only the start tag is indented, by numTabs. All children follow with no tabs or line
        // breaks, and a single line break comes after the closing tag, so each population takes
        // one line.
        parent.createStartElement("", "", "population", numTabs, XmlAbled.noEol_c);
        parent.createNodeCompact("group", getSection(), XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createStartElement("", "", "ageRange", XmlAbled.noTab_c, XmlAbled.noEol_c);
        // String.valueOf turns an unset age into the text "null", which Integer.valueOf would
        // reject on import.
        parent.createNodeCompact("minimum", String.valueOf(getMinimumAge()), XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("maximum", String.valueOf(getMaximumAge()), XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createNodeCompact("unitName", getAgeUnit(), XmlExportable.noTab_c, XmlExportable.noEol_c);
        parent.createEndElement("", "", "ageRange", XmlAbled.noTab_c, XmlAbled.noEol_c);
        parent.createEndElement("", "", "population", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }

    /**
     * Wraps every population, sorted by descriptor, in a populations element, with each entry
     * indented one tab.
     */
    static void exportXmlPopulations( XmlAbled parent) throws Exception {
        parent.createStartElement("", "", "populations", XmlExportable.noTab_c, XmlExportable.oneEol_c);
        for (Population p : getAllSorted()) {
            p.xmlExportEssence(parent, XmlExportable.oneTab_c);
        }
        parent.createEndElement("", "", "populations", XmlExportable.noTab_c, XmlExportable.oneEol_c);
    }
}
