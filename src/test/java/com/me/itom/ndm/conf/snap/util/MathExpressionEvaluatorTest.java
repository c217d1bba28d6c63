/*
 * Checks that MathExpressionEvaluator turns an arithmetic string into the text of its result.
 * Operators of one level go left to right, and signs and parentheses are kept. An operand that is
 * no number fails with error code 1028.
 */
package com.me.itom.ndm.conf.snap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.itom.ndm.conf.snap.parser.SnapConfigParseException;

import org.junit.jupiter.api.Test;

class MathExpressionEvaluatorTest {

    private static String eval(String expression) throws SnapConfigParseException {
        return MathExpressionEvaluator.evaluate(expression, expression);
    }

    @Test
    void evaluatesOperatorsOfOneLevelLeftToRight() throws Exception {
        assertEquals("8", eval("8/2*2"));
        assertEquals("11", eval("10-2+3"));
        // 2-3*4 gives -10, not -4, so * binds tighter than - and only operators of one level are
        // taken left to right.
        assertEquals("-10", eval("2-3*4"));
        // Left to right, 3072/4096 is 0.75, and 0.75*100 gives 75, so the division is not cut to a
        // whole number before the multiplication; whole-number division would give 0.
        assertEquals("75", eval("3072/4096*100"));
    }

    @Test
    void keepsSignsAndParentheses() throws Exception {
        assertEquals("-8", eval("-5-3"));
        assertEquals("-7", eval("4*-2+1"));
        assertEquals("1", eval("10-(2+3)-4"));
    }

    @Test
    void failsWith1028OnAnOperandThatIsNoNumber() {
        SnapConfigParseException e = assertThrows(SnapConfigParseException.class, () -> eval("{Used}+1"));
        assertEquals(1028, e.getErrorCode());
    }
}
