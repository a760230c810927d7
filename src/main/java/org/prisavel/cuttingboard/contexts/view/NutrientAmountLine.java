package org.prisavel.cuttingboard.contexts.view;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;

import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.utility.NotifySetStringProperty;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Nutrient amount line.
 */
public final class NutrientAmountLine implements Named {
private static final Class<?> class_c = MethodHandles.lookup().lookupClass();

  private static final Logger logger_c = LoggerFactory.getLogger(class_c);

  private SimpleStringProperty id;
  private SimpleStringProperty nutrientNumber;
  private SimpleStringProperty name;

  private SimpleStringProperty allFactors;
  private SimpleStringProperty yield;
  private SimpleStringProperty retention;
  private SimpleStringProperty total;

  private Float allFactorsAsFloat;
  private Float yieldAsFloat;
  private Float retentionAsFloat;
  private Float totalAsFloat;

  /**
   * Shared by every line. It holds the table column ids that calculateTotal sums over and that
   * populateAdditionalAmountCells copies into each line. initialize() must run before the first
   * line is built, or the constructor throws NullPointerException.
   */
  private static HashSet<Integer> amountColumnIds;
  private Map<Integer, Float> amounts = new LinkedHashMap<>();
  private Map<Integer, NotifySetStringProperty> amountProps = new LinkedHashMap<>();

  private SimpleStringProperty unitName;
  private SimpleStringProperty category;
  private SimpleStringProperty attributes;

  /**
   * Instantiates a new Nutrient amount line.
   *
   * @param id       the id
   * @param nutrientNumber  the nutrientNumber
   * @param name     the name
   * @param quantity the initial_quantity
   * @param unitName     the unitName
   * @param category the category
   * @param attributes     the attributes
   */
  public NutrientAmountLine(Integer id, String nutrientNumber, String name, Float quantity, String unitName, String category, String attributes, Integer tColId) {
    // A null id throws NullPointerException here.
    this.id = new SimpleStringProperty(id.toString());
    this.nutrientNumber = new SimpleStringProperty(nutrientNumber);
    this.name = new SimpleStringProperty(name);

    // The four accumulated values must exist before updateAmount below runs, because it ends in
    // calculateTotal, which either writes the total or resets all four.
    allFactorsAsFloat = 0.0f;
    allFactors = new SimpleStringProperty("0");

    yieldAsFloat = 0.0f;
    yield = new SimpleStringProperty("0");

    retentionAsFloat = 0.0f;
    retention = new SimpleStringProperty("0");

    totalAsFloat = 0.0f;
    total = new SimpleStringProperty("0");

    updateAmount(tColId, quantity);

    this.unitName = new SimpleStringProperty(FoodUnitReference.toAbbr(unitName));
    this.category = new SimpleStringProperty(category);
    this.attributes = new SimpleStringProperty(attributes);
  }

  /**
   * Gets name.
   *
   * @return the name
   */
  @Override
  public String getDescriptor() {
    return getName();
  }

  /**
   * Sets name.
   * @return always true
   * @param d  the name
   */
  @Override
  public Boolean setDescriptor(String d) {
    setName(d);
    return Boolean.TRUE;
  }

  /**
   * Gets identifier.
   *
   * @return the identifier
   */
  public String getId() {
    return id.get();
  }

  /**
   * Sets identifier.
   *
   * @param id the identifier
   */
  public void setId(String id) {
    this.id.set(id);
  }

  /**
   * Gets nutrientNumber.
   *
   * @return the nutrientNumber
   */
  public String getNutrientNumber() {
    return nutrientNumber.get();
  }

  /**
   * Sets nutrientNumber.
   *
   * @param nutrientNumber the nutrientNumber
   */
  public void setNutrientNumber(String nutrientNumber) {
    this.nutrientNumber.set(nutrientNumber);
  }

  /**
   * Gets name.
   *
   * @return the name
   */
  public String getName() {
    return name.get();
  }

  /**
   * Sets name.
   *
   * @param name the name
   */
  public void setName(String name) {
    this.name.set(name);
  }

