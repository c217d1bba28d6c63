/* Stand-in for the host's QueryValidatorUtil: vets SQL that comes from configuration files. */
package com.adventnet.me.itom.framework;

import java.util.Locale;
import java.util.regex.Pattern;

public class QueryValidatorUtil {

    private static final QueryValidatorUtil INSTANCE = new QueryValidatorUtil();

    /** Words that make a statement write, lock or run code. */
    private static final Pattern FORBIDDEN = Pattern.compile(
            "\\b(insert|update|delete|merge|upsert|drop|alter|create|truncate|rename|grant|revoke|"
            + "exec|execute|call|shutdown|into|runscript|backup|file_write|csvwrite)\\b");

    public static QueryValidatorUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True for a single read-only SELECT statement: no second statement, no comments and no words
     * that write, lock or call code outside string literals. A trailing semicolon is allowed.
     */
    public boolean isValidDBQuery(String sql) {
        if (sql == null) {
            return false;
        }
        String code = stripQuoted(sql);
        if (code == null) {
            return false;
        }
        code = code.trim().toLowerCase(Locale.ROOT);
        if (code.endsWith(";")) {
            code = code.substring(0, code.length() - 1).trim();
        }
        if (!code.startsWith("select") || code.length() == 6 || Character.isLetterOrDigit(code.charAt(6))) {
            return false;
        }
        if (code.contains(";") || code.contains("--") || code.contains("/*") || code.contains("#")) {
            return false;
        }
        return !FORBIDDEN.matcher(code).find();
    }

    /** The text with quoted literals and identifiers blanked out; null when a quote is unclosed. */
    private String stripQuoted(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote == 0) {
                if (c == '\'' || c == '"' || c == '`') {
                    quote = c;
                    out.append(' ');
                } else {
                    out.append(c);
                }
            } else if (c == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i++;
                } else {
                    quote = 0;
                }
                out.append(' ');
            } else {
                out.append(' ');
            }
        }
        return quote == 0 ? out.toString() : null;
    }
}
