/*
 * Defines a profile contract in which the optional properties default to zero or empty values,
 * plus static helpers that load profiles from the graph database and search them by keyword.
 * Implementations override only the accessors they store. copy moves all eight properties through
 * those accessors, so a setter left at its default drops the copied value. A keyword search
 * fetches every vertex inheriting from this interface, then matches uppercase tokens against each
 * profile's descriptor and source. discard does not remove anything itself; it fires a removal
 * event to the controllers.
 */
package org.prisavel.cuttingboard.interfaces.operation;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Profiled extends Pdfable, Named, XmlAbled {

  /**
   * The lookup class here is this interface itself, so the logger and the getInheritingProfiles
   * query are both keyed to Profiled.
   */
  static final Class<?>  class_c                = MethodHandles.lookup().lookupClass();
  static final String    className_c            = class_c.getName();
  static final String    title_c                = class_c.getSimpleName();
                                         
  static final Logger    logger_c               = LoggerFactory.getLogger(class_c);
  
  Boolean removalValidated();
  
  /**
   * The getters return zero or an empty string and the setters do nothing, so an implementation
   * overrides only the properties it actually keeps.
   */
  default Integer getPId() { return 0; }
  default void setPId(Integer i) {}
  default String getSource() { return ""; }
  default void setSource(String s) { }
  default String getEquivalentAmountsText() { return ""; }
  default void setEquivalentAmountsText(String a) { }
  default String getPortionsText() { return ""; }
  default void setPortionsText(String p) { }

  default String getDataType() { return ""; }
  default void setDataType(String dt) { }
  default String getIngredients() { return ""; }
  default void setIngredients(String i) { }
  default String getBrandOwner() { return ""; }
  default void setBrandOwner(String bo) { }
  default String getGtinUpc() { return ""; }
  default void setGtinUpc(String g) { }

  /**
   * Copy the supplied profile's values to this one
   * 
   * @param rhs to copy values from
   * @return this profile
   */
  default Profiled copy(Profiled rhs) {
    
    // Values are read through rhs's getters and written through this profile's setters, so a
    // property that either side leaves at its default ends up empty or unchanged.
    setPId(rhs.getPId());
    setSource(rhs.getSource());
    setEquivalentAmountsText(rhs.getEquivalentAmountsText());
    setPortionsText(rhs.getPortionsText());
    setDataType(rhs.getDataType());
    setIngredients(rhs.getIngredients());
    setBrandOwner(rhs.getBrandOwner());
    setGtinUpc(rhs.getGtinUpc());
    return this;
  }

  /**
   * Announce the removal of this profile to the controllers
   * 
   * @param notify currently unused
   * @return always true
   */
  default Boolean discard(Boolean notify) {
    Boolean success = true;
    if (success) {
      // The event payload is a mutable list holding only this profile.
      List<? extends Profiled> ps = new ArrayList<>(Arrays.asList(this));
      ControllerIf.fireEvent(AppEvent.PROFILE_REMOVED, ps);
    }
    return success;
  }

  public static <P> List<P> getProfiles(Class<P> clazz) {
    List<P> ps = new LinkedList<>();
    DbGraphIf.getAllVertices(clazz).forEach(p -> ps.add(p));
    return ps;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <P extends Profiled> List<P> getInheritingProfiles() {
    List<P> ps = new LinkedList<>();
    // Raw casts add each inheriting vertex as a Profiled into the list typed for P, so the element
    // type is not checked against P here.
    DbGraphIf.getInheritingVertices(class_c).forEach(p -> ((List) ps).add((Profiled) p));
    return ps;
  }

  /**
   * Return the set of profile types that can be displayed; currently always empty
   * 
   * @return set of types
   */
  public static Set<String> getProfileTypesDisplayable() {
    
    Set<String> types = new LinkedHashSet<>();
    return types;
  }

  /**
   * Return the default profile class
   * 
   * @return class type
   */
  public static Class<? extends Profiled> getDefaultProfileClass() {
    return Profiled.class;
  }

  /**
   * Return the name of the default profile class
   * 
   * @return class simple name
   */
  public static String getDefaultProfileClassName() {
    return getDefaultProfileClass().getSimpleName();
  }

  /**
   * Empty queryWords gives an empty list. Words are uppercased into a set, so case variants count
   * once; for example, {"salt", "SALT"} becomes the single token SALT.
   */
  public static List<Profiled> getProfiles(Set<String> queryWords, Boolean matchAll) {
    
    List<Profiled> matchedProfiles = new LinkedList<>();
    if (queryWords.size() > 0) {
      Set<String> queryTokens = new HashSet<>();
      queryWords.forEach(w -> {
        queryTokens.add(w.toUpperCase());
      });
      Integer numTokens = queryTokens.size();
      List<Profiled> profiles = getInheritingProfiles();
      for (Profiled p : profiles) {
        Integer numMatches = 0;
        String descriptor = p.getDescriptor().toUpperCase();
        String source = p.getSource().toUpperCase();
        // Each token adds at most one match per profile: the descriptor is checked first, and the
        // source only when the descriptor misses.
        for (String token : queryTokens) {
          Boolean counted = false;
          if (descriptor.contains(token)) {
            numMatches++;
            counted = true;
          }
          if (!counted) {
            if (source.contains(token)) {
              numMatches++;
              counted = true;
            }
          }
        }
        // With matchAll, every distinct token must match, so two tokens need numMatches of 2;
        // otherwise a single match is enough.
        if ((matchAll && numMatches == numTokens) || (!matchAll && numMatches > 0)) {
          matchedProfiles.add(p);
        }
      }
    }
    return matchedProfiles;
  }

}
