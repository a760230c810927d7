/*
 * Holds one measured amount (a quantity, a unit name, an ordered set of attribute tags and a
 * descriptor) and turns it into text. Constructors fill the fields from floats, strings or an
 * Amount. Where a quantity string is given it is kept, so the caller's own formatting can be shown
 * in place of the float. Equality and hashing use only quantity, unit name and attributes. exists
 * matches this amount against a set by unit name and attributes alone.
 */
package org.prisavel.cuttingboard.utility.measure;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;

public class AmountComponents {

	private String descriptor = "";
	private Float quantity;
	private String quantityAsString;
	private String unitName;
	/**
	 * Starts empty, and the constructors copy tags into it rather than keeping the caller's set;
	 * setAttributes, by contrast, stores the given reference, which may be null.
	 */
	private LinkedHashSet<String> attributes = new LinkedHashSet<>();

	

	public AmountComponents() {
		super();
	}
	
	public AmountComponents(Float quantity, String unitName) {
		this();
		this.quantity = quantity;
		this.unitName = unitName;
	}
	
	public AmountComponents(String quantity, String unitName) {
		this();
		// The raw text is kept next to the parsed float, so a quantity such as "1.50" can later be
		// shown exactly as written.
		this.quantity = Utility.toFloat(quantity);
		this.quantityAsString = quantity;
		this.unitName = unitName;
	}

	public AmountComponents(String quantity, String unitName, String attribute) {
		this();
		this.quantity = Utility.toFloat(quantity);
		this.quantityAsString = quantity;
		this.unitName = unitName;
		if (Strings.isNotEmpty(attribute)) {
			this.attributes.add(attribute);
		}
	}

	public AmountComponents(Amount amount) {
		this();
		this.quantity = amount.getValue().floatValue();
		this.quantityAsString = Amount.toDecimal3(this.quantity);
		this.unitName = amount.getDisplayableUnitName();
		LinkedHashSet<String> attributes = amount.getAttributes();
		if (attributes != null) {
			attributes.forEach(attribute -> {
				this.attributes.add(attribute);
			});
		}
	}

	public AmountComponents(Float quantity, String unitName, LinkedHashSet<String> attributes) {
		this();
		this.quantity = quantity;
		this.unitName = unitName;
		if (attributes != null) {
			attributes.forEach(attribute -> {
				this.attributes.add(attribute);
			});
		}
	}

	public AmountComponents(String descriptor, Amount amount) {
		this(amount);
		// Set after this(amount) so the descriptor is the one extra field over the Amount-based
		// constructor.
		this.descriptor = descriptor;
	}

	public String descriptor() {
		return descriptor;
	}

