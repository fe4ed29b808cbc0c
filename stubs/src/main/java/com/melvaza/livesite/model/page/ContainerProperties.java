// Stand-in for the host's site-runtime API (not the real product): how a component's container sits on a
// page: geometry (with a changed flag per field), z-index, fixed-layout area and index, visibility, caching.
package com.melvaza.livesite.model.page;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ContainerProperties implements Cloneable {
    private long cacheTime;
    private String backgroundColor = "";
    private long width;
    private double widthPercent;
    private String widthType = "px";
    private long height;
    private String heightType = "px";
    private long top;
    private long left;
    private long zIndex;
    private boolean renderInRuntime;
    private String fixedLayoutAreaId;
    private int fixedLayoutAreaIndex = -1;
    private String pageEditVisibility = "visible";
    private boolean widthChanged, widthPercentChanged, heightChanged, topChanged, leftChanged;

    public long getCacheTime() { return cacheTime; }
    public void setCacheTime(long v) { cacheTime = v; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String v) { backgroundColor = v; }
    public long getWidth() { return width; }
    public void setWidth(long v) { width = v; }
    public double getWidthPercent() { return widthPercent; }
    public void setWidthPercent(double v) { widthPercent = v; }
    public String getWidthType() { return widthType; }
    public void setWidthType(String v) { widthType = v; }
    public long getHeight() { return height; }
    public void setHeight(long v) { height = v; }
    public String getHeightType() { return heightType; }
    public void setHeightType(String v) { heightType = v; }
    public long getTop() { return top; }
    public void setTop(long v) { top = v; }
    public long getLeft() { return left; }
    public void setLeft(long v) { left = v; }
    public long getZIndex() { return zIndex; }
    public void setZIndex(long v) { zIndex = v; }
    public boolean getRenderInRuntime() { return renderInRuntime; }
    public void setRenderInRuntime(boolean v) { renderInRuntime = v; }
    public String getFixedLayoutAreaId() { return fixedLayoutAreaId; }
    public void setFixedLayoutAreaId(String v) { fixedLayoutAreaId = v; }
    public int getFixedLayoutAreaIndex() { return fixedLayoutAreaIndex; }
    public void setFixedLayoutAreaIndex(int v) { fixedLayoutAreaIndex = v; }
    public String getPageEditVisibility() { return pageEditVisibility; }
    public void setPageEditVisibility(String v) { pageEditVisibility = v; }
    public boolean isWidthChanged() { return widthChanged; }
    public void setWidthChanged(boolean v) { widthChanged = v; }
    public void setWidthPercentChanged(boolean v) { widthPercentChanged = v; }
    public void setHeightChanged(boolean v) { heightChanged = v; }
    public void setTopChanged(boolean v) { topChanged = v; }
    public void setLeftChanged(boolean v) { leftChanged = v; }

    public void clearChanged() {
        widthChanged = widthPercentChanged = heightChanged = topChanged = leftChanged = false;
    }

    public ContainerProperties copy() {
        try {
            return (ContainerProperties) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("ContainerProperties");
        String[][] values = {
            {"cacheTime", "" + cacheTime}, {"backgroundColor", backgroundColor}, {"width", "" + width},
            {"widthPercent", "" + widthPercent}, {"widthType", widthType}, {"height", "" + height},
            {"heightType", heightType}, {"top", "" + top}, {"left", "" + left}, {"zIndex", "" + zIndex},
            {"renderInRuntime", "" + renderInRuntime}, {"areaId", fixedLayoutAreaId}, {"areaIndex", "" + fixedLayoutAreaIndex},
            {"visibility", pageEditVisibility}, {"widthChanged", "" + widthChanged},
            {"widthPercentChanged", "" + widthPercentChanged}, {"heightChanged", "" + heightChanged},
            {"topChanged", "" + topChanged}, {"leftChanged", "" + leftChanged}};
        for (String[] v : values) {
            if (v[1] != null) {
                e.addAttribute(v[0], v[1]);
            }
        }
        return e;
    }

    /** Reads what toElement writes; missing attributes keep their defaults. */
    public static ContainerProperties fromElement(Element e) {
        ContainerProperties c = new ContainerProperties();
        if (e == null) {
            return c;
        }
        c.cacheTime = Long.parseLong(e.attributeValue("cacheTime", "0"));
        c.backgroundColor = e.attributeValue("backgroundColor", "");
        c.width = Long.parseLong(e.attributeValue("width", "0"));
        c.widthPercent = Double.parseDouble(e.attributeValue("widthPercent", "0"));
        c.widthType = e.attributeValue("widthType", "px");
        c.height = Long.parseLong(e.attributeValue("height", "0"));
        c.heightType = e.attributeValue("heightType", "px");
        c.top = Long.parseLong(e.attributeValue("top", "0"));
        c.left = Long.parseLong(e.attributeValue("left", "0"));
        c.zIndex = Long.parseLong(e.attributeValue("zIndex", "0"));
        c.renderInRuntime = Boolean.parseBoolean(e.attributeValue("renderInRuntime"));
        c.fixedLayoutAreaId = e.attributeValue("areaId");
        c.fixedLayoutAreaIndex = Integer.parseInt(e.attributeValue("areaIndex", "-1"));
        c.pageEditVisibility = e.attributeValue("visibility", "visible");
        c.widthChanged = Boolean.parseBoolean(e.attributeValue("widthChanged"));
        c.widthPercentChanged = Boolean.parseBoolean(e.attributeValue("widthPercentChanged"));
        c.heightChanged = Boolean.parseBoolean(e.attributeValue("heightChanged"));
        c.topChanged = Boolean.parseBoolean(e.attributeValue("topChanged"));
        c.leftChanged = Boolean.parseBoolean(e.attributeValue("leftChanged"));
        return c;
    }
}
