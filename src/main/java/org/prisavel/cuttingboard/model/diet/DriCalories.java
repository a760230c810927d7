/*
 * Stores, imports and exports daily calorie reference values for one population as a graph vertex.
 * Each vertex holds three Dri values: sedentary, moderately active and active. The create methods
 * first look up an existing vertex by a descriptor built from the class title and the population.
 * They create a new vertex through the initializer only when none is found, then overwrite its
 * values. getCalories picks one of the three values from the user's activity-level preference.
 * parseXML reads a calories element into vertices and into the DriContainer singleton, and
 * xmlExportEssence writes the same tag structure back, so the two must stay in step.
 */
package org.prisavel.cuttingboard.model.diet;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.contexts.view.DriCalorieLine;
import org.prisavel.cuttingboard.contexts.view.DriNutrientLineIf;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbDriVertex;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphElement
public class DriCalories extends DbDriVertex implements DriDemographical {
    protected static String   exportFilename   = "";
    protected static Integer  objectId         = 0;
    protected static XMLEventWriter xmlEventWriter = null;

    /**
     * The lookup class is this class itself; it drives the logger, the title and every graph query
     * below.
     */
    private static final Class<DriCalories> class_c = (Class<DriCalories>) MethodHandles.lookup().lookupClass();
    private static final Logger logger_c  = LoggerFactory.getLogger(class_c);

    /**
     * Used as the descriptor prefix in generateDescriptor and as the default descriptor of a fresh
     * vertex.
     */
    public static final String title_c = class_c.getSimpleName();
    /**
     * Runs on every newly created vertex and fills all three values with Dri.getUnavailable(). The
     * Integer setters depend on this because they read the existing Dri before changing it.
     */
    private static final ClassInitializer<DriCalories> dbInitializer_c = new DbClassInitializer<>(class_c) {
        @Override
        public void initalize(final DriCalories frame) {
            frame.setDescriptor(title_c);
            frame.setCaloriesSedentary(Dri.getUnavailable());
            frame.setCaloriesModeratelyActive(Dri.getUnavailable());
            frame.setCaloriesActive(Dri.getUnavailable());
        }
    };

    /**
     * The population is linked as a possession of the vertex rather than stored as a property.
     */
    @Override
    public Population getPopulation() {
        return getPossession(Population.class);
    }
    @Override
    public void setPopulation(final Population p) {
        addPossession(p);
    }

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public DriNutrientLineIf createDisplayLine() {
        return DriCalorieLine.create(this);
    }

    /**
     * These string keys are the graph property names; getQuantity can read the same keys directly.
     */
    public Dri getCaloriesSedentary() {
        return getProperty("caloriesSedentary");
    }
    public void setCaloriesSedentary(final Dri calories) {
        setProperty("caloriesSedentary", calories);
    }
    public Dri getCaloriesModeratelyActive() {
        return getProperty("caloriesModeratelyActive");
    }
    public void setCaloriesModeratelyActive(final Dri calories) {
        setProperty("caloriesModeratelyActive", calories);
    }
    public Dri getCaloriesActive() {
        return getProperty("caloriesActive");
    }
    public void setCaloriesActive(final Dri calories) {
        setProperty("caloriesActive", calories);
    }

    /**
     * The float daily value is truncated by intValue, so 2199.9 becomes 2199. A missing property
     * throws NullPointerException here.
     */
    public Integer getSedentary() {
        return this.getCaloriesSedentary().getDailyValueQuantity().intValue();
    }
    /**
     * Changes the daily value of the stored Dri, then writes that Dri back under the same key so
     * the vertex property holds the new value.
     */
    public void setSedentary(final Integer calories) {
        final Dri n = this.getCaloriesSedentary();
        n.setDailyValue(calories.floatValue());
        this.setCaloriesSedentary(n);
    }

