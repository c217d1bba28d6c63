package com.me.itom.ndm.conf.snap.util;

import com.me.itom.ndm.conf.snap.parser.SnapConfigErrorHandler.SnapConfigErrConstants;
import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;

import java.math.BigDecimal;
import java.util.logging.Level;

/**
 * Utility class for evaluating numeric mathematical expressions in SNAP configuration
 * 
 * Supported operations:
 * - Addition: +
 * - Subtraction: -
 * - Multiplication: *
 * - Division: /
 * - Parentheses: ()
 * 
 * Evaluation order:
 * 1. Parentheses ()
 * 2. Multiplication and Division (*, /)
 * 3. Addition and Subtraction (+, -)
 * 
 * Example expressions:
 * - "123*456" -> "56088"
 * - "(1+2)*3" -> "9"
 */
public class MathExpressionEvaluator {
    
    /**
     * Checks if an expression contains arithmetic operations
     * 
     * Supported operators: +, -, *, /
     * 
     * @param expression The expression string to check (e.g., "10 + 20", "field_name")
     * @return true if expression contains arithmetic operations, false otherwise
     */
    public static boolean containsArithmeticOperations(String expression) {
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Checking arithmetic operations in expression: {0}", expression);
        
        if (expression == null || expression.trim().isEmpty()) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Expression is null or empty, returning false");
            return false;
        }
        
        // Any '-' or '/' counts, so a signed literal like "-5" or a name containing '-' is also
        // reported as arithmetic.
        boolean hasArithmetic = expression.contains("+") || expression.contains("-") || 
                               expression.contains("*") || expression.contains("/");
        
