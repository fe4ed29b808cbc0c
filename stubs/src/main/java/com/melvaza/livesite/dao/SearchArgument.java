// Stand-in for the host's data-access API (not the real product): one search condition, a bean
// property that must equal a value.
package com.melvaza.livesite.dao;

import java.util.Objects;

import org.springframework.beans.BeanWrapperImpl;

public class SearchArgument {
    private final String property;
    private final Object value;

    public SearchArgument(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public boolean matches(Object bean) {
        return Objects.equals(new BeanWrapperImpl(bean).getPropertyValue(property), value);
    }
}