  /**
   * Gets amount.
   *
   * @return the amount
   */
  public Float getAmountAsFloat(Integer tColId) {
    Float quantity = amounts.get(tColId);

    if(quantity == null) {
      quantity = 0.0f;

      // The trace fires only for the line whose id is "1008", when an amount is read for a column
      // that has no cell yet.
      if (logger_c.isTraceEnabled()) {
        if (id.getValue().equals("1008")) {
          logger_c.trace("Get has occurred before cell creation for: tColId = {}, id = {}, name = {}{}{}", tColId, id.getValue(), name.getValue(), Lit.eol_c, Utility.getStackTrace());
        }
      }
    }

    return quantity;
  }

  private String getAmount(Integer tColId) {
    NotifySetStringProperty p = amountProps.get(tColId);

    return p == null ? "0.0" : p.get();
  }


  /**
   * Gets amount property.
   *
   * @return the amount property
   */
  public SimpleStringProperty getAmountProperty(Integer tColId) {
    return amountProps.get(tColId);
  }

  private void setAmount(Integer tColId, Float quantity) {
    NotifySetStringProperty p = amountProps.get(tColId);

    // The first amount for a column creates its cell and registers the column in the shared set.
    if(p == null) {
      p = addAmountCell(tColId);
    }

    if(p != null) {
      amounts.put(tColId, quantity);

      p.set(asString(quantity));

      calculateTotal();
    } else {
      if (logger_c.isErrorEnabled()) {
        logger_c.error("Unable to set amount for nutrient, {}, for table column, {}", name.get(), tColId);
      }
    }
  }

  /**
   * Gets all factors amount.
   *
   * @return the amount
   */
  public String getAllFactors() {
    return allFactors.get();
  }

  /**
   * Gets all factors amount as float
   * @return All factors amount
   */
  public Float getAllFactorsAmountAsFloat() {
    return allFactorsAsFloat;
  }

  /**
   * Gets all factors property.
   *
   * @param columnIndex the column index
   * @return the all factors property
   */
  public SimpleStringProperty getAllFactorsProperty(Integer columnIndex) {
    // columnIndex is ignored; every column gets the same property.
    return allFactors;
  }

  /**
   * Sets all factors amount.
   *
   * @param quantity the amount
   */
  public void setAllFactors(Float quantity) {
    allFactorsAsFloat = quantity;
    allFactors.set(asString(quantity));
  }

  public void updateAllFactors(Float quantity, Float yieldFactor) {
    // Adds quantity divided by yieldFactor, e.g. 2 with a factor of 0.5 adds 4. Float division by
    // zero gives Infinity or NaN rather than an exception, and a null argument throws on unboxing.
    Float v = quantity / yieldFactor;

    allFactorsAsFloat += v;

    setAllFactors(allFactorsAsFloat);
  }

  /**
   * Gets yield amount.
   *
   * @return the amount
   */
  public String getYield() {
    return yield.get();
  }

  /**
   * Gets yield amount as float
   * @return Yield amount
   */
  public Float getYieldAmountAsFloat() {
    return yieldAsFloat;
  }

  /**
   * Gets yield property.
   *
   * @param columnIndex the column index
   * @return the yield property
   */
  public SimpleStringProperty getYieldProperty(Integer columnIndex) {
    return yield;
  }

  /**
   * Sets yield amount.
   *
   * @param quantity the amount
   */
  public void setYield(Float quantity) {
    yieldAsFloat = quantity;
    yield.set(asString(quantity));
  }

  public void updateYield(Float quantity, Float yieldFactor) {
    Float v = quantity / yieldFactor;

    yieldAsFloat += v;

    setYield(yieldAsFloat);
  }

  /**
   * Gets retention amount.
   *
   * @return the amount
   */
  public String getRetention() {
    return retention.get();
  }

  /**
   * Gets retention amount as float
   * @return retention amount
   */
  public Float getRetentionAmountAsFloat() {
    return retentionAsFloat;
  }

  /**
   * Gets retention property.
   *
   * @param columnIndex the column index
   * @return the retention property
   */
  public SimpleStringProperty getRetentionProperty(Integer columnIndex) {
    return retention;
  }

  /**
   * Sets retention amount.
   *
   * @param quantity the amount
   */
  public void setRetention(Float quantity) {
    retentionAsFloat = quantity;
    retention.set(asString(quantity));
  }

  public void updateRetention(Float v) {
    // Unlike the yield and all-factors updates, the value is added as given, with no division.
    retentionAsFloat += v;

    setRetention(retentionAsFloat);
  }

  /**
   * Gets total amount.
   *
   * @return the amount
   */
  public String getTotal() {
    return total.get();
  }

