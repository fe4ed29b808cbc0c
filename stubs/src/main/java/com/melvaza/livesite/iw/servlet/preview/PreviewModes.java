// Stand-in for the host's preview API (not the real product): what a preview seed is rendered for.
package com.melvaza.livesite.iw.servlet.preview;

public enum PreviewModes {
    PAGE_TEMPLATE_EDIT_PALETTE, COMPONENT_EDIT, PAGE_COMPONENT, PAGE_TEMPLATE, KALEIDOSCOPE, HTML_GENERATION
}
