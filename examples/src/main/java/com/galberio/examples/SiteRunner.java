// Example that does the site runtime's part (the runtime is the host's, not this project's): it
// starts the site business layer with the project's configuration and calls business methods.
package com.galberio.examples;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.dom4j.Node;

import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSCompositeOperationContext;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseComponentConverter;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.melvaza.livesite.web.site.form.PageEditForm;
import com.melvaza.livesite.web.site.form.QueryStringForm;
import com.melvaza.livesite.web.site.form.SiteForm;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

/**
 * Usage: SiteRunner &lt;object&gt;.&lt;method&gt; [argument ...] [-- &lt;object&gt;.&lt;method&gt; ...]
 * <p>
 * Objects: context (the LiveSiteContextUPS itself), page, site, sitemap, component, generator. The
 * calls share one context (one user session). Arguments are converted to the method's parameter
 * types: "null"; numbers and booleans; a comma-separated list for arrays, lists and sets; a vpath
 * for a store node, a Site or a Page; a new Site as "name" or "name:&lt;site .../&gt;" (the XML of a
 * default.site), where a site folder vpath may stand for the name; a SiteForm as "site vpath:&lt;site .../&gt;"; enum constants, locale ids and translation statuses by name.
 * For site maps: a site map by vpath; a node as "label=..;page=..;alias=.."; segment choices as
 * "segment:&lt;id&gt;=on|off,..."; a map of vpaths and a ReIdHelper as "old=new,...".
 * For pages and components: a QueryStringForm, PageEditForm, PageProperties or ComponentForm as
 * "field=value;..." (see form); a ParameterHash as "name=value,..."; a PageLayoutConfigInfo as
 * "default" or a canvas path; the session's Preferences as "session"; a FileDal as an area vpath; a
 * BaseComponent as "vpath:&lt;Component .../&gt;" (the XML of a .component file).
 * Of a method's overloads the one whose parameter types fit the arguments best is called.
 * The configuration folder is the system property livesite.config.dir (default src/main/resources),
 * the user cssdk.user (default "author"), the store cssdk.store.root (default "store").
 */
