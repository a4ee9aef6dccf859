/*
 * Loads personal-data limits from the base model's '_governor' parameter map and enforces them on
 * incoming data. Each constructor runs queryGovernors against a gateway to overwrite the three int
 * fields, and values missing from the model keep their defaults: one source, with no file-size or
 * row-count limit. The enforce methods compare a source count, a byte length or a dataset's row
 * elements against those fields. On a breach they throw a client MDSRVException that names the
 * limit. addUsedValues reports the values in effect as XML.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.Iterator;

import org.dom4j.Element;

public final class PersonalDataGovernors
{
    /**
     * A file-size or row-count limit equal to -1 means no limit was set, and the matching enforce
     * method skips its check; the defaults below use the same value, so both checks are off unless
     * the model supplies a number.
     */
    private static final short GOVERNOR_MAX_PD_FILE_SIZE_NOT_ENTERED = -1;
    private static final short GOVERNOR_MAX_PD_ROW_COUNT_NOT_ENTERED = -1;
    private static final short GOVERNOR_DEFAULT_MAX_PD_SOURCES = 1;
    private static final short GOVERNOR_DEFAULT_MAX_PD_FILE_SIZE = -1;
    private static final short GOVERNOR_DEFAULT_MAX_PD_ROW_COUNT = -1;

    /**
     * These limits start at the defaults and are overwritten only by non-empty governor values;
     * queryGovernors parses them with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of the constructor.
     */
    private int mMaxPDSources   = GOVERNOR_DEFAULT_MAX_PD_SOURCES;
    private int mMaxPDFileSize  = GOVERNOR_DEFAULT_MAX_PD_FILE_SIZE;
    private int mMaxPDRowCount  = GOVERNOR_DEFAULT_MAX_PD_ROW_COUNT;

    public PersonalDataGovernors()
    {
    }

    /**
     * Opens its own gateway from the SOAP envelope and closes it in finally, whether or not the
     * query succeeds.
     */
    public PersonalDataGovernors( final BIBusEnvelope soapEnvelope, final String baseModelSearchPath )
    {
        MFWGateway baseModelGateway = null;
        try
        {
            baseModelGateway = openGateway(soapEnvelope, baseModelSearchPath);
            queryGovernors(baseModelGateway);
        }
        finally
        {
            if( baseModelGateway != null )
                baseModelGateway.close();
        }
    }

    /*
     * Constructor accepting base model gateway
     */
    public PersonalDataGovernors( MFWGateway baseModelGateway )
    {
        // The caller's gateway stays open on success; on any failure it is closed here and the
        // cause is rethrown wrapped in a RuntimeException.
        try
        {
            queryGovernors(baseModelGateway);
        }
        catch(Throwable t)
        {
            if( baseModelGateway != null )
                baseModelGateway.close();
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Same as the envelope variant, but the request context is built from the passport.
     */
    public PersonalDataGovernors( final String userPassport, final String baseModelSearchPath )
    {
        MFWGateway baseModelGateway = null;
        try
        {
            baseModelGateway = openGateway(userPassport, baseModelSearchPath );
            queryGovernors(baseModelGateway);
        }
        finally
        {
            if( baseModelGateway != null )
                baseModelGateway.close();
        }
    }

    public void enforceMaxSources( final int inPDSources )
    {
        // A count equal to the limit passes; with the default limit of 1, two sources throw.
        if( inPDSources > mMaxPDSources )
            throw new MDSRVException(MDSRVErrorType.CLIENT, 
                                    MDSRVErrorCode.MSR_PD_ExceededMaxPDSources, 
                                    Integer.toString(mMaxPDSources));
    }

    public void enforceMaxDataFileSize( final int inLength )
    {
        // inLength is in bytes and is truncated to whole KB before the comparison: with a limit of
        // 100, 139,264 bytes gives 136, which does not exceed 136.0 and passes, while 140,288
        // bytes gives 137 and throws.
        if( mMaxPDFileSize != GOVERNOR_MAX_PD_FILE_SIZE_NOT_ENTERED )
        {
            //
            // Compare the length in KB against the governor limit scaled by 1.36.
            //
            if( inLength/1024 > (mMaxPDFileSize * 1.36) )
                throw new MDSRVException(MDSRVErrorType.CLIENT,
                                         MDSRVErrorCode.MSR_PD_ExceededMaxPDFileSize,
                                         Integer.toString(mMaxPDFileSize));
        }

    }
 
    public void enforceMaxDataRowCount( final Element elmDataset )
    {
        // Rows are counted one by one and the exception fires as soon as the count passes the
        // limit, so with a limit of 2 the third row element under 'data' throws without reading
        // the rest; a limit of 0 rejects any row.
        if( mMaxPDRowCount != GOVERNOR_MAX_PD_ROW_COUNT_NOT_ENTERED )
        {
            int rowCount = 0;
            Element elmData = elmDataset.element("data");
            for( Iterator itrRow = elmData.elementIterator("row"); itrRow.hasNext(); )
            {
                itrRow.next();
                rowCount += 1;
                if( rowCount > mMaxPDRowCount )
                    throw new MDSRVException(MDSRVErrorType.CLIENT,
                                             MDSRVErrorCode.MSR_PD_ExceededMaxPDRowCount,
                                             Integer.toString(mMaxPDRowCount));
            }
        }
    }

    /**
     * Appends a 'governors' element with one 'governor' child per limit, named by attribute and
     * holding the number as text, including -1 for an unset limit.
     */
    void addUsedValues( Element elmOut )
    {
        Element elmGovs = elmOut.addElement("governors");
        addEntry( elmGovs, "maxPersonalDataSources", mMaxPDSources );
        addEntry( elmGovs, "maxPersonalDataFileSize", mMaxPDFileSize );
        addEntry( elmGovs, "maxPersonalDataRowCount", mMaxPDRowCount );
    }

    private void addEntry( Element elmGovs, String name, int value )
    {
        Element elmGov = elmGovs.addElement("governor");
        elmGov.addAttribute("name", name);
        elmGov.addText( Integer.toString(value) );
    }

    /*
     * Method to open gateway
     */
    private MFWGateway openGateway( final BIBusEnvelope soapEnvelope, final String baseModelSearchPath )
    {
        MFWRequestContext myReqContext = CommandGetData.MakeMFWReqContext(soapEnvelope);

        // Both openGateway variants point a 'modelFM' metadata source at the base model search
        // path; they differ only in how the request context is built.
        MFWMetadataSource myMDSource = MFWMetadataSource.create("modelFM");
        myMDSource.addConnectionItem("cmSearchPath", baseModelSearchPath );
        MFWGateway myGW = MFWGateway.open("pdGovernor", myReqContext, myMDSource);
        return myGW;
    }
    
    /*
     * Method to open gateway with a request context built from a user passport
     */
    private MFWGateway openGateway( final String userPassport, final String baseModelSearchPath )
    {
        MFWRequestContext myReqContext = MFWRequestContext.create("en", "en", userPassport);
        CommandGetData.addNoLWM2RequestContext(myReqContext);

        MFWMetadataSource myMDSource = MFWMetadataSource.create("modelFM");
        myMDSource.addConnectionItem("cmSearchPath", baseModelSearchPath );
        MFWGateway myGW = MFWGateway.open("pdGovernor", myReqContext, myMDSource);
        return myGW;
    }

    /*
     * Method to query governors
     */
    private void queryGovernors( MFWGateway baseModelGateway )
    {
        final MFWQuerySpec qsGovernor = MFWQuerySpec.create("/project/parameterMaps/parameterMap[name='_governor']");

        MFWNodeHandle[] hGovernorMaps = baseModelGateway.query(qsGovernor);
        // No governor map leaves all defaults in place; with several matches only the first is
        // read.
        if( hGovernorMaps == null || hGovernorMaps.length == 0 ) return;

        String outGov = queryGovernor( baseModelGateway, hGovernorMaps[0], "maxPersonalDataSources");
        if( outGov != null && outGov.length() > 0 )
            mMaxPDSources = Integer.parseInt(outGov);
        outGov = queryGovernor( baseModelGateway, hGovernorMaps[0], "maxPersonalDataFileSize");
        if( outGov != null && outGov.length() > 0 )
            mMaxPDFileSize = Integer.parseInt(outGov);
        outGov = queryGovernor( baseModelGateway, hGovernorMaps[0], "maxPersonalDataRowCount");
        if( outGov != null && outGov.length() > 0 )
            mMaxPDRowCount = Integer.parseInt(outGov);
    }

    /*
     * Method to query governor
     */
    private String queryGovernor( MFWGateway aGateway, MFWNodeHandle hGovernorMap, String governorName )
    {
        // Substitutes the governor name for the GOV placeholder, e.g.
        // parameterMapEntry[key='maxPersonalDataRowCount']/value, and returns the first matching
        // value or null when the entry is missing.
        final MFWQuerySpec qsGov = MFWQuerySpec.create("parameterMapEntry[key='GOV']/value".replaceFirst("GOV", governorName));

        MFWNodeHandle[] hGovernors = aGateway.queryObject( hGovernorMap, qsGov );
        if( hGovernors == null || hGovernors.length == 0 ) return null;

        return aGateway.getPropertyValue( hGovernors[0] );
    }
}