    public Integer getModeratelyActive() {
        return this.getCaloriesModeratelyActive().getDailyValueQuantity().intValue();
    }
    public void setModeratelyActive(final Integer calories) {
        final Dri n = this.getCaloriesModeratelyActive();
        n.setDailyValue(calories.floatValue());
        this.setCaloriesModeratelyActive(n);
    }

    public Integer getActive() {
        return this.getCaloriesActive().getDailyValueQuantity().intValue();
    }
    public void setActive(final Integer calories) {
        final Dri n = this.getCaloriesActive();
        n.setDailyValue(calories.floatValue());
        this.setCaloriesActive(n);
    }

    /**
     * The section and the age bounds come from the linked population, so these calls fail when no
     * population is attached.
     */
    public String getSection() {
        return this.getPopulation().getSection();
    }
    public Amount getMinimimAge() {
        return this.getPopulation().getMinimumAgeAmt();
    }
    public Amount getMaximumAge() {
        return this.getPopulation().getMaximumAgeAmt();
    }


    /**
     * Calling this twice for the same population returns the same vertex, holding the second
     * call's three values. The descriptor and population are set only on a new vertex. The values
     * are written through the Integer setters, so the existing Dri objects are kept and only their
     * daily values change.
     */
    public static DriCalories create(final Population population, final Integer sedentary, final Integer moderatelyActive, final Integer active) {
        final String descriptor = DriDemographical.generateDescriptor(title_c, population);
        DriCalories d = DriCalories.getDriCalories(descriptor);
        if (d == null) {
            d = DbVertex.create(dbInitializer_c);

            d.setDescriptor(descriptor);
            d.setPopulation(population);
        }
        d.setSedentary(sedentary);
        d.setModeratelyActive(moderatelyActive);
        d.setActive(active);

        return d;
    }
    /**
     * Unlike the Integer overload, this replaces whole Dri objects, matched by exact descriptor.
     * Items with any other descriptor are ignored. A level with no matching item keeps its earlier
     * value, or the unavailable placeholder on a new vertex.
     */
    public static DriCalories create(final Population population, final LinkedList<Dri> items) {
        final String descriptor = DriDemographical.generateDescriptor(title_c, population);
        DriCalories d = DriCalories.getDriCalories(descriptor);
        if (d == null) {
            d = DbVertex.create(dbInitializer_c);

            d.setPopulation(population);
            d.setDescriptor(descriptor);
        }

        for (final Dri i : items) {
            if (i.getDescriptor().equals("Sedentary")) {
                d.setCaloriesSedentary(i);
            } else if (i.getDescriptor().equals("ModeratelyActive")) {
                d.setCaloriesModeratelyActive(i);
            } else if (i.getDescriptor().equals("Active")) {
                d.setCaloriesActive(i);
            }
        }

        return d;
    }

    /**
     * Reads a raw property by any name, including the three calorie keys.
     */
    public Float getQuantity(final String nutrientName) {
        return getProperty(nutrientName);
    }

    /**
     * Copies the graph query result into a new list.
     */
    public static List<DriCalories> getAll() {
        return getAll(class_c).stream().collect(Collectors.toList());
    }

    /**
     * A null descriptor returns null without querying the graph.
     */
    private static DriCalories getDriCalories(final String descriptor) {
        return (descriptor == null)
                ? null
                : DbGraphIf.get(class_c, descriptor);
    }

    /**
     * Finds the vertex by population instead of by descriptor.
     */
    static DriCalories get(final Population p) {
        return getDriObject(class_c, p);
    }

    public static Boolean exists(final String descriptor) {
        return null != getDriCalories(descriptor);
    }


