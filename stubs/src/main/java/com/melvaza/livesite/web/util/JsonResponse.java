// Stand-in for the host's web API (not the real product): the answer of a JSON service, a status
// ("success" or "error") and the data, which is the response bean.
package com.melvaza.livesite.web.util;

public class JsonResponse {
    private String status;
    private Object data;

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    public Object getResponseBean() {
        return data;
    }
}
