// Stand-in for the host's page-generation API (not the real product): one page to render into a
// file of the workarea, and, once rendered, its content. Ordered by destination, then source.
package com.melvaza.livesite.business.generate;

import java.io.Serializable;

public class PageGeneration implements Comparable<PageGeneration>, Serializable {
    private static final long serialVersionUID = 1L;

    private String sourceVpath;
    private String destinationDirectory;
    private String destinationRelativePath;
    private String suffix;
    private String name;
    private String pageRelativePath;
    private String postProcessor;
    private String content;
    private boolean destinationExists;
    private boolean destinationWritable;
    private boolean pageCollisions;

    public String getSourceVpath() { return sourceVpath; }
    public void setSourceVpath(String sourceVpath) { this.sourceVpath = sourceVpath; }
    public String getDestinationDirectory() { return destinationDirectory; }
    public void setDestinationDirectory(String destinationDirectory) { this.destinationDirectory = destinationDirectory; }
    public String getDestinationRelativePath() { return destinationRelativePath; }
    public void setDestinationRelativePath(String destinationRelativePath) { this.destinationRelativePath = destinationRelativePath; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPageRelativePath() { return pageRelativePath; }
    public void setPageRelativePath(String pageRelativePath) { this.pageRelativePath = pageRelativePath; }
    public String getPostProcessor() { return postProcessor; }
    public void setPostProcessor(String postProcessor) { this.postProcessor = postProcessor; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public boolean isDestinationExists() { return destinationExists; }
    public void setDestinationExists(boolean destinationExists) { this.destinationExists = destinationExists; }
    public boolean isDestinationWritable() { return destinationWritable; }
    public void setDestinationWritable(boolean destinationWritable) { this.destinationWritable = destinationWritable; }
    public boolean getPageCollisions() { return pageCollisions; }
    public void setPageCollisions(boolean pageCollisions) { this.pageCollisions = pageCollisions; }

    public int compareTo(PageGeneration o) {
        int c = String.valueOf(destinationRelativePath).compareTo(String.valueOf(o.destinationRelativePath));
        return c != 0 ? c : String.valueOf(sourceVpath).compareTo(String.valueOf(o.sourceVpath));
    }

    public String toString() {
        return "PageGeneration[" + sourceVpath + " -> " + destinationRelativePath + ", exists=" + destinationExists
                + ", writable=" + destinationWritable + ", collisions=" + pageCollisions
                + (content == null ? "" : ", " + content.length() + " chars") + "]";
    }
}
