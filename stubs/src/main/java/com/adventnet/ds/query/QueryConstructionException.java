/* Stand-in for the host's QueryConstructionException, raised while building a query. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
