// Stand-in for the host's JSON API (not the real product): turns a JSON object into a bean of the
// given class through its setters; unknown members are ignored.
package com.melvaza.livesite.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonBeanHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Class beanClass;

    public JsonBeanHelper(Class beanClass) {
        this.beanClass = beanClass;
    }

    public Object toBean(Object json) {
        return json == null ? null : MAPPER.convertValue(json, beanClass);
    }
}
