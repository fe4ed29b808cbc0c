/*
 * Decides which template files appear in a listing. A file must first pass the base template
 * filter, and the configured fixed-layout path then decides. Three sentinel values select all
 * templates, only non-mobile ones or only mobile ones, using an IsMobile attribute. Otherwise the
 * template's canvas path from BusinessPage must equal the configured path, and a null configured
 * path accepts only templates with no canvas path.
 */
package com.galberio.livesite.file;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.file.FileListFilter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.filter.NodeFilters;
import com.galberio.livesite.business.BusinessPage;

public class TemplateFileListFilter extends FileListFilter
{
    protected final String mFixedAreaLayoutPath;
    protected BusinessPage mBusinessPage;
    /**
     * The sentinels are compared by value in fileMatches.
     */
    public static final String MATCH_ALL_TEMPLATES = "-match-all-templates-";//not an acceptable fixed layout vpath
    public static final String MATCH_MOBILE_TEMPLATES = "-match-mobile-templates-";//also not an acceptable fixed layout vpath
    public static final String MATCH_ALL_REGULAR_TEMPLATES = "-match-non-mobile-templates-";//also not an acceptable fixed layout vpath

    public TemplateFileListFilter( BusinessPage businessPage, String fixedAreaLayoutPath )
    {
        super( NodeFilters.TEMPLATE_FILTER );

        mBusinessPage = businessPage;
        mFixedAreaLayoutPath = fixedAreaLayoutPath;
    }

    @Override
    protected boolean fileMatches( CSSimpleFile file ) throws CSException
    {
        if( super.fileMatches( file ) )
        {
            if( MATCH_ALL_TEMPLATES.equals( this.mFixedAreaLayoutPath ) )
            {
                return true;
            }
            
            // A mobile template here doesn't return false. It falls through to the canvas-path
            // comparison, which succeeds only if its canvas path equals the sentinel string.
            if( MATCH_ALL_REGULAR_TEMPLATES.equals( this.mFixedAreaLayoutPath ) )
            {
                boolean isMobile = false;
                try
                {
                    String isMobileTemp = NodeHelper.getStringEA( file, "TeamSite/LiveSite/IsMobile" );
                    // A missing attribute, or any value other than "true" (ignoring case), counts
                    // as not mobile.
                    isMobile = isMobileTemp != null ? Boolean.parseBoolean( isMobileTemp ) : false;
                }
                catch( CSException e )
                {
                    // unreadable attribute: treated as not mobile
                }
                if( !isMobile )
                {
                    return true;
                }
            }
            if( MATCH_MOBILE_TEMPLATES.equals( this.mFixedAreaLayoutPath ) )
            {
                boolean isMobile = false;
                try
                {
                    String isMobileTemp = NodeHelper.getStringEA( file, "TeamSite/LiveSite/IsMobile" );
                    isMobile = isMobileTemp != null ? Boolean.parseBoolean( isMobileTemp ) : false;
                }
                catch( CSException e )
                {
                    // unreadable attribute: treated as not mobile
                }
                if( isMobile )
                {
                    return true;
                }
            }

            String fileCanvasPath = mBusinessPage.getTemplateFixedLayoutCanvasPath( file );

            // With no configured path, only a template without a canvas path matches.
            if( this.mFixedAreaLayoutPath == null )
            {
                if( fileCanvasPath == null )
                {
                    // template is the "common template"
                    return true;
                }

                return false;
            }

            return this.mFixedAreaLayoutPath.equals( fileCanvasPath );
        }

        return false;
    }
}
