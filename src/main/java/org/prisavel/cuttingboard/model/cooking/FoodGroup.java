package org.prisavel.cuttingboard.model.cooking;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.view.CrFactorIf;
import org.prisavel.cuttingboard.contexts.view.NcFactorLine;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.formats.csv.CsvAbled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EU or US food group: its code and name, read from the provisioning CSV.
 * Held by the CookingReference as a map value, hence a plain serializable object.
 */
public class FoodGroup implements CrFactor, CsvAbled, Serializable {
	private static final long serialVersionUID = 1L;
	public static final Class<FoodGroup> class_c = (Class<FoodGroup>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Provisioning CSV: one food group per row. */
	public static final String csvFilename_c = "FoodGroups.csv";

	/** Source of a food group; its prefix starts the food group code. */
	public enum FoodGroupSourceEnum {
		Eu_c("EU"),
		Us_c("US");

		private final String prefix;

		FoodGroupSourceEnum(String prefix) {
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}

		/**
		 * @param foodGroupCode food group code
		 * @return the source whose prefix starts the code, or null if none
		 */
		public static FoodGroupSourceEnum get(String foodGroupCode) {
			FoodGroupSourceEnum source = null;
			if (foodGroupCode != null)
				for (FoodGroupSourceEnum e : values())
					if (foodGroupCode.startsWith(e.prefix))
						source = e;
			return source;
		}
	}

	/** Columns of the provisioning CSV. */
	public enum FoodGroupColHdrEnum {
		FoodGroupCode_c("FoodGroupCode"),
		Descriptor_c("Descriptor");

		private final String header;

		FoodGroupColHdrEnum(String header) {
			this.header = header;
		}

		public int getColumnIndex() {
			return ordinal();
		}

		@Override
		public String toString() {
			return header;
		}
	}

	private Integer index;
	private String foodGroupCode;
	private String descriptor;
	private String cookingMethod = "";
	private String notes = "";

	@Override public Logger getLogger() { return logger_c; }
	@Override public String getTitle() { return title_c; }

	public FoodGroup() {
	}

	public FoodGroup(Integer index, String foodGroupCode, String descriptor) {
		this.index = index;
		this.foodGroupCode = foodGroupCode;
		this.descriptor = descriptor;
	}

	private static class SingletonSupport {
		private static final FoodGroup instance_c = new FoodGroup();
	}

	public static FoodGroup getInstance() {
		return SingletonSupport.instance_c;
	}

	@Override public Integer getIndex() { return index; }
	@Override public String getOid() { return foodGroupCode; }

	@Override public String getFoodGroupCode() { return foodGroupCode; }
	@Override public void setFoodGroupCode(String foodGroupCode) { this.foodGroupCode = foodGroupCode; }

	@Override public String getDescriptor() { return descriptor; }
	@Override public Boolean setDescriptor(String descriptor) { this.descriptor = descriptor; return Boolean.TRUE; }

	@Override public String getCookingMethod() { return cookingMethod; }
	@Override public void setCookingMethod(String cookingMethod) { this.cookingMethod = cookingMethod; }

	@Override public String getNotes() { return notes; }
	@Override public void setNotes(String notes) { this.notes = notes; }

	/**
	 * @return the source (EU or US) named by the prefix of the food group code
	 */
	public FoodGroupSourceEnum getSourceEnum() {
		return FoodGroupSourceEnum.get(foodGroupCode);
	}

	@Override
	public CrFactorIf createDisplayLine() {
		return NcFactorLine.create(this);
	}

	/*
	 * CSV
	 */

	@Override
	public Collection<ImportMetaData> getImportMetaData() {
		List<ImportMetaData> mds = new ArrayList<>();
		mds.add(new ImportMetaData(ProvisionIf.getCsvProvisionDirectory() + csvFilename_c, true, FoodGroupColHdrEnum.class, null));
		return mds;
	}

	/**
	 * Read the food groups of the provisioning CSV (FoodGroupCode, Descriptor; the code starts with EU or US).
	 * @return the food groups; empty if there is no CSV
	 */
	@Override
	public List<? extends CsvAbled> importProvisioningCsv() {
		List<FoodGroup> fgs = new ArrayList<>();
		final String headerCode = FoodGroupColHdrEnum.FoodGroupCode_c.toString();
		for (ImportMetaData md : getImportMetaData()) {
			List<String[]> records = importRecords(md);
			if (records == null)
				continue;
			for (String[] r : records) {
				String code = column(r, FoodGroupColHdrEnum.FoodGroupCode_c);
				if (Strings.isBlank(code) || headerCode.equals(code))
					continue;
				if (FoodGroupSourceEnum.get(code) == null) {
					if (logger_c.isWarnEnabled()) logger_c.warn("{} code, {}, has no known source prefix; skipped", title_c, code);
					continue;
				}
				fgs.add(new FoodGroup(fgs.size() + 1, code, column(r, FoodGroupColHdrEnum.Descriptor_c)));
			}
		}
		if (logger_c.isDebugEnabled()) logger_c.debug("Number of {}s imported from CSV is {}", title_c, fgs.size());
		return fgs;
	}

	private static String column(String[] r, FoodGroupColHdrEnum e) {
		int i = e.getColumnIndex();
		return (i < r.length && r[i] != null) ? r[i].strip() : "";
	}

	@Override
	public String toString() {
		return foodGroupCode + " " + descriptor;
	}
}
