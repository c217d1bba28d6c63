/* Stand-in for the host's EUMUtilityInterface: a utility a module offers to the protocol framework. */
package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

public interface EUMUtilityInterface {

    HashMap process(Hashtable request) throws EUMException;
}
