package com.me.itom.ndm.conf.config;

import com.me.itom.ndm.conf.ConfConstants;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

import java.util.HashMap;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ConditionConfig class represents a configuration for a conditional statement.
 */
public class ConditionConfig {
    private String xmlName;
    private ConfConstants.CONDITION_CRITERIA criteria;
    private ConfConstants.DATATYPE dataType;
    private String expValue;

    /**
     * Both criteria and data-type are mandatory. valueOf rejects a missing attribute just as it
     * rejects an unknown name, and either case is reported as ConfParsingException.
     */
    public ConditionConfig(Node conditionNode) throws ConfParsingException {
        Element condition = (Element) conditionNode;

        xmlName = condition.getAttribute("xml-name");

        String criteriaStr = condition.getAttribute("criteria");
        try {
            criteria = ConfConstants.CONDITION_CRITERIA.valueOf(criteriaStr);
        } catch (IllegalArgumentException e) {
            throw new ConfParsingException("Unsupported criteria: " + criteriaStr, e);
        }

        String dataTypeStr = condition.getAttribute("data-type");
        try {
            dataType = ConfConstants.DATATYPE.valueOf(dataTypeStr);
        } catch (IllegalArgumentException e) {
            throw new ConfParsingException("Unsupported data type: " + dataTypeStr, e);
        }

        ConfUtil.setAttributeIfPresent(condition, "value", value -> this.expValue = value);

        // Validate that expValue is provided if criteria is given
        if (criteria != null) {
            if (this.dataType == null) {
                throw new ConfParsingException("dataType and expValue must be provided if criteria is given.");
            }
            // value may be omitted only for IS_NULL, IS_NOT_NULL, IS_EMPTY and IS_NOT_EMPTY. Every
            // other criterion needs an expected value at load time.
            if (this.expValue == null && criteria != ConfConstants.CONDITION_CRITERIA.IS_NULL 
                    && criteria != ConfConstants.CONDITION_CRITERIA.IS_NOT_NULL
                    && criteria != ConfConstants.CONDITION_CRITERIA.IS_EMPTY
                    && criteria != ConfConstants.CONDITION_CRITERIA.IS_NOT_EMPTY) {
                throw new ConfParsingException("expValue must be provided if criteria is given and it is not a null or empty check.");
            }
        }
    }

    /**
     * Returns the XML name of the value checked by the condition.
     *
     * @return the XML name.
     */
    public String getXmlName() {
        return xmlName;
    }

    /**
     * Get the criteria for the condition.
     * @return The criteria for the condition.
     */
    public ConfConstants.CONDITION_CRITERIA getCriteria() {
        return criteria;
    }

    /**
     * Returns the data type of the value
     *
     * @return The data type of the value
     */
    public ConfConstants.DATATYPE getDataType() {
        return dataType;
    }

    /**
     * Get the expected value for the condition.
     *
     * @return The expected value for the condition.
     */
    public String getExpValue() {
        return expValue;
    }

