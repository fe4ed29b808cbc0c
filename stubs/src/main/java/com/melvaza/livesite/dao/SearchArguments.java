// Stand-in for the host's data-access API (not the real product): builds search conditions and
// applies them, all together, to beans.
package com.melvaza.livesite.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchArguments {

    public static SearchArgument eq(String property, Object value) {
        return new SearchArgument(property, value);
    }

    /** The beans that match every argument, in their order. */
    public static <T> List<T> filter(Collection<T> beans, List<SearchArgument> arguments) {
        List<T> found = new ArrayList<T>();
        for (T bean : beans) {
            boolean all = true;
            for (SearchArgument argument : arguments) {
                all &= argument.matches(bean);
            }
            if (all) {
                found.add(bean);
            }
        }
        return found;
    }
}
