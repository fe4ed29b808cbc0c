// Stand-in for the host's site-runtime API (not the real product): loads canvases of the area that holds
// the given vpath. A canvas "grid/3col.xml" is the file <area>/iwov-resources/fixed-layout/grid/3col.xml:
// <FixedLayoutCanvas inlineCss="true|false"><Area id="..."/>...<Css>...</Css></FixedLayoutCanvas>.
// Its stylesheet is written beside it as grid/3col.css.
package com.melvaza.livesite.model.fixedlayout;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.util.NodeHelper;

public class CsFixedLayoutCanvasLoader {
    public static final String FOLDER = "iwov-resources/fixed-layout/";
    private final CSVPath area;
    private final CSClient client;

    public CsFixedLayoutCanvasLoader(String vpath, CSClient client) {
        CSVPath v = new CSVPath(vpath);
        this.area = v.getArea() == null ? v : v.getArea();
        this.client = client;
    }

    /** The canvas; a canvas that cannot be read gives an empty one with inline CSS. */
    public FixedLayoutCanvas load(String canvasPath) {
        try {
            CSSimpleFile file = (CSSimpleFile) client.getFile(area.concat(FOLDER + canvasPath));
            Element root = DocumentHelper.parseText(NodeHelper.readFileData(file)).getRootElement();
            List<FixedLayoutArea> areas = new ArrayList<FixedLayoutArea>();
            for (Object a : root.elements("Area")) {
                areas.add(new FixedLayoutArea(((Element) a).attributeValue("id")));
            }
            return new FixedLayoutCanvas(areas, root.elementText("Css"), !"false".equals(root.attributeValue("inlineCss")));
        } catch (Exception e) {
            return new FixedLayoutCanvas(new ArrayList<FixedLayoutArea>(), "", true);
        }
    }

    /** Writes the canvas CSS to its stylesheet file in the area, which must be a workarea. */
    public void writeCssFile(FixedLayoutCanvasInfo info) throws CSException {
        CSWorkarea workarea = client.getWorkarea(area, true);
        if (workarea == null) {
            throw new CSException("Not a workarea: " + area);
        }
        String path = FOLDER + info.getPath().replaceAll("\\.xml$", "") + ".css";
        CSSimpleFile css = NodeHelper.createFile(workarea, new CSAreaRelativePath(path));
        NodeHelper.writeFileData(css, info.getCanvas().getCss() == null ? "" : info.getCanvas().getCss());
    }
}