  /**
   * Gets total amount as float.
   *
   * @return the total amount
   */
  public Float getTotalAmountAsFloat() {
    return totalAsFloat;
  }

  /**
   * Gets total amount property.
   *
   * @param columnIndex the column index
   * @return the total property
   */
  public SimpleStringProperty getTotalProperty(Integer columnIndex) {
    return total;
  }

  /**
   * Sets total amount.
   *
   * @param quantity the amount
   */
  public void setTotal(Float quantity) {
    totalAsFloat = quantity;
    total.set(asString(quantity));
  }

  public void calculateTotal() {
    Float sum = 0f;

    // Columns this line has no amount for count as 0 through getAmountAsFloat.
    for(Integer tColId: amountColumnIds) {
      Float quantity = getAmountAsFloat(tColId);

      if(quantity != null) { //Possibly unnecessary
        sum = sum + quantity;
      }
    }

    // A zero sum clears yield, retention and all-factors as well as the total. So removing or
    // zeroing every amount wipes whatever the update methods had accumulated.
    if(sum == 0) {
      resetAccumulated();
    } else {
      setTotal(sum);
    }
  }


  /**
   * Gets unitName.
   *
   * @return the unitName
   */
  public String getUnitName() {
    return unitName.get();
  }

  /**
   * Sets unitName.
   *
   * @param unitName the unitName
   */
  public void setUnitName(String unitName) {
    this.unitName.set(unitName);
  }

  /**
   * Gets category.
   *
   * @return the category
   */
  public String getCategory() {
    return category.get();
  }

  /**
   * Sets category.
   *
   * @param category the category
   */
  public void setCategory(String category) {
    this.category.set(category);
  }

  /**
   * Gets attributes.
   *
   * @return the attributes
   */
  public String getAttributes() {
    return attributes.get();
  }

  /**
   * Sets attributes.
   *
   * @param attributes the attributes
   */
  public void setAttribute(String attributes) {
    this.attributes.set(attributes);
  }

  public void updateAmount(Integer tColId, Float amount) {
    populateAdditionalAmountCells();

    setAmount(tColId, amount);
  }

  public void populateAdditionalAmountCells() {
    // Equal counts are taken to mean this line already has a cell for every shared column, so the
    // loop is skipped.
    if(amountColumnIds.size() != amountProps.size()) {
      // addAmountCell re-adds tColId to amountColumnIds while this loop iterates it. The id is
      // already present, so HashSet.add leaves the set unchanged and no
      // ConcurrentModificationException follows.
      amountColumnIds.forEach(tColId -> {
        if(getAmountProperty(tColId) == null) {
          addAmountCell(tColId);
        }
      });
    }
  }

  public void resetAccumulated() {
    setTotal(0.0f);
    setRetention(0.0f);
    setYield(0.0f);
    setAllFactors(0.0f);
  }

  public NotifySetStringProperty addAmountCell(Integer tColId) {
    addNewColumn(tColId);

    // If called for a column that already has a cell, this zeroes its amount and replaces its
    // property, so anything bound to the old property stops updating.
    amounts.put(tColId, 0.0f);

    NotifySetStringProperty p = new NotifySetStringProperty(String.valueOf(0.0f));
    amountProps.put(tColId, p);

    return p;
  }

  public void removeAmountCell(Integer tColId) {
    // Removes the column for every line. Other lines drop it from their totals at their next
    // calculateTotal but keep their own map entries.
    removeNewColumn(tColId);

    amounts.remove(tColId);
    amountProps.remove(tColId);

    calculateTotal();
  }

  /**
   * Adds a new column amount.
   */
  public static void addNewColumn(Integer tColId) {
    amountColumnIds.add(tColId);
  }

  /**
   * Remove an existing column amount.
   */
  public static void removeNewColumn(Integer tColId) {
    amountColumnIds.remove(tColId);
  }

  public void deallocate() {
    // Only the properties are cleared. Amounts keep their values, so getAmountAsFloat still
    // returns them while getAmountProperty returns null.
    amountProps.clear();
  }

  /**
   * Display amount as string.
   *
   * @return the string
   */
  private String asString(Float quantity) {
    return Utility.asString(quantity, Utility.threeSigDigs_c);
  }

  public static void initialize() {
    amountColumnIds = new HashSet<>();
  }

}
