// Stand-in for the host's site runtime API (not the real product): the component editing form: the
// component's fields, its container properties and its skins (stylesheets) by id.
package com.melvaza.livesite.web.site.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentForm {
    private String vpath, siteVpath, id, name, description, data, internalProperties, properties, selectedSkin;
    private boolean containerPropertiesLocked, dataLocked, propertiesLocked, isMobileComponent;
    private long cacheTime, width, height, top, left;
    private double widthPercent;
    private String backgroundColor, widthType, heightType;
    private boolean renderInRuntime;
    /** Skin id to {name, rendering engine, stylesheet}. */
    private final Map<String, String[]> skins = new LinkedHashMap<String, String[]>();

    public String getVpath() { return vpath; }
    public void setVpath(String vpath) { this.vpath = vpath; }
    public String getSiteVpath() { return siteVpath; }
    public void setSiteVpath(String siteVpath) { this.siteVpath = siteVpath; }
    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getInternalProperties() { return internalProperties; }
    public void setInternalProperties(String internalProperties) { this.internalProperties = internalProperties; }
    public String getProperties() { return properties; }
    public void setProperties(String properties) { this.properties = properties; }
    public String getSelectedSkin() { return selectedSkin; }
    public void setSelectedSkin(String selectedSkin) { this.selectedSkin = selectedSkin; }
    public boolean getContainerPropertiesLocked() { return containerPropertiesLocked; }
    public void setContainerPropertiesLocked(boolean locked) { this.containerPropertiesLocked = locked; }
    public boolean getDataLocked() { return dataLocked; }
    public void setDataLocked(boolean locked) { this.dataLocked = locked; }
    public boolean getPropertiesLocked() { return propertiesLocked; }
    public void setPropertiesLocked(boolean locked) { this.propertiesLocked = locked; }
    public boolean getIsMobileComponent() { return isMobileComponent; }
    public void setIsMobileComponent(boolean isMobileComponent) { this.isMobileComponent = isMobileComponent; }
    public long getCacheTime() { return cacheTime; }
    public void setCacheTime(long cacheTime) { this.cacheTime = cacheTime; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
    public long getWidth() { return width; }
    public void setWidth(long width) { this.width = width; }
    public double getWidthPercent() { return widthPercent; }
    public void setWidthPercent(double widthPercent) { this.widthPercent = widthPercent; }
    public String getWidthType() { return widthType; }
    public void setWidthType(String widthType) { this.widthType = widthType; }
    public long getHeight() { return height; }
    public void setHeight(long height) { this.height = height; }
    public String getHeightType() { return heightType; }
    public void setHeightType(String heightType) { this.heightType = heightType; }
    public long getTop() { return top; }
    public void setTop(long top) { this.top = top; }
    public long getLeft() { return left; }
    public void setLeft(long left) { this.left = left; }
    public boolean getRenderInRuntime() { return renderInRuntime; }
    public void setRenderInRuntime(boolean renderInRuntime) { this.renderInRuntime = renderInRuntime; }

    public void setXSL(String skinId, String skinName, String renderingEngine, String stylesheet) {
        skins.put(skinId, new String[] { skinName, renderingEngine, stylesheet });
    }

    public String[] getXSLIDs() {
        return skins.keySet().toArray(new String[skins.size()]);
    }

    public String getXSLSkinName(String skinId) {
        return skins.containsKey(skinId) ? skins.get(skinId)[0] : null;
    }

    public String getRenderingEngine(String skinId) {
        return skins.containsKey(skinId) ? skins.get(skinId)[1] : null;
    }

    public String getXSLData(String skinId) {
        return skins.containsKey(skinId) ? skins.get(skinId)[2] : null;
    }
}
