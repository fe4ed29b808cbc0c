/*
 * Plans and performs static generation of pages. getPageGenerations walks the given vpaths
 * recursively and builds one PageGeneration per page file, holding its destination path and flags.
 * It rejects the whole batch if any source is marked for collisions or any destination can't be
 * written. generatePages and generatePageContent both pass that list to generatePageGenerations,
 * which has the preview tier render each entry over HTTP and parses each JSON reply back into a
 * PageGeneration. generatePages then saves each result into the site's workarea and registers the
 * source page's file dependencies against the new file.
 */
package com.galberio.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.io.StreamUtil;
import com.melvaza.livesite.iw.servlet.preview.PreviewClient;
import com.melvaza.livesite.json.JsonBeanHelper;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.util.JsonResponse;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.galberio.livesite.iw.servlet.preview.seed.SeedDal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusinessPageGenerator extends BaseBusiness
{
    public BusinessPageGenerator( LiveSiteContextUPS liveSiteContext )
    {
        super( liveSiteContext );
    }

    public List getPageGenerations( String[] vpaths, String newSuffix, String destDir, String areaVPath,
            String postProcessor )
    {
        try
        {
            List pageGenerations = new ArrayList();

            // The area is looked up once and shared by every recursive call; the recursive method
            // later casts it to CSWorkarea for the writability check, so areaVPath must name a
            // workarea.
            CSArea area = (CSArea) mLiveSiteContext.getCSClient().getRoot().lookupByVPath( new CSVPath( areaVPath ) );
            for( String vpath : vpaths )
            {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath( new CSVPath( vpath ) );
                getPageGenerations( node, newSuffix, destDir, area, postProcessor, pageGenerations );
            }

            // Both sets hold the source files, not the generations, so the exception carries the
            // pages to report.
            Set pageCollisions = new HashSet();
            Set unwriteablePages = new HashSet();

            for( PageGeneration generation : (List<PageGeneration>) pageGenerations )
            {
                if( generation.getPageCollisions() )
                {
                    pageCollisions.add( mLiveSiteContext.getCSClient().getFile(
                            new CSVPath( generation.getSourceVpath() ) ) );
                }
                if( !generation.isDestinationWritable() )
                {
                    unwriteablePages.add( mLiveSiteContext.getCSClient().getFile(
                            new CSVPath( generation.getSourceVpath() ) ) );
                }
            }

            // Collisions are checked first: when both problems occur, only the collision error
            // (code 20) is thrown. The list is sorted and returned only when neither occurs.
            if( pageCollisions.size() > 0 )
            {
                throw new PageGenerationException( 20, pageCollisions );
            }
            else if( unwriteablePages.size() > 0 )
            {
                throw new PageGenerationException( 6868, unwriteablePages );
            }
            else
            {
                Collections.sort( pageGenerations );
                return pageGenerations;
            }
        }
        catch( CSException e )
        {
            // Only CSException from the lookups and attribute reads is wrapped here.
            throw new BusinessException( -1, "Unable to get page generation info", e );
        }
    }

    /**
     * Recursively descends directories and appends one PageGeneration to the caller's list for
     * each simple file that VPathHelper recognizes as a page. Other files are skipped silently,
     * and entries accumulate in child order.
     */
    protected void getPageGenerations( CSNode node, String newSuffix, String destDir, CSArea workarea,
            String postProcessor, List pageGenerations )
            throws CSException
    {
        if( mLogger.isDebugEnabled() )
        {
            mLogger.debug( "getPageGenerations: processing page: " + node.getVPath().toString() );
        }

        if( node instanceof CSDir )
        {
            CSNode[] children = ( (CSDir) node ).getChildren();
            for( int i = 0; i < children.length; i++ )
            {
                CSNode child = children[i];
                getPageGenerations( child, newSuffix, destDir, workarea, postProcessor, pageGenerations );
            }
        }
        else if( node instanceof CSSimpleFile
                && VPathHelper.getInstance().isPage( node.getVPath().toString() ) )
        {
            CSSimpleFile page = (CSSimpleFile) node;
            String relativePath = page.getVPath().getAreaRelativePath().toString();
            String siteName = VPathHelper.getInstance().getSiteName( relativePath );
            // Example: destDir "out/${siteName}" with site "home" gives "out/home"; a destDir
            // without the placeholder is used unchanged.
            String actualDestinationDirectory = destDir.replaceAll( "\\$\\{siteName\\}", siteName );
            // The anchored lazy pattern replaces only the leading "sites/<name>/", and then the
            // last extension is swapped. "sites/home/about/index.page" with destination "out/home"
            // and suffix ".html" becomes "out/home/about/index.html". The dot is consumed, so
            // newSuffix must carry its own dot, and a path with no extension gets no suffix.
            String newPath = relativePath.replaceAll( "^sites/.*?/", actualDestinationDirectory + "/" )
                    .replaceFirst( "\\.[^\\.]+$", newSuffix );

            if( mLogger.isDebugEnabled() )
            {
                mLogger.debug( "getPageGenerations: area-relative output path: " + newPath );
            }

            PageGeneration generation = new PageGeneration();

            generation.setSourceVpath( page.getVPath().toString() );
            generation.setDestinationDirectory( actualDestinationDirectory );
            generation.setDestinationRelativePath( newPath );
            generation.setSuffix( newSuffix );
            generation.setName( VPathHelper.getInstance().getPageName( page.getVPath().toString() ) );
            generation.setPageRelativePath( relativePath );
            generation.setPostProcessor( postProcessor );

            // Existence is only recorded; unlike writability and collisions, an existing
            // destination does not stop the batch.
            generation.setDestinationExists( NodeHelper.fileExists( workarea.getVPath().toString() + "/" + newPath,
                    mLiveSiteContext.getCSClient() ) );
            generation.setDestinationWritable( NodeHelper.canWriteFile( (CSWorkarea) workarea,
                    new CSAreaRelativePath( newPath ) ) );
            // The flag is true only when the attribute reads "true", ignoring case; a missing
            // attribute counts as false.
            generation.setPageCollisions( "true".equalsIgnoreCase( NodeHelper.getStringEA( page,
                    "TeamSite/LiveSite/PageCollisions" ) ) );

            pageGenerations.add( generation );
        }
    }

    /**
     * For each pageGeneration, a real web page will be rendered by the
     * presentation tier and then saved to the area specified. The list of
     * successfully created pages is returned.
     */
    public List generatePages( List pageGenerations, Site site, Map parameters )
    {
        List files = new ArrayList();
        try
        {
            // The workarea comes from the site's vpath, and each destination relative path is
            // resolved against it when saving.
            CSWorkarea area = mLiveSiteContext.getCSClient().getWorkarea(
                    new CSVPath( site.getVPath() ).getArea(), true );
            // Every page is rendered before any is saved, so a render failure writes nothing. A
            // save failure partway leaves the earlier files written, and none are returned.
            List pgs = generatePageGenerations( pageGenerations, site, parameters );
            for( PageGeneration pg : (List<PageGeneration>) pgs )
            {
                files.add( savePage( pg, area, site ) );
            }
            return files;
        }
        catch( Exception e )
        {
            throw new BusinessException( -1, "Unable to pre-render page", e );
        }

    }

    /**
     * For each pageGeneration, the web Content from the presentation layer will
     * be returned (without saving)
     */
    public List generatePageContent( List pageGenerations, Site site, Map parameters )
    {
        List fileContents = new ArrayList();
        List pgs;

        // No wrapping here: the BusinessException from rendering reaches the caller directly.
        // Contents come back in input order.
        pgs = generatePageGenerations( pageGenerations, site, parameters );
        for( PageGeneration pg : (List<PageGeneration>) pgs )
        {
            fileContents.add( pg.getContent() );
        }

        return fileContents;
    }

    /* Private methods follow */
    private List<PageGeneration> generatePageGenerations( List<PageGeneration> pageGenerations, Site site,
            Map<String, String[]> parameters )
    {
        List<PageGeneration> pgs = new ArrayList<PageGeneration>();

        // The composite operation covers the whole batch and is cleared in the finally block, so
        // it doesn't stay on this context after success or failure.
        mLiveSiteContext.setCompositeOperation( "iw.livesite.generate.html" );
        String sessionId = mLiveSiteContext.getCSClient().getContext().getSessionString();
        SeedDal seeddal = SeedDal.getInstance();

        PreviewClient pc = null;
        try
        {
            for( PageGeneration pageGeneration : pageGenerations )
            {
                mLogger.debug( "Generating page " + pageGeneration );

                // The seed call yields the render URL; the preview client's
                // JSON response is then converted to a PageGeneration
                String url = seeddal.seedGenerateHtml( mLiveSiteContext, site, pageGeneration, parameters );

                // Only one PreviewClient is open at a time: the previous one is closed before a
                // client for this page's URL is created.
                if( pc != null )
                {
                    pc.close();
                }
                pc = new PreviewClient( sessionId, new URL( url ) );
                pc.execute();
                String json = StreamUtil.read( pc.getContentStream() );
                JsonResponse jr = getResponse( json );
                PageGeneration pg = (PageGeneration) jr.getResponseBean();
                // The response bean is read before the status check so the failure message can
                // include the returned PageGeneration.
                if( jr.getStatus().equals( "error" ) )
                {
                    throw new BusinessException( -1, "Failed to render page\n" + pg );
                }
                pgs.add( pg );
            }

            if( pc != null )
            {
                pc.close();
            }

            return pgs;

        }
        catch( Throwable t )
        {
            // Catching Throwable also wraps the BusinessException thrown for an error status, so
            // callers see it nested under this message.
            throw new BusinessException( -1, "Unable to pre-render page", t );
        }
        finally
        {
            mLiveSiteContext.clearCompositeOperation();
            if( pc != null )
            {
                pc.close();
            }
        }
    }

    protected JsonResponse getResponse( String json )
    {
        JsonResponse jr = new JsonResponse();
        JsonConfig config = new JsonConfig();
        // Maps the JSON "data" member onto a PageGeneration bean, which is what
        // generatePageGenerations casts getResponseBean to.
        config.helper( "data", new JsonBeanHelper( PageGeneration.class ) );
        JsonUtils.fromJson( json, jr, config );
        return jr;
    }

    /**
     * Save the page, using the CS Api, and register its file dependencies
     */
    protected CSSimpleFile savePage( PageGeneration pageGeneration, CSWorkarea area, Site site )
            throws BusinessException
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            // The output file is created at the destination relative path and filled with the
            // rendered content before dependencies are computed.
            CSSimpleFile file = NodeHelper.createFile( area, new CSAreaRelativePath( pageGeneration
                    .getDestinationRelativePath() ) );
            NodeHelper.writeFileData( file, pageGeneration.getContent() );

            // Register dependencies
            CSSimpleFile pageFile = (CSSimpleFile) client.getFile( new CSVPath( pageGeneration
                    .getSourceVpath() ) );

            // The source page XML is read and parsed so its dependent URIs for the site can be
            // collected.
            String xml = NodeHelper.readFileData( pageFile, -1L );
            Page p = PageConverter.convertXMLToPage( xml );
            Set pageDepURISet = p.getDependantURIs( site );
            // The iterator's remove prunes the set during traversal, so only FILE-type
            // dependencies are registered.
            for( Iterator setIterator = pageDepURISet.iterator(); setIterator.hasNext(); )
            {
                DependentURI du = (DependentURI) setIterator.next();
                if( !du.isType( DependentURI.TYPE.FILE ) )
                {
                    // remove non-file dependencies
                    setIterator.remove();
                }
            }

            mLiveSiteContext.getBusinessDependencyService().registerDependency( pageDepURISet, file );
            return file;

        }
        catch( CSException e )
        {
            // A CSException from creating, writing or reading files becomes a BusinessException
            // here.
            throw new BusinessException( -1, "Unable to save file." );
        }
    }

}