public class SiteRunner {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: SiteRunner <object>.<method> [argument ...] [-- <object>.<method> ...]");
            System.exit(2);
        }
        LiveSiteContextUPS.init(System.getProperty("livesite.config.dir", "src/main/resources"), false);
        LiveSiteContextUPS context = LiveSiteContextUPS.getInstance(new CSClient(System.getProperty("cssdk.user", "author")));
        int status = 0;
        List<String> call = new ArrayList<String>();
        for (int i = 0; i <= args.length; i++) {
            if (i < args.length && !args[i].equals("--")) {
                call.add(args[i]);
                continue;
            }
            try {
                print(call(context, call.get(0), call.subList(1, call.size())));
            } catch (BusinessException e) {
                System.out.println("BusinessException " + e.getCode() + ": " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
                status = 1;
            } catch (Exception e) {
                System.out.println(e);
                status = 1;
            }
            CSCompositeOperationContext operation = context.getCSClient().getContext().getCompositeOperationContext();
            if (operation != null) {
                System.out.println("(composite operation " + operation.getOperation().getName() + " is set)");
            }
            call.clear();
        }
        System.exit(status);
    }

    static Object call(LiveSiteContextUPS context, String name, List<String> args) throws Exception {
        int dot = name.indexOf('.');
        String object = name.substring(0, dot);
        Object target = object.equals("context") ? context
                : LiveSiteContextUPS.class.getMethod("getBusiness" + businessName(object)).invoke(context);
        List<Method> methods = new ArrayList<Method>();
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.size()) {
                methods.add(m);
            }
        }
        // The overload whose parameter types fit the arguments best first, ties in a fixed order.
        methods.sort(Comparator.comparingInt((Method m) -> -fit(m, args)).thenComparing(Method::toString));
        for (Method m : methods) {
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(context, args.get(i), m.getParameterTypes()[i]);
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            System.out.println("> " + name + " " + String.join(" ", args));
            try {
                return m.getReturnType() == void.class ? invokeVoid(m, target, values) : m.invoke(target, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new IllegalArgumentException("No method " + name + " that takes " + args);
    }

    /** Text fits 1, a list 2 when the argument has a comma (else 0), any other type 2 (null fits 1). */
    private static int fit(Method m, List<String> args) {
        int fit = 0;
        for (int i = 0; i < args.size(); i++) {
            Class<?> type = m.getParameterTypes()[i];
            boolean list = type.isArray() || Collection.class.isAssignableFrom(type);
            fit += type == String.class || type == Object.class || args.get(i).equals("null") ? 1 : !list || args.get(i).contains(",") ? 2 : 0;
        }
        return fit;
    }

    private static Object invokeVoid(Method m, Object target, Object[] values) throws Exception {
        m.invoke(target, values);
        return "done";
    }

    private static String businessName(String object) {
        switch (object) {
        case "sitemap":
            return "SiteMap";
        case "generator":
            return "PageGenerator";
        default:
            return Character.toUpperCase(object.charAt(0)) + object.substring(1);
        }
    }

    static Object convert(LiveSiteContextUPS context, String arg, Class<?> type) throws Exception {
        if (arg.equals("null")) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException();
            }
            return null;
        }
        if (type == String.class || type == Object.class) {
            return arg;
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!arg.equals("true") && !arg.equals("false")) {
                throw new IllegalArgumentException();
            }
            return Boolean.valueOf(arg);
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(arg);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(arg);
            }
            if (type == double.class) {
                return Double.valueOf(arg);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
        if (type.isEnum()) {
            return Enum.valueOf(type.asSubclass(Enum.class), arg);
        }
        List<String> items = arg.isEmpty() ? new ArrayList<String>() : Arrays.asList(arg.split(","));
        if (type.isArray()) {
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                java.lang.reflect.Array.set(array, i, convert(context, items.get(i), type.getComponentType()));
            }
            return array;
        }
        if (type == Map.class) {
            Map<CSVPath, CSVPath> vpaths = new LinkedHashMap<CSVPath, CSVPath>();
            for (String item : items) {
                vpaths.put(new CSVPath(item.substring(0, item.indexOf('='))), new CSVPath(item.substring(item.indexOf('=') + 1)));
            }
            return vpaths;
        }
        if (type == ParameterHash.class) {
            ParameterHash parameters = new ParameterHash();
            for (String item : items) {
                parameters.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
            }
            return parameters;
        }
        if (type == List.class || type.isAssignableFrom(LinkedHashSet.class) && !Map.class.isAssignableFrom(type)) {
            Collection<Object> values = type == List.class ? new ArrayList<Object>() : new LinkedHashSet<Object>();
            for (String item : items) {
                values.add(item.matches("[a-z]{2}(_[A-Z]{2})?") ? LocaleUtils.toLocale(item) : setItem(item));
            }
            return values;
        }
        if (type == java.util.Locale.class) {
            return LocaleUtils.toLocale(arg);
        }
        if (type == CSVPath.class) {
            return new CSVPath(arg);
        }
        if (CSNode.class.isAssignableFrom(type)) {
            CSNode node = context.getCSClient().getRoot().lookupByVPath(new CSVPath(arg));
            if (type == CSDir.class && node instanceof CSArea) {
                node = ((CSArea) node).getRootDir();
            }
            if (!type.isInstance(node)) {
                throw new IllegalArgumentException(arg + " is no " + type.getSimpleName());
            }
            return node;
        }
        if (type == Site.class) {
            int colon = arg.indexOf(":<");
            if (arg.startsWith("/") && colon < 0) {
                return context.getBusinessSite().getSite(arg);
            }
            String name = colon < 0 ? arg : arg.substring(0, colon);
            Site site = new Site(new CSVPath(name).getName(), colon < 0 ? "<site/>" : arg.substring(colon + 1));
            site.setPath(name.startsWith("/") ? name : null);
            return site;
        }
        if (type == SiteForm.class) {
            int colon = arg.indexOf(":<");
            SiteForm form = new SiteForm();
            form.setVpath(arg.substring(0, colon));
            form.setSite(new Site(new CSVPath(context.getBusinessSite().getSite(form.getVpath()).getVPath()).getName(), arg.substring(colon + 1)));
            return form;
        }
        if (type == ReIdHelper.class) {
            ReIdHelper helper = new ReIdHelper();
            for (String item : items) {
                if (!item.equals("new")) {
                    helper.rememberNewId(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
                }
            }
            return helper;
        }
        if (type == SiteMapXml.class) {
            return context.getBusinessSiteMap().getSiteMapXml(arg);
        }
        if (type == SiteMapNode.class || type == QueryStringForm.class || type == PageEditForm.class || type == PageProperties.class
                || type == ComponentForm.class) {
            return form(context, arg, type);
        }
        if (type == BaseComponent.class && arg.startsWith("/") && arg.contains(":<")) {
            BaseComponent component = BaseComponentConverter.convertXMLToBaseComponent(arg.substring(arg.indexOf(":<") + 1));
            component.setVPath(arg.substring(0, arg.indexOf(":<")));
            return component;
        }
        if (type == PageLayoutConfigInfo.class) {
            return arg.equals("default") ? new PageLayoutConfigInfo(true) : new PageLayoutConfigInfo(false, arg);
        }
        if (type == Preferences.class && arg.equals("session")) {
            return context.getSession().getPreferences();
        }
        if (type == FileDal.class) {
            return new CsFileDal(arg, context.getCSClient());
        }
        if (type.getSimpleName().equals("Page")) {
            return context.getBusinessPage().getPage(arg);
        }
        throw new IllegalArgumentException("Cannot make a " + type.getName() + " of " + arg);
    }

    /**
     * A form (or node) from "field=value;...": each field is set through its setter, a setter of
     * several parameters (e.g. "xsl=id,skin,engine,stylesheet") taking the comma-separated values.
     */
    private static Object form(LiveSiteContextUPS context, String arg, Class<?> type) throws Exception {
        Object form = type.getConstructor().newInstance();
        for (String field : arg.split(";(?=\\w+=)")) {
            if (!field.matches("(?s)\\w+=.*")) {
                throw new IllegalArgumentException(field + " is no field=value");
            }
            String name = "set" + field.substring(0, field.indexOf('='));
            Method setter = Arrays.stream(type.getMethods()).filter(m -> m.getName().equalsIgnoreCase(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No " + name + " in " + type.getSimpleName()));
            String[] values = field.substring(field.indexOf('=') + 1).split(",", setter.getParameterCount());
            Object[] converted = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                converted[i] = convert(context, values[i], setter.getParameterTypes()[i]);
            }
            setter.invoke(form, converted);
        }
        return form;
    }

    /** A segment choice "segment:<id>=on|off", a translation status by name, else the text. */
    private static Object setItem(String item) {
        if (item.matches("segment:[^=]+=(on|off)")) {
            return new SiteSegment(new Segment(item.substring(8, item.indexOf('=')), null), null, item.endsWith("=on"), 0);
        }
        for (TranslationStatus status : TranslationStatus.values()) {
            if (status.name().equals(item)) {
                return status;
            }
        }
        return item;
    }

    static void print(Object result) {
        if (result instanceof SitePacker) {
            result = ((SitePacker) result).getPackage();
        }
        if (result instanceof Object[]) {
            result = Arrays.asList((Object[]) result);
        }
        if (result instanceof Collection) {
            System.out.println(((Collection<?>) result).size() + " item(s)");
            for (Object o : (Collection<?>) result) {
                System.out.println("  " + (o instanceof Node ? ((Node) o).asXML() : o));
            }
        } else {
            System.out.println(result instanceof Node ? ((Node) result).asXML() : String.valueOf(result));
        }
    }
}
