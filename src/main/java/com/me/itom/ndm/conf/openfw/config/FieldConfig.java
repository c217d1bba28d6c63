/*
 * Holds the definition of one category field: its name, display name, numeric column type, table
 * and column, and the mandatory, MO-property and unique flags. It is built either from explicit
 * values or from a 'field' XML element. The element constructor validates the attributes and
 * rejects any attribute that only restates a default. No member changes the values after
 * construction.
 */
package com.me.itom.ndm.conf.openfw.config;

import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

import org.w3c.dom.Element;

public class FieldConfig {
    private String  name;
    private String  displayName;
    private int columnType;
    private String tableName;
    private String columnName;
    /**
     * Field initializers apply to both constructors; the explicit constructor overwrites
     * isMandatory and isMOProps, so isUnique stays false on that path.
     */
    private boolean isMandatory = true;
    private boolean isMOProps = true;
    private boolean isUnique = false;
    
    public FieldConfig(String inpName, String inpDisplayName, int inpColumnType,String inpTableName, String inpColumnName, boolean inpIsMandatory, boolean inpIsMoProps){
        name = inpName;
        displayName = inpDisplayName;
        columnType = inpColumnType;
        tableName = inpTableName;
        columnName = inpColumnName;
        isMandatory = inpIsMandatory;
        isMOProps = inpIsMoProps;
    }
    
    /**
     * Parses a 'field' element; table and column names are not read here, so they stay null. The
     * checks run in order, so isMandatory is judged against the ismoprops value already parsed.
     */
    public FieldConfig(final Element field) throws ConfParsingException, ConfException {
        name = field.getAttribute("name");
        displayName = field.getAttribute("displayname");

        // getDDAType throws ConfException for an unrecognised name, e.g. 'LIST', before the range
        // check is reached.
        columnType = OpenFWConfig.getInstance().getDDAType(field.getAttribute("column-type"));
        // Only type IDs from 1 to 3 pass.
        if(columnType <= 0 || columnType > 3) {
        	ConfUtil.throwConfParsingException("Invalid column-type value specified in 'field' element");
        }
        
        // Boolean.parseBoolean yields true only for 'true' in any case, so any other value, e.g.
        // 'yes', counts as false and is rejected as restating the default.
        if(field.hasAttribute("isUnique")){
            isUnique = Boolean.parseBoolean(field.getAttribute("isUnique"));
            if(!isUnique){
                throw new ConfParsingException("Default value of isUnique specified in 'field' element");
            }
        }
        
        // Unlike the field initializer, this path treats a missing ismoprops as false, so only an
        // explicit 'true' marks an MO property.
        isMOProps = false;
        if(field.hasAttribute("ismoprops")) {
        	isMOProps = Boolean.parseBoolean(field.getAttribute("ismoprops"));
        	if(!isMOProps) {
        		throw new ConfParsingException("Default value of ismoprops specified in 'field' element");
        	}
        }
        
        // isMandatory is allowed only on MO properties and only to turn the flag off; when the
        // attribute is absent the field stays mandatory.
        if(field.hasAttribute("isMandatory")) {
        	if(!(isMOProps)) {
        		ConfUtil.throwConfParsingException("isMandatory can be specified only for MO properties in 'field' element");
        	}
        	
    		isMandatory = Boolean.parseBoolean(field.getAttribute("isMandatory"));
    		if(isMandatory) {
    			throw new ConfParsingException("Default value of isMandatory specified in 'field' element");
    		}
    	}
    }
    
    public String getName() {
        return name;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public int getColumnType() {
        return columnType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isMOProps() {
        return isMOProps;
    }
    
    public boolean isUnique(){
        return isUnique;
    }
    
    @Override
    public String toString() {
        return OpenFWUtil.getInstance().objToString(this);
    }
}
