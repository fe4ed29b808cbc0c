// Stand-in for the host's site runtime API (not the real product): a page's query string as edited.
package com.melvaza.livesite.web.site.form;

public class QueryStringForm {
    private String vpath;
    private String queryString;

    public String getVpath() {
        return vpath;
    }

    public void setVpath(String vpath) {
        this.vpath = vpath;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
