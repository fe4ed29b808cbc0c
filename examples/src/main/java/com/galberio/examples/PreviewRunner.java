// Example that does the site runtime's part for rendering (the runtime and its preview server are the
// host's, not this project's): it starts the preview server stand-in and the site business layer,
// then renders pages through BusinessPageGenerator or stores a preview seed through SeedDal.
package com.galberio.examples;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import com.galberio.livesite.business.BusinessPageGenerator;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.galberio.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.io.StreamUtil;
import com.melvaza.livesite.iw.servlet.preview.PreviewClient;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.PreviewRenderer;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.serverutils100.IWConfig;

/**
 * Usage: PreviewRunner generate &lt;page or folder vpath,...&gt; &lt;new suffix&gt; &lt;destination dir&gt; save|content
 * <br>or: PreviewRunner &lt;SeedDal seed method&gt; &lt;page vpath&gt; [mode | component id | template]
 * <p>
 * generate plans the pages (in the workarea of the first vpath) and renders them: save writes them
 * into the workarea (generatePages), content prints the HTML (generatePageContent). A seed method
 * (every overload of that name) stores a seed for the page and its current site; the runner prints
 * the URL, the seed read back through the URL, and the preview server's answer. The preview server
 * listens on the iwwebd port (IWConfig) unless -Dpreview.external=true says one runs already.
 * Settings as for SiteRunner.
 */
public class PreviewRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: PreviewRunner generate <vpath,...> <suffix> <destination dir> save|content"
                    + " | PreviewRunner <seed method> <page vpath> [argument]");
            System.exit(2);
        }
        IWConfig config = IWConfig.getConfig();
        String protocol = config.getString("iwwebd", "default_protocol");
        String port = config.getString("iwwebd", protocol + "_port");
        if (!Boolean.getBoolean("preview.external")) {
            PreviewRenderer.start(Integer.parseInt(port));
        }
        LiveSiteContextUPS.init(System.getProperty("livesite.config.dir", "src/main/resources"), false);
        LiveSiteContextUPS context = LiveSiteContextUPS.getInstance(new CSClient(System.getProperty("cssdk.user", "author")));
        String[] vpaths = args[1].split(",");
        String area = VPathHelper.getInstance().getAreaVPath(vpaths[0]);
        Site site = context.getBusinessSite().getCurrentSite(vpaths[0]);
        BusinessPageGenerator generator = context.getBusinessPageGenerator();
        try {
            if (args[0].equals("generate")) {
                List generations = generator.getPageGenerations(vpaths, args[2], args[3], area, null);
                SiteRunner.print(args[4].equals("save") ? generator.generatePages(generations, site, null)
                        : generator.generatePageContent(generations, site, null));
                System.exit(0);
            }
            SeedDal dal = SeedDal.getInstance();
            for (Method m : SeedDal.class.getMethods()) {
                if (!m.getName().equals(args[0])) {
                    continue;
                }
                Object[] values = new Object[m.getParameterCount()];
                int strings = 0;
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    values[i] = type == LiveSiteContextUPS.class ? context : type == Site.class ? site
                            : type == String.class ? (strings++ == 0 ? vpaths[0] : args[2])
                            : type == PreviewModes.class ? PreviewModes.valueOf(args[2])
                            : type == Segment.class ? Segment.DEFAULT
                            : type == OptimostContext.class ? new OptimostContext()
                            : type == java.util.Map.class ? null
                            : pageGeneration(generator.getPageGenerations(vpaths, ".html", "html/${siteName}", area, null), vpaths[0]);
                }
                String url = (String) m.invoke(dal, values);
                System.out.println("URL: " + url);
                System.out.println("Seed: " + dal.read(new SeedParser(url)));
                PreviewClient client = new PreviewClient(context.getCSClient().getContext().getSessionString(),
                        new URL(url.startsWith("/") ? protocol + "://" + config.getString("iwwebd", "host") + ":" + port + url : url));
                client.execute();
                System.out.println("Answer: " + StreamUtil.read(client.getContentStream()));
                client.close();
            }
        } catch (InvocationTargetException e) {
            System.out.println(e.getCause());
            System.exit(1);
        } catch (Exception e) {
            System.out.println(e + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            System.exit(1);
        }
        System.exit(0);
    }

    private static Object pageGeneration(List generations, String vpath) {
        if (generations.isEmpty()) {
            throw new IllegalArgumentException("No page to render at " + vpath);
        }
        return generations.get(0);
    }
}