	public String getDescriptor() {
		return descriptor();
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public Float quantity() {
		return quantity;
	}

	public Float getQuantity() {
		return quantity();
	}

	public void setQuantity(Float quantity) {
		this.quantity = quantity;
	}

	public String quantityAsString() {
		return quantityAsString;
	}

	public String getQuantityAsString() {
		String s = quantityAsString();
		// Falls back to the float's own text when no string was stored, so quantity 2.5f gives
		// "2.5"; this needs quantity to be non-null.
		return (Strings.isNotBlank(s)) ? s : quantity().toString();
	}
	public void setQuantityAsString(String quantityAsString) {
		this.quantityAsString = quantityAsString;
	}

	public String unitName() {
		return unitName;
	}

	public String getUnitName() {
		return unitName();
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public LinkedHashSet<String> attributes() {
		return attributes;
	}

	public LinkedHashSet<String> getAttributes() {
		return attributes();
	}

	public void setAttributes(LinkedHashSet<String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		if (getClass() != o.getClass()) {
			return false;
		}

		AmountComponents oAc = (AmountComponents) o;
		LinkedHashSet<String> oAttributes = oAc.attributes();
		// Descriptor and quantityAsString are ignored. Null and empty attribute sets count as
		// equal, so an instance with null attributes equals one with an empty set if quantity and
		// unit match.
		return Objects.equals(this.quantity, oAc.quantity())
				&& Objects.equals(this.unitName, oAc.unitName())
				&& ((this.attributes == null || this.attributes.isEmpty())
						&& (oAttributes == null || oAttributes.isEmpty())
						|| (this.attributes != null && (this.attributes.equals(oAttributes))));
	}

	@Override
	public int hashCode() {
		// Starts from 17 and folds in each non-null field with factor 31; null fields are skipped
		// rather than hashed.
		int result = 17;
		if (quantity != null) {
			result = 31 * result + quantity.hashCode();
		}

		if (unitName != null) {
			result = 31 * result + Objects.hashCode(unitName);
		}

		if (attributes != null) {
			result = 31 * result + attributes.hashCode();
		}

		return result;
	}

	public boolean exists(Set<AmountComponents> amounts) {
		boolean exists = false;
		if (amounts != null) {
			Inflector inflector = Inflector.getInstance();
			Iterator<AmountComponents> it = amounts.iterator();

			// Stops at the first match. Quantity is ignored, and only the other entry's unit name
			// is singularized before a case-insensitive compare, so this unit must already be
			// singular. Both this unitName and this attributes must be non-null.
			while (it.hasNext() && !exists) {
				AmountComponents ac = it.next();
				String singularUnitName = inflector.singularize(ac.unitName());
				if (this.unitName.equalsIgnoreCase(singularUnitName) && this.attributes.equals(ac.attributes())) {
					exists = true;
				}
			}
		}

		return exists;
	}

	@Override
	public String toString() {
		// Quantity 2.0f, unit "cup" and tags {fresh} give "2.0 cup [fresh]", using the set's
		// bracketed form; quantity must be non-null.
		StringBuilder sb = new StringBuilder(quantity.toString()).append(" ").append(unitName).append(" ")
				.append(attributes);
		return sb.toString();
	}

	public String stringify() {
		return ("AmountComponent: " + "descriptor=" + Utility.out(descriptor) + " quantity=" + Utility.out(quantity)
				+ " quantityAsString=" + Utility.out(quantityAsString) + " unitName=" + Utility.out(unitName) + " attributes="
				+ Utility.stripCollectionDelimiters(attributes) + " hashCode=" + Integer.toHexString(hashCode()));
	}
	
	public String getText() {
		StringBuilder sb = new StringBuilder("");
		
		// Every word of the unit name is capitalized before formatting, and the tags are added in
		// parentheses only when there is at least one.
		String amountText = Utility.getAmountAsString(quantity(), LanguageReference.capitalizeAll(unitName()), Utility.threeSigDigs_c);
		sb.append(amountText);
		
		LinkedHashSet<String> attributes = attributes();
		if(attributes != null && !attributes.isEmpty()) {
			sb.append(" (");
			sb.append(UiUtility.getTagText(attributes));
			sb.append(")");
		}

		return sb.toString();
	}
	
	public String getUnitText() {
		StringBuilder sb = new StringBuilder("");
		
		sb.append(unitName());
		
		LinkedHashSet<String> attributes = attributes();
		if(attributes != null && !attributes.isEmpty()) {
			sb.append(" (");
			sb.append(UiUtility.getTagText(attributes));
			sb.append(")");
		}

		return sb.toString();
	}
	
	public static String getText(AmountComponents amount) {
		// A null amount yields an empty string, so callers can join lists that hold null entries.
		String text = (amount == null) ? "" : amount.getText();
		return text;
	}
	
	public static String getDemarcated(Collection<AmountComponents> amounts) {
		StringBuilder sb = new StringBuilder("");
		if(amounts != null) {
			// The flag puts the " == " separator only between entries, so three amounts give "a ==
			// b == c", and a null or empty collection gives "".
			Boolean first = true;
			for (AmountComponents amount : amounts) {
				if (first) {
					first = false;
				}
				else {
					sb.append(" == ");
				}
				sb.append(getText(amount));
			}
			
		}
		
		return sb.toString();
		
	}
}
