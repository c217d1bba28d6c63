/*
 * Single-method consumer whose accept may throw ConfParsingException.
 */
package com.me.itom.ndm.conf;

import com.me.itom.ndm.conf.xmlparser.ConfParsingException;

@FunctionalInterface
public interface ConfThrowingConsumer<T> {
    void accept(T t) throws ConfParsingException;
}