        return hasArithmetic;
    }
    
    /**
     * Checks if an expression contains formula indicators (parentheses or arithmetic operators)
     * 
     * @param expression The expression string to check
     * @return true if expression contains formula indicators, false otherwise
     */
    public static boolean containsFormula(String expression) {
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Checking formula indicators in expression: {0}", expression);
        
        if (expression == null || expression.trim().isEmpty()) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Expression is null or empty, returning false");
            return false;
        }
        
        // Parentheses or any arithmetic operator indicate a formula
        boolean hasFormula = expression.contains("(") || expression.contains(")") ||
                            expression.contains("+") || expression.contains("-") ||
                            expression.contains("*") || expression.contains("/");
        
        return hasFormula;
    }
    
    /**
     * Checks if an expression is a simple field reference (no formula)
     * 
     * @param expression The expression string to check
     * @return true if expression is a simple field reference, false otherwise
     */
    public static boolean isSimpleFieldReference(String expression) {
        // Null or blank input counts as a simple field reference, because containsFormula returns
        // false for it.
        return !containsFormula(expression);
    }
    
    /**
     * Evaluates a numeric mathematical expression.
     * 
     * Whitespace is removed, then parentheses are resolved, followed by
     * multiplication/division and finally addition/subtraction.
     * 
     * @param expression The numeric expression to evaluate (e.g., "1+2*(3+4)")
     * @param originalFormula The original formula string for error reporting
     * @return The evaluated numeric result as a string
     * @throws SnapConfigParseException if evaluation fails
     */
    public static String evaluate(String expression, String originalFormula) throws SnapConfigParseException {
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Starting evaluation of expression: {0} from formula: {1}", 
                                       new Object[]{expression, originalFormula});
        
        try {
            // Clean and prepare the expression
            String cleanedExpression = expression.trim().replaceAll("\\s+", "");
            
            // 1. Process parentheses first (innermost to outermost)
            // 2. Process multiplication and division
            // 3. Process addition and subtraction
            cleanedExpression = evaluateParentheses(cleanedExpression);
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "After evaluating parentheses: {0}", cleanedExpression);
            
            cleanedExpression = evaluateOperators(cleanedExpression, new String[]{"*", "/"});
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "After evaluating multiplication/division: {0}", cleanedExpression);
            
            cleanedExpression = evaluateOperators(cleanedExpression, new String[]{"+", "-"});
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Final result after evaluation: {0}", cleanedExpression);
            
            return cleanedExpression;
            
        } catch (Exception e) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Error during evaluation: {0}", e.getMessage());
            // Any failure, including a null expression or an unparsable operand, becomes code 1028
            // with the original formula; the underlying exception is not attached.
            throw new SnapConfigParseException(SnapConfigErrConstants.SNAP_ERR_FORMULA_EVALUATION_FAILED, originalFormula);
        }
    }
    
    /**
     * Evaluates parentheses iteratively from innermost to outermost
     */
    private static String evaluateParentheses(String expression) {
        String result = expression;
        
        while (result.contains("(") && result.contains(")")) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Processing parentheses in: {0}", result);
            
            // Find the innermost parentheses
            int start = -1, end = -1;
            // The last '(' seen before the first ')' marks the innermost pair. In "(1+(2*3))" that
            // is indexes 3 and 7, so "2*3" becomes "6" and the string becomes "(1+6)".
            for (int i = 0; i < result.length(); i++) {
                if (result.charAt(i) == '(') {
                    start = i;
                } else if (result.charAt(i) == ')') {
                    end = i;
                    break;
                }
            }
            
            // A ')' with no '(' before it stops the loop, and the remaining text is passed on as
            // it stands.
            if (start == -1 || end == -1 || start >= end) {
                break;
            }
            
            // Extract the inner expression
            String innerExpression = result.substring(start + 1, end);
            
            // Evaluate the inner expression (without parentheses)
            String innerResult = evaluateArithmeticWithoutParentheses(innerExpression);
            
            // Replace the parentheses with the result
            result = result.substring(0, start) + innerResult + result.substring(end + 1);
        }
        
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Parentheses evaluation completed: {0}", result);
        return result;
    }
    
    /**
     * Evaluates arithmetic operations without parentheses
     */
    private static String evaluateArithmeticWithoutParentheses(String expression) {
        String result = expression.trim();
        
        // First evaluate multiplication and division
        result = evaluateOperators(result, new String[]{"*", "/"});
        
        // Then evaluate addition and subtraction
        result = evaluateOperators(result, new String[]{"+", "-"});
        
        return result;
    }
    
    /**
     * Evaluates operators of one precedence level in an expression, left to right
     * @param expression The expression to evaluate
     * @param operators Operators of the same precedence
     * @return The expression with operators evaluated
     */
    private static String evaluateOperators(String expression, String[] operators) {
        String result = expression;
        
        while (true) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Current expression state: {0}", result);
            
            // The leftmost operator of the level goes first, so "8/2*2" is (8/2)*2. A leading
            // '-' is a sign, not an operator, so "-5" ends the loop.
            int opIndex = -1;
            String operator = null;
            for (String candidate : operators) {
                int index = findOperatorIndex(result, candidate);
                if (index != -1 && (opIndex == -1 || index < opIndex)) {
                    opIndex = index;
                    operator = candidate;
                }
            }
            if (opIndex == -1) {
                break;
            }
            
            // Find left operand
            int leftStart = findNumberStart(result, opIndex - 1);
            String leftStr = result.substring(leftStart, opIndex).trim();
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Left operand: {0}", leftStr);
            
            // Find right operand
            int rightEnd = findNumberEnd(result, opIndex + operator.length());
            String rightStr = result.substring(opIndex + operator.length(), rightEnd).trim();
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Right operand: {0}", rightStr);
            
            double left = Double.parseDouble(leftStr);
            double right = Double.parseDouble(rightStr);
            double operationResult = performOperation(left, right, operator);
            
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Operation result: {0} {1} {2} = {3}", 
                                           new Object[]{leftStr, operator, rightStr, operationResult});
            
            // Replace the operation with the result
            String resultStr = formatResult(operationResult);
            // The operands and operator are replaced by the formatted result, so the next pass
            // sees "2+12" in place of "2+3*4".
            result = result.substring(0, leftStart) + resultStr + result.substring(rightEnd);
        }
        
        SnapConfigConstants.LOG_OUT.log(Level.FINE, "Operator evaluation completed: {0}", result);
        return result;
    }
    
    /**
     * Finds the index of an operator, handling negative numbers properly
     */
    private static int findOperatorIndex(String expression, String operator) {
        for (int i = 0; i < expression.length(); i++) {
            if (expression.startsWith(operator, i)) {
                // Special handling for minus operator to avoid negative numbers
                if (operator.equals("-") && i > 0) {
                    char prevChar = expression.charAt(i - 1);
                    // If previous char is a digit, this is subtraction, not negative number
                    if (Character.isDigit(prevChar) || prevChar == ' ') {
                        return i;
                    }
                } else if (!operator.equals("-")) {
                    return i;
                }
                // A leading minus is a sign, not a subtraction
            }
        }
        return -1;
    }
    
    /**
     * Finds the start index of a number before the given index
     */
    private static int findNumberStart(String expression, int fromIndex) {
        int start = fromIndex;
        while (start >= 0) {
            char c = expression.charAt(start);
            // A '-' belongs to the left number only as its sign: at the start or after another
            // operator, as with "-5" in "-5-3". After a digit it is a subtraction, as in "10-2+3".
            if (c == '-') {
                return start == 0 || !Character.isDigit(expression.charAt(start - 1)) ? start : start + 1;
            }
            if (!Character.isDigit(c) && c != '.') {
                return start + 1;
            }
            start--;
        }
        return 0;
    }
    
    /**
     * Finds the end index of a number starting at the given index
     */
    private static int findNumberEnd(String expression, int fromIndex) {
        int end = fromIndex;
        boolean foundDecimal = false;
        
        // Handle negative numbers
        if (end < expression.length() && expression.charAt(end) == '-') {
            // One '-' right after the operator is the right operand's sign, so "4*-2" reads its
            // right operand as "-2".
            end++;
        }
        
        while (end < expression.length()) {
            char c = expression.charAt(end);
            if (Character.isDigit(c)) {
                end++;
            } else if (c == '.' && !foundDecimal) {
                foundDecimal = true;
                end++;
            } else {
                break;
            }
        }
        return end;
    }
    
    /**
     * Performs the basic arithmetic operation
     * @param left Left operand
     * @param right Right operand
     * @param operator The operator (+, -, *, /)
     * @return Result of the operation
     */
    private static double performOperation(double left, double right, String operator) {
        switch (operator) {
            case "+": return left + right;
            case "-": return left - right;
            case "*": return left * right;
            // A zero divisor yields 0 instead of Infinity or an exception, so "5/0" evaluates to
            // "0".
            case "/": return right != 0 ? left / right : 0; // Avoid division by zero
            default: return 0;
        }
    }
    
    /**
     * Formats the result appropriately (remove unnecessary decimal places)
     * @param result The numeric result
     * @return Formatted string representation
     */
    private static String formatResult(double result) {
        // If it's a whole number, return as integer
        if (result == Math.floor(result) && !Double.isInfinite(result)) {
            return BigDecimal.valueOf(result).toBigInteger().toString();
        } else {
            String resultStr = Double.isNaN(result) || Double.isInfinite(result)
                    ? Double.toString(result) : BigDecimal.valueOf(result).toPlainString();
            // Remove trailing zeros if it's a decimal
            if (resultStr.contains(".")) {
                // Only zeros at the very end are stripped, along with a '.' directly before them.
                resultStr = resultStr.replaceAll("\\.?0+$", "");
            }
            return resultStr;
        }
    }
    
    /**
     * Ensures the field value is numeric, returns '0' if not
     * @param fieldValue The field value to check
     * @return The field value if numeric, '0' if not numeric or empty
     */
    public static String ensureNumericValue(String fieldValue) {
        // A blank string like " " is not empty and reaches the parse, which rejects it, so it also
        // yields "0".
        if (fieldValue == null || fieldValue.isEmpty()) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field value is null or empty, returning '0'");
            return "0";
        }
        
        try {
            // The parse only validates. The original string is returned unchanged, so "1e3" or
            // "NaN" pass through as written.
            Double.parseDouble(fieldValue);
            return fieldValue;
        } catch (NumberFormatException e) {
            SnapConfigConstants.LOG_OUT.log(Level.FINE, "Field value is not numeric: {0}, returning '0'", fieldValue);
            return "0";
        }
    }
}