    /**
     * Checks whether a condition is satisfied.
     *
     * @return true if the condition is satisfied, false otherwise.
     */
    public boolean isConditionSatisfied(HashMap<String, String> data) {
        // A missing key always fails, whatever the criteria, including IS_NULL.
        if (!data.containsKey(this.xmlName)) {
            return false;
        }
        if (criteria != null) {
            String value = data.get(this.xmlName);
            // Each declared type has its own comparison. A type without a checker makes the
            // condition false.
            switch (this.dataType) {
                case CHAR:
                    return checkCharCondition(value);
                case INTEGER:
                    return checkIntegerCondition(value);
                case BIGINT:
                    return checkBigIntCondition(value);
                case BOOLEAN:
                    return checkBooleanCondition(value);
                case DOUBLE:
                    return checkDoubleCondition(value);
                case LONG:
                    return checkLongCondition(value);
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the condition is satisfied for a CHAR data type with the given value.
     *
     * @param value the value to check against the condition
     * @return true if the condition is satisfied, false otherwise
     */
    private boolean checkCharCondition(String value) {
        // Comparisons are case-sensitive. MATCHES needs the whole value to match the regex. For
        // example, value "eth0" with expValue "eth" satisfies STARTS_WITH but not MATCHES.
        if (value == null) {
            return criteria == ConfConstants.CONDITION_CRITERIA.IS_NULL;
        }
        switch (criteria) {
            case EQUALS:
                return value.equals(expValue);
            case NOT_EQUALS:
                return !value.equals(expValue);
            case CONTAINS:
                return value.contains(expValue);
            case NOT_CONTAINS:
                return !value.contains(expValue);
            case STARTS_WITH:
                return value.startsWith(expValue);
            case ENDS_WITH:
                return value.endsWith(expValue);
            case MATCHES:
                return value.matches(expValue);
            case NOT_MATCHES:
                return !value.matches(expValue);
            case IS_NULL:
                return value == null;
            case IS_NOT_NULL:
                return value != null;
            case IS_EMPTY:
                return value.isEmpty();
            case IS_NOT_EMPTY:
                return !value.isEmpty();
            default:
                // Numeric criteria such as GREATER_THAN are not supported for CHAR and give false.
                return false;
        }
    }

    /**
     * Checks if the given value satisfies the condition specified by the criteria and expected value of type integer.
     *
     * @param value the value to be checked
     * @return true if the value satisfies the condition specified by the criteria and expected value of type integer,
     *         false otherwise
     */
    private boolean checkIntegerCondition(String value) {
        // Both sides are parsed on every call. An unparsable value or expValue is logged and gives
        // false, so a malformed expValue fails every check of this condition instead of failing at
        // load. Criteria not listed, such as CONTAINS, also give false.
        try {
            int intValue = Integer.parseInt(value);
            int expectedValue = Integer.parseInt(expValue);
            switch (criteria) {
                case EQUALS:
                    return intValue == expectedValue;
                case NOT_EQUALS:
                    return intValue != expectedValue;
                case GREATER_THAN:
                    return intValue > expectedValue;
                case LESS_THAN:
                    return intValue < expectedValue;
                case GREATER_THAN_OR_EQUALS:
                    return intValue >= expectedValue;
                case LESS_THAN_OR_EQUALS:
                    return intValue <= expectedValue;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConditionConfig.checkIntegerCondition() :: Error while parsing integer value ",e);
            return false;
        }
    }

    /**
     * Checks whether the provided value satisfies the condition for a BigInt data type.
     *
     * @param value the string representation of the value to check
     * @return true if the condition is satisfied, false otherwise
     */
    private boolean checkBigIntCondition(String value) {
        // BIGINT is compared as a long, the same as LONG. Numbers outside the long range fail
        // parsing and give false.
        try {
            long longValue = Long.parseLong(value);
            long expectedValue = Long.parseLong(expValue);
            switch (criteria) {
                case EQUALS:
                    return longValue == expectedValue;
                case NOT_EQUALS:
                    return longValue != expectedValue;
                case GREATER_THAN:
                    return longValue > expectedValue;
                case LESS_THAN:
                    return longValue < expectedValue;
                case GREATER_THAN_OR_EQUALS:
                    return longValue >= expectedValue;
                case LESS_THAN_OR_EQUALS:
                    return longValue <= expectedValue;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConditionConfig.checkBigIntCondition() :: Error while parsing bigint value ",e);
            return false;
        }
    }

    /**
     * Checks whether the boolean condition is satisfied for the given value and expected value.
     *
     * @param value the string representation of the boolean value to check
     * @return true if the condition is satisfied, false otherwise
     */
    private boolean checkBooleanCondition(String value) {
        // Boolean.parseBoolean never throws: anything but "true" (ignoring case) reads as false.
        // So value "yes" EQUALS an expValue of "false".
        boolean boolValue = Boolean.parseBoolean(value);
        boolean expectedValue = Boolean.parseBoolean(expValue);
        switch (criteria) {
            case EQUALS:
                return boolValue == expectedValue;
            case NOT_EQUALS:
                return boolValue != expectedValue;
            default:
                return false;
        }
    }

    /**
     * Checks whether the given value satisfies the condition based on the specified criteria and expected value.
     * The value is expected to be of type Double.
     *
     * @param value the string representation of the value to be checked
     * @return true if the condition is satisfied, false otherwise
     */
    private boolean checkDoubleCondition(String value) {
        // Equality is exact on the parsed doubles, so 0.1 EQUALS "0.10" but not a value produced
        // by arithmetic rounding. "NaN" parses and never equals anything.
        try {
            double doubleValue = Double.parseDouble(value);
            double expectedValue = Double.parseDouble(expValue);
            switch (criteria) {
                case EQUALS:
                    return doubleValue == expectedValue;
                case NOT_EQUALS:
                    return doubleValue != expectedValue;
                case GREATER_THAN:
                    return doubleValue > expectedValue;
                case LESS_THAN:
                    return doubleValue < expectedValue;
                case GREATER_THAN_OR_EQUALS:
                    return doubleValue >= expectedValue;
                case LESS_THAN_OR_EQUALS:
                    return doubleValue <= expectedValue;
                default:
                    return false;
            }
        } catch (NumberFormatException | NullPointerException e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConditionConfig.checkDoubleCondition() :: Error while parsing double value ",e);
            return false;
        }
    }

    /**
     * Checks whether the given value satisfies the condition specified by the criteria
     * and the expected value.
     *
     * @param value the value to be checked. It should be in String format.
     * @return true if the value satisfies the condition, false otherwise.
     */
    private boolean checkLongCondition(String value) {
        try {
            long longValue = Long.parseLong(value);
            long expectedValue = Long.parseLong(expValue);
            switch (criteria) {
                case EQUALS:
                    return longValue == expectedValue;
                case NOT_EQUALS:
                    return longValue != expectedValue;
                case GREATER_THAN:
                    return longValue > expectedValue;
                case LESS_THAN:
                    return longValue < expectedValue;
                case GREATER_THAN_OR_EQUALS:
                    return longValue >= expectedValue;
                case LESS_THAN_OR_EQUALS:
                    return longValue <= expectedValue;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConditionConfig.checkLongCondition() :: Error while parsing long value ",e);
            return false;
        }
    }
    @Override
    public String toString() {
        // The constructor leaves criteria and dataType non-null, so name() can be called on both.
        return "ConditionConfig{" +
                "xmlName='" + xmlName + '\'' +
                ", criteria='" + criteria.name() + '\'' +
                ", dataType='" + dataType.name() + '\'' +
                ", expValue='" + expValue + '\'' +
                '}';
    }
}
