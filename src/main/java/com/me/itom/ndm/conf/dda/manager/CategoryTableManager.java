/*
 * Maps category names to dynamic data tables, using CategoryHandler both as the lookup source and
 * as the cache it updates after writes. Lookups either read a category's own table or walk up its
 * parents until one has a table. assignTableToCategory builds the chain from the root down to the
 * named category and writes a ConfCategory row for each category without a table, all in one
 * DataAccess.add. It then reads back each CONF_CATEGORY_ID to update the handler and the shared
 * category cache.
 */
package com.me.itom.ndm.conf.dda.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CategoryTableManager {

	private final CategoryHandler categoryHandler;

	public CategoryTableManager() {
		categoryHandler = CategoryHandler.getInstance();
	}

	public Long getTableIDForCategory(String categoryName) {
		return categoryHandler.getDFTableID(categoryName);
	}
	
	public String getTableNameForCategory(String categoryName) {
		return categoryHandler.getDFTableName(categoryName);
	}
	
	public Long getTableIDFromParentCategory(String categoryName) {
		String parentCategoryName = categoryHandler.getParentCategory(categoryName);
		// A parent that is null or equal to the category itself marks the root, and this ends the
		// recursion.
		if (parentCategoryName == null || parentCategoryName.equals(categoryName)) {
			return null;
		}
		
		Long tableID = this.getTableIDForCategory(parentCategoryName);
		if (tableID == null) {
			// A parent without a table passes the search on to its own parent.
			return this.getTableIDFromParentCategory(parentCategoryName);
		}
		return tableID;
	}
	
	public String getTableNameFromParentCategory(String categoryName) {
		String parentCategoryName = categoryHandler.getParentCategory(categoryName);
		if (parentCategoryName == null || parentCategoryName.equals(categoryName)) {
			return null;
		}
		
		String tableName = this.getTableNameForCategory(parentCategoryName);
		if (tableName == null) {
			return this.getTableNameFromParentCategory(parentCategoryName);
		}
		return tableName;
	}

	/**
	 * Example: c has parent b, b has parent a, and a is its own parent, so the result is [a, b,
	 * c].
	 */
	public List<String> getCategoryHierarchy(String categoryName) {
		List<String> categoryHierarchy = new ArrayList<>();
		String currentCategory = categoryName;

		while (currentCategory != null) {
			categoryHierarchy.add(currentCategory);
			String parentCategory = categoryHandler.getParentCategory(currentCategory);
			if (parentCategory == null || parentCategory.equals(currentCategory)) {
				break;
			}
			currentCategory = parentCategory;
		}

		Collections.reverse(categoryHierarchy);
		return categoryHierarchy;
	}

	public void assignTableToCategory(String categoryName, long tableID, String tableName) throws ConfException, DataAccessException {
		OpenFWConstants.LOGOUT.log(Level.INFO, "CategoryTableManager.assignTableToCategory() :: Assigning table {0} (ID: {1}) to category {2}", new Object[] { tableName, tableID, categoryName });

		// Root-first order puts a parent's row in before its child's row, so the child can find
		// the parent's CONF_CATEGORY_ID in confCatIdMap.
		List<String> categoryHierarchy = getCategoryHierarchy(categoryName);
		List<String> updatedCategoryList = new ArrayList<>();
		
		WritableDataObject wdObj = new WritableDataObject();
		Map<String, Object> confCatIdMap = new HashMap<>();
		for (String catName : categoryHierarchy) {
			Long dfTableID = categoryHandler.getDFTableID(catName);
			// Null means the category has no table yet. A category already on this table is
			// skipped, and one on another table aborts the call before anything is written.
			if (dfTableID == null) {
				Long parentCategoryID = null;
				Row row = new Row("ConfCategory");
				row.set("CATEGORYID", categoryHandler.getCategoryID(catName));
				row.set("CATEGORYNAME", catName);
				String parentCatName = categoryHandler.getParentCategory(catName);
				if (parentCatName != null && !catName.equals(parentCatName)) {
					parentCategoryID = categoryHandler.getConfCategoryID(parentCatName);
				}
				// A parent without a stored conf ID was added earlier in this loop, so the value
				// held by its new row for CONF_CATEGORY_ID is used.
				if (parentCategoryID == null && confCatIdMap.containsKey(parentCatName)) {
					row.set("PARENT_CATEGORY_ID", confCatIdMap.get(parentCatName));
				}
				else {
					row.set("PARENT_CATEGORY_ID", parentCategoryID);
				}
				row.set("TABLE_ID", tableID);
				confCatIdMap.put(catName, row.get("CONF_CATEGORY_ID"));
				wdObj.addRow(row);
				updatedCategoryList.add(catName);
			}
			else if (dfTableID != tableID) {
				throw new ConfException("Category " + catName + " is already assigned to a different table.");
			}
		}
		// All new rows are written in one add before any handler or cache update. If the add
		// fails, the caches are left unchanged.
		DataAccess.add(wdObj);
		for (String catName : updatedCategoryList) {
			long categoryId = categoryHandler.getCategoryID(catName);
			Criteria criteria = new Criteria(new Column("ConfCategory", "CATEGORYID"), categoryId, QueryConstants.EQUAL);
			// Finds the category's row in the object after the add by its CATEGORYID and takes the
			// CONF_CATEGORY_ID from it.
			long confCatId = wdObj.getRow("ConfCategory", criteria).getLong("CONF_CATEGORY_ID");
			categoryHandler.setDFTable(catName, confCatId, tableID, tableName);
			OpenFWUtil.getInstance().updateConfCategoryCache(categoryId, catName);
		}
	}
}
