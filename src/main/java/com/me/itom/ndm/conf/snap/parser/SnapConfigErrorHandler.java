/*
 * Turns a numeric error code plus format arguments into a readable message, and declares the codes
 * as int constants. Each known code is mapped to a resource key, which is resolved through
 * NmsUtil.GetString and then filled in with MessageFormat. SnapConfigParseException calls
 * getErrorMessage from its constructors, so every coded exception gets its message text at
 * creation time. Any code without a case gets a fixed fallback message, and its arguments are
 * discarded.
 */
package com.me.itom.ndm.conf.snap.parser;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;

/**
 * Snap Configuration Error Handler
 * <p>
 * Centralized error message mapping for Snap Configuration errors.
 * This class provides consistent message IDs and parameter mapping
 * for all error scenarios.
 *
 */
public class SnapConfigErrorHandler {

    /**
     * The constructor is private because the class only offers a static method and the nested
     * constants; it is never instantiated.
     */
    private SnapConfigErrorHandler() {
    }

    /**
     * Get error message for the given error code with parameters
     *
     * @param errorCode Error code
     * @param params    Parameters for message formatting
     * @return Formatted error message
     */
    public static String getErrorMessage(int errorCode, Object... params) {
        // Adding a new error code needs both a constant and a case here. Without a case it falls
        // to the default message, and any arguments passed with it are lost. Two cases with the
        // same value would not compile, so each constant must stay distinct.
        switch (errorCode) {
            case SnapConfigErrConstants.SNAP_ERR_DUPLICATE_CONFIG:
                // Arguments fill {0}, {1} and so on in order. WidgetDefinition throws this code
                // with ("column-id", "field", id) for columns and ("name", "action", name) for
                // actions. A placeholder with no matching argument is left as literal "{n}" text.
                // Extra arguments are ignored.
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.duplicatedconfig"), params);
            // MessageFormat treats single quotes in the looked-up pattern as escape characters, so
            // a resource text needing a literal apostrophe must double it.
            case SnapConfigErrConstants.SNAP_ERR_INVALID_WIDGET_ACTION:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidwidgetaction"), params);
            case SnapConfigErrConstants.SNAP_ERR_INCOMPATIBLE_WIDGET_ACTION:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.incompatiblewidgetaction"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_PRESENT:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidattributepresent"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_PERMISSIONS:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidpermissions"), params);
            case SnapConfigErrConstants.SNAP_ERR_EXCEEDING_MAX_PAGE_SIZE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.exceedingmaxpagesize"), params);
            case SnapConfigErrConstants.SNAP_ERR_MISSING_FIELD_VALUE_OR_FORMULA:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.missingfieldvalueorformula"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_FORMULA:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidformula"), params);
            // Integer and long validation failures fall through to one shared message. The
            // caller's arguments alone tell the two cases apart.
            case SnapConfigErrConstants.SNAP_ERR_INVALID_POSITIVE_INTEGER:
            case SnapConfigErrConstants.SNAP_ERR_INVALID_POSITIVE_LONG:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidpositivenumber"), params);
            case SnapConfigErrConstants.SNAP_ERR_MAX_POSITIVE_INTEGER:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.maxpositiveinteger"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_ATTRIBUTE_VALUE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidattributevalue"), params);
            case SnapConfigErrConstants.SNAP_ERR_MANDATORY_ELEMENT_MISSING:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.mandatoryelementmissing"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_ACTION_ROUTE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidactionroute"), params);
            // WidgetDefinition passes only the widget name, so this pattern can rely on {0} alone.
            // The same code is thrown when percentage column widths sum above 100.
            case SnapConfigErrConstants.SNAP_ERR_INVALID_TOTAL_WIDTH:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidtotalwidth"), params);
            case SnapConfigErrConstants.SNAP_ERR_FILE_NOT_FOUND:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.filenotfound"), params);
            case SnapConfigErrConstants.SNAP_ERR_XML_VALIDATION_ERROR:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.xmlvalidationerror"), params);
            case SnapConfigErrConstants.SNAP_ERR_MAX_TAB_COUNT_EXCEEDED:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.maxtabcountexceeded"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_TAB_NESTING:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidtabnesting"), params);
            case SnapConfigErrConstants.SNAP_ERR_MANDATORY_ATTRIBUTE_MISSING:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.mandatoryattributemissing"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_DEVICE_TYPE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invaliddevicetype"), params);
            case SnapConfigErrConstants.SNAP_ERR_MAX_CHILD_TAB_COUNT_EXCEEDED:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.maxchildtabcountexceeded"), params);
            case SnapConfigErrConstants.SNAP_ERR_TAB_NOT_DEFINED:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.tabnotdefined"), params);
            case SnapConfigErrConstants.SNAP_ERR_EXCEEDS_MAX_LENGTH:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.exceedsmaxlength"), params);
            case SnapConfigErrConstants.SNAP_ERR_FORMULA_EVALUATION_FAILED:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.evaluationfailed"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_FIELD_REFERENCE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidfieldreference"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_FILE_PATH:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidfilepath"), params);
            case SnapConfigErrConstants.SNAP_ERR_FETCHING_TABULAR_JSON:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.fetchingtabularjson"), params);
            case SnapConfigErrConstants.SNAP_ERR_UNSUPPORTED_DATA_SOURCE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.unsupporteddatasource"), params);
            case SnapConfigErrConstants.SNAP_ERR_FETCHING_TABULAR_DATA:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.fetchingtabulardata"), params);
            case SnapConfigErrConstants.SNAP_ERR_NO_TABULAR_DATA:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.notabulardata"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_ELEMENT_PRESENT:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidelementpresent"), params);
            case SnapConfigErrConstants.SNAP_ERR_MUTUALLY_EXCLUSIVE_ATTRIBUTES:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.mutuallyexclusiveattributes"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_MONITOR_VALUE_USAGE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidmonitorvalueusage"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_INSTANCE_USAGE:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidinstanceusage"), params);
            case SnapConfigErrConstants.SNAP_ERR_INVALID_MONITOR_DATA_SOURCE_FIELD:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.invalidmonitordatasourcefield"), params);
            case SnapConfigErrConstants.SNAP_ERR_MONITOR_NOT_SUPPORTED_FOR_OPENFW:
                return MessageFormat.format(NmsUtil.GetString("webclient.openfw.snap.error.monitornotsupportedforopenfw"), params);
            // Unknown codes, including the -1 default, return the plain text for this key.
            // MessageFormat is skipped, so any params are ignored.
            default:
                return NmsUtil.GetString("webclient.openfw.snap.error.unknownerror");

        }
    }

    /**
     * Error Code Constants for Snap Configuration
     */
    public class SnapConfigErrConstants {
        /**
         * Each value is a compile-time constant, which lets the switch above use it as a case
         * label. Because the fields are static, callers read them through the nested class name
         * without needing an instance of either class.
         */
        public static final int SNAP_ERR_DUPLICATE_CONFIG = 1001;
        public static final int SNAP_ERR_INVALID_WIDGET_ACTION = 1002;
        public static final int SNAP_ERR_INCOMPATIBLE_WIDGET_ACTION = 1003;
        public static final int SNAP_ERR_INVALID_ATTRIBUTE_PRESENT = 1004;
        public static final int SNAP_ERR_INVALID_PERMISSIONS = 1005;
        public static final int SNAP_ERR_EXCEEDING_MAX_PAGE_SIZE = 1006;
        public static final int SNAP_ERR_MISSING_FIELD_VALUE_OR_FORMULA = 1007;
        public static final int SNAP_ERR_INVALID_FORMULA = 1008;
        /**
         * This code and SNAP_ERR_INVALID_POSITIVE_LONG share one message in getErrorMessage. Only
         * getErrorCode on the exception can tell them apart.
         */
        public static final int SNAP_ERR_INVALID_POSITIVE_INTEGER = 1009;
        public static final int SNAP_ERR_MAX_POSITIVE_INTEGER = 1010;
        public static final int SNAP_ERR_INVALID_POSITIVE_LONG = 1011;
        public static final int SNAP_ERR_INVALID_ATTRIBUTE_VALUE = 1014;
        public static final int SNAP_ERR_MANDATORY_ELEMENT_MISSING = 1015;
        public static final int SNAP_ERR_INVALID_ACTION_ROUTE = 1016;
        public static final int SNAP_ERR_INVALID_TOTAL_WIDTH = 1017;
        public static final int SNAP_ERR_FILE_NOT_FOUND = 1018;
        public static final int SNAP_ERR_XML_VALIDATION_ERROR = 1020;
        public static final int SNAP_ERR_MAX_TAB_COUNT_EXCEEDED = 1021;
        public static final int SNAP_ERR_INVALID_TAB_NESTING = 1022;
        public static final int SNAP_ERR_MANDATORY_ATTRIBUTE_MISSING = 1023;
        public static final int SNAP_ERR_INVALID_DEVICE_TYPE = 1024;
        public static final int SNAP_ERR_MAX_CHILD_TAB_COUNT_EXCEEDED = 1025;
        public static final int SNAP_ERR_TAB_NOT_DEFINED = 1026;
        public static final int SNAP_ERR_EXCEEDS_MAX_LENGTH = 1027;
        public static final int SNAP_ERR_FORMULA_EVALUATION_FAILED = 1028;
        public static final int SNAP_ERR_INVALID_FIELD_REFERENCE = 1029;
        public static final int SNAP_ERR_INVALID_FILE_PATH = 1030;
        public static final int SNAP_ERR_FETCHING_TABULAR_JSON = 1031;
        public static final int SNAP_ERR_UNSUPPORTED_DATA_SOURCE = 1032;
        public static final int SNAP_ERR_FETCHING_TABULAR_DATA = 1033;
        public static final int SNAP_ERR_NO_TABULAR_DATA = 1034;
        public static final int SNAP_ERR_INVALID_ELEMENT_PRESENT = 1035;
        public static final int SNAP_ERR_MUTUALLY_EXCLUSIVE_ATTRIBUTES = 1036;
        public static final int SNAP_ERR_INVALID_MONITOR_VALUE_USAGE = 1037;
        public static final int SNAP_ERR_INVALID_INSTANCE_USAGE = 1038;
        public static final int SNAP_ERR_INVALID_MONITOR_DATA_SOURCE_FIELD = 1039;
        public static final int SNAP_ERR_MONITOR_NOT_SUPPORTED_FOR_OPENFW = 1040;

    }

}
