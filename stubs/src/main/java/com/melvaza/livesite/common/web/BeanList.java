// Stand-in for the host's site runtime API (not the real product): a named list of beans.
package com.melvaza.livesite.common.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BeanList extends ArrayList {
    private String name;

    public BeanList() {
    }

    public BeanList(Collection items) {
        super(items);
    }

    public int getLength() {
        return size();
    }

    public boolean addAll(Object[] items) {
        return addAll(Arrays.asList(items));
    }

    public void setList(List items) {
        clear();
        addAll(items);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The values of the LabelValueBean entries, in list order. */
    public Collection<String> getValues() {
        List<String> values = new ArrayList<String>();
        for (Object o : this) {
            if (o instanceof LabelValueBean) {
                values.add(((LabelValueBean) o).getValue());
            }
        }
        return values;
    }
}