    /**
     * Casts to int, so 2400.7 becomes 2400. Returns null and logs a warning, naming what was
     * missing, when there is no Dri for the population or the Dri has no daily value.
     */
    public static Integer getCaloriesQuantity(final Population p) {
        Integer calories = null;

        final Dri dri = getCalories(p);
        if (dri != null) {
            final Amount amount = dri.getDailyValue();
            if (amount != null) {
                calories = (int) amount.getValue().floatValue();
            } else if (logger_c.isWarnEnabled()) {
                logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
            }
        } else if (logger_c.isWarnEnabled()) {
            logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "calories"));
        }

        return calories;
    }

    /**
     * The preference is read on every call, so a change in activity level takes effect on the next
     * lookup. The result is null when the population has no vertex.
     */
    public static Dri getCalories(final Population p) {
        DriCalories driCalories;
        Dri dri = null;

        driCalories = DriCalories.get(p);
        if (driCalories != null) {
            final ActivityLevelEnum alEnum = ActivityLevelEnum.get(Preference.getInstance().getActivityLevel());
            switch(alEnum) {
                case active_c:
                    dri = driCalories.getCaloriesActive();
                    break;
                case moderatelyActive_c:
                    dri = driCalories.getCaloriesModeratelyActive();
                    break;
                case sedentary_c:
                    dri = driCalories.getCaloriesSedentary();
                    break;
                // An unmatched level is logged as an error, and dri stays null.
                default:
                    if (logger_c.isErrorEnabled()) logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID"), "alEnum", Utility.out(alEnum)));
            }
        }

        return dri;
    }

    /**
     *
     * <calories>
     * <sources/> <units/> <segments/>
     * </calories>
     *
     * @param parent
     * @param xmlEventReader
     * @return Set of DriCalories objects.
     * @throws XMLStreamException
     *
     */
    static Set<DriCalories> parseXML(final XmlImportable parent, final XMLEventReader xmlEventReader) throws XMLStreamException {
        // A LinkedHashSet keeps document order. A segment repeating a population resolves to the
        // same vertex, so it is added once.
        final Set<DriCalories> driCalories = new LinkedHashSet<>();
        String tag;
        XMLEvent xmlEvent;
        final DriContainer dc = DriContainer.getInstance();

        // Three nested loops each stop at their own end tag. The outer loop stops at the end of
        // calories, which leaves the reader just past that element for the caller.
        Boolean finished = false;
        tag = null;
        while(!finished && xmlEventReader.hasNext()) {
            xmlEvent = xmlEventReader.nextEvent();

            if(xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);

                // An empty sources list leaves the container's existing calorie sources untouched.
                if (tag.equals("sources")) {
                    final ArrayList<String> sources = XmlImportable.parseXMLSources(parent, xmlEventReader);

                    if (!sources.isEmpty()) {
                        dc.setCalorieSource(sources);
                    }
                } else if (tag.equals("units")) {
                    final LinkedList<Dri.NutrientUnit> units = Dri.parseXMLUnits(parent, xmlEventReader);

                    // Each unit's descriptor is registered in the container as a calorie name.
                    units.forEach(u -> dc.addCalorieName(u.descriptor()));
                } else if (tag.equals("segments")) {
                    Boolean finishedSegments = false;

                    while(!finishedSegments && xmlEventReader.hasNext()) {
                        xmlEvent = xmlEventReader.nextEvent();

                        if(xmlEvent.isStartElement()) {
                            tag = XmlImportable.readStartTag(xmlEvent);

                            if (tag.equals("segment")) {
                                // Reset for each segment, so values from one segment never carry
                                // into the next.
                                String populationName = null;
                                Population population = null;
                                LinkedList<Dri> items = null;

                                Boolean finishedSegment = false;
                                while(!finishedSegment && xmlEventReader.hasNext()) {
                                    xmlEvent = xmlEventReader.nextEvent();

                                    if (xmlEvent.isStartElement()) {
                                        tag = XmlImportable.readStartTag(xmlEvent);

                                        if (tag.equals("populationName")) {
                                            populationName = XmlImportable.read(xmlEventReader);
                                            // An unknown name gives a null population, which sends
                                            // this segment to the error branch when it ends.
                                            population = Population.get(populationName);
                                        } else if (tag.equals("items")) {
                                            items = Dri.parseXMLItems(parent, xmlEventReader);
                                        }


                                    } else if (xmlEvent.isEndElement()) {
                                        tag = XmlImportable.readEndTag(xmlEvent);

                                        // Nothing is created until the segment closes, because the
                                        // population and the items may appear in either order.
                                        if (tag.equals("segment")) {
                                            if ((population != null) && ((items != null) && !items.isEmpty())) {
                                                final DriCalories driC = DriCalories.create(population, items);
                                                // Marks the vertex as coming from the imported
                                                // reference data.
                                                driC.setResident(true);

                                                driCalories.add(driC);
                                            } else {
                                                // Rather than stopping, the bad segment is recorded
                                                // on the parent with both offending values, and
                                                // parsing continues with the next one.
                                                parent.pegImportError(logger_c, DietaryReference.title_c, title_c,
                                                        populationName, "null, blank, empty, or invalid",
                                                        Arrays.asList(new Pair<>("populationName", population), new Pair<>("items", items)));
                                            }
                                            finishedSegment = true;
                                        }
                                    }
                                }
                            }
                        } else if(xmlEvent.isEndElement()) {
                            tag = XmlImportable.readEndTag(xmlEvent);
                            // Ends the segments loop; further start tags are handled by the outer
                            // loop again.
                            if (tag.equals("segments")) {
                                finishedSegments = true;
                            }
                        }
                    }
                }
            } else if(xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);
                // Only the closing calories tag ends parsing; other end tags at this level are
                // skipped.
                if (tag.equals("calories")) {
                    if (logger_c.isDebugEnabled()) logger_c.debug("Finished processing {} [errors = {}, size = {}] = {}", "calories", parent.getErrors(), driCalories.size(), driCalories);
                   finished = true;
                }
            }
        }

        return driCalories;
    }

    /**
     * Writes sources, then units, then segments, which is the layout parseXML reads.
     */
    static void xmlExportEssence(final XmlAbled parent) throws Exception {
        parent.createStartElement("", "", "calories", XmlExportable.noTab_c, XmlAbled.oneEol_c);

        parent.exportSources(DriContainer.getInstance().getCalorieSource(), XmlExportable.oneTab_c);

        DriContainer dc = DriContainer.getInstance();
        // The calorie names collected during import are written back out as the units list.
        Dri.exportXmlUnits(parent, XmlExportable.oneTab_c, dc.getCalorieNames());

        parent.createStartElement("", "", "segments", XmlExportable.oneTab_c, XmlAbled.oneEol_c);
        // Sorted retrieval keeps the export order stable between runs.
        final List<DbAbled> ds = DbAbled.getAllSorted(class_c);
        for(DbAbled d : ds) {
            DriCalories dns = (DriCalories) d;
            parent.createStartElement("", "", "segment", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);

            final Population pop = dns.getPopulation();
            // A segment with no population gets no populationName element, and parseXML rejects
            // such a segment on re-import.
            if (pop != null) {
                parent.createNodeCompact("populationName", pop.getDescriptor(), XmlExportable.threeTabs_c, XmlExportable.oneEol_c);
            }

            parent.createStartElement("", "", "items", XmlAbled.threeTabs_c, XmlAbled.oneEol_c);

            // The three levels are always written in this fixed order. Import matches them by
            // descriptor, not by position.
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCaloriesSedentary());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCaloriesModeratelyActive());
            DriContainer.exportXmlNutrient(parent, XmlExportable.fourTabs_c, dns.getCaloriesActive());

            parent.createEndElement("", "", "items",  XmlAbled.threeTabs_c, XmlAbled.oneEol_c);

            parent.createEndElement("", "", "segment",  XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
        }
        // The closing tags mirror the opening ones, and their indent constants keep nesting depth
        // aligned in the output.
        parent.createEndElement("", "", "segments", XmlAbled.oneTab_c, XmlAbled.oneEol_c);

        parent.createEndElement("", "", "calories", XmlAbled.noTab_c, XmlAbled.oneEol_c);
    }
}
