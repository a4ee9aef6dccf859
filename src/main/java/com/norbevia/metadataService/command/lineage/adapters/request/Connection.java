/*
 * Wraps one lineage source behind IMfwLineageConnection: callers add named parameters, then bind
 * turns the "searchPath" parameter into a Content Manager access strategy and builds an MFW
 * gateway and its helper objects. Parameters must be added before bind, because buildCmStrategy
 * reads "searchPath" from the parameter map and throws if it is absent. The getters for the
 * gateway, strategy, model roots, localized values, translater and query factory return null until
 * bind has set them. close shuts down the gateway if bind got as far as creating it.
 */
package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.metadataService.command.lineage.algorithm.IMfwLineageConnection;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParam;
import com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyAuthoredReport;
import com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyModel;
import com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyPackage;
import com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyReportVersion;
import com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyReportVersionOutput;
import com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyReportView;
import com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.sources.mfw.ContentManagerMetadataSourceRetrieval;
import com.norbevia.metadataService.sources.mfw.IModelRoots;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MetadataSourceBuilder;
import com.norbevia.metadataService.sources.mfw.ModelRoots;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.RequestContextBuilder;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.RequestInvoker;

import java.util.Collection;
import java.util.HashMap;

import org.dom4j.Element;

public class Connection implements IMfwLineageConnection {

	ICMAccess m_cmStrategy;
	MFWGateway m_mfwGateway;
	String m_passport;
	/**
	 * Parameters keyed by their own getName value, so a second parameter with the same name
	 * replaces the first.
	 */
	HashMap<String, ILineageParam> m_params = new HashMap<String, ILineageParam>();
	ModelRoots m_modelRoots;
	MfwLineageQuery m_lineageObjectFactory;
	LocalizedSchemaValues m_localizedSchemaValues;
	MultilingualPropertyTranslater m_multilingualPropertyTranslater;

	public Connection() {

	}

	@Override
	public void addParam(ILineageParam param)  {
		m_params.put(param.getName(), param);
	}

	@Override
	public Collection<ILineageParam> getParamList() {
		// Returns the map's live values view, so iteration order follows HashMap hashing, not the
		// order params were added.
		return m_params.values();
	}

	@Override
	public ILineageParam getParam(String name) {
		return m_params.get(name);
	}

	/**
	 * Order matters: the strategy must exist before the gateway id and metadata source can be
	 * built, and the gateway must exist before the localized values, model roots and translater
	 * that read from it. A fixture missing from the map yields null for that object.
	 */
	public void bind(CMQuery cmQuery, IMfwGatewayFactory mfwGatewayFactory, String passport, Element parametersElem, HashMap<CommandFixtures,Object> fixtures ) {
		m_cmStrategy = buildCmStrategy(cmQuery);

		//
		// Create the mfw4j objects
		//
		RequestInvoker requestInvoker = (RequestInvoker)fixtures.get( CommandFixtures.MDPROVIDERREQUESTINVOKER);

		// The message context may be absent; the request envelope then stays null and is passed to
		// RequestContextBuilder as null.
		MessageContext     context = (MessageContext) fixtures.get(CommandFixtures.MESSAGECONTEXT );

		BIBusEnvelope request = null;

        if(context != null)
        {
            request = (BIBusEnvelope)context.getProperty("request.envelope");
        }

		// The id joins a fixed prefix, the source object's search path and the passport with "---"
		// separators, e.g. path "/content/package[@name='A']" and passport "p1" give
		// "mdsrvLineage---/content/package[@name='A']---p1", so the same source and passport
		// always produce the same id.
		String gatewayId = "mdsrvLineage---"+m_cmStrategy.getMetadataSourceObject().getSearchPath()+"---"+passport; // one id for mdsvc ClientHandle

		MetadataSourceBuilder metadataSourceBuilder = new MetadataSourceBuilder(m_cmStrategy.getMetadataSourceObject());

		RequestContextBuilder requestContextBuilder = new RequestContextBuilder(passport, cmQuery.getProductLocale(), cmQuery.getContentLocale(), parametersElem, requestInvoker, request);

		// The gateway's product locale, not the query's, seeds the localized schema values on the
		// next line.
		m_mfwGateway = mfwGatewayFactory.buildGateway(gatewayId, requestContextBuilder.getRequestContext(), metadataSourceBuilder.getMetadataSource());
		m_localizedSchemaValues = new LocalizedSchemaValues(m_mfwGateway.getContext().getProductLocale());
		m_modelRoots = new ModelRoots(m_mfwGateway);

		ContentManagerMetadataSourceRetrieval cmSourceRetrieval = new ContentManagerMetadataSourceRetrieval();

		//
		// Update the cmStrategy with retrieved searchPath information from model
		//
		m_cmStrategy.update( cmSourceRetrieval.getSearchPaths( m_mfwGateway, m_modelRoots) );

		// Built after the strategy update using the same gateway and model roots, then handed to
		// the lineage query factory.
		m_multilingualPropertyTranslater = new MultilingualPropertyTranslater(m_mfwGateway, m_modelRoots);
		m_lineageObjectFactory = new MfwLineageQuery(m_mfwGateway,m_localizedSchemaValues, m_multilingualPropertyTranslater);
	}


	/**
	 * Three client errors can come out of here, in this order: no "searchPath" parameter, no
	 * Content Manager object at that path, and an object class with no matching strategy. Report,
	 * Analysis and Query objects share the authored-report strategy; the others each map to their
	 * own.
	 */
	ICMAccess buildCmStrategy(CMQuery cmQuery) {
		ILineageParam searchPathParam = getParam("searchPath");
		if(searchPathParam == null)
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, PropEnum.searchPath.getValue() );  // missing parameter searchPath

		// Only store id, search path, object class, default name and parent are requested, which
		// is what the type test and strategy constructors below use.
		CMObject cmObj = cmQuery.querySingleObj(searchPathParam.getValue(),
				new PropEnum[]{PropEnum.storeID, PropEnum.searchPath, PropEnum.objectClass, PropEnum.defaultName, PropEnum.parent} );

		if(cmObj == null)
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, searchPathParam.getValue()); // unable to load model


		// Every branch either assigns this or throws, so the method never returns null.
		ICMAccess cmStrategy = null;

		// cmStrategy targets type
		if(cmObj.isAxisType(com.norbevia.developer.schemas.bibus._3.Report.class) || cmObj.isAxisType(com.norbevia.developer.schemas.bibus._3.Analysis.class) || cmObj.isAxisType(com.norbevia.developer.schemas.bibus._3.Query.class))
		{
			cmStrategy = new CMAccessStrategyAuthoredReport(cmObj.getSearchPath(), cmObj.getSourceQuery());
		}
		else if (cmObj.isAxisType( com.norbevia.developer.schemas.bibus._3.ReportView.class ))
		{
			cmStrategy = new CMAccessStrategyReportView(cmObj.getSearchPath(), cmObj.getSourceQuery());
		}
		else if (cmObj.isAxisType( com.norbevia.developer.schemas.bibus._3.Model.class ))
		{
			cmStrategy = new CMAccessStrategyModel(cmObj.getSearchPath(), cmObj.getSourceQuery());
		}
		else if (cmObj.isAxisType( com.norbevia.developer.schemas.bibus._3._package.class ))
		{
			cmStrategy = new CMAccessStrategyPackage(cmObj.getSearchPath(), cmObj.getSourceQuery());
		}
		else if  (cmObj.isAxisType( com.norbevia.developer.schemas.bibus._3.ReportVersion.class ))
		{
			cmStrategy = new CMAccessStrategyReportVersion(cmObj.getSearchPath(), cmObj.getSourceQuery());
		}
		else if  (cmObj.isAxisType( com.norbevia.developer.schemas.bibus._3.Output.class ))
		{
			cmStrategy = new CMAccessStrategyReportVersionOutput(cmObj.getSearchPath(), cmObj.getSourceQuery());
		} else
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, cmObj.getSearchPath(), "cmSearchPath");

		return cmStrategy;
	}

	public void close() {
		// If bind never ran or threw before the gateway was built, close does nothing.
		if( m_mfwGateway != null )
		{
			m_mfwGateway.close();
		}
	}

	public MFWGateway getMfwGateway() {
		return m_mfwGateway;
	}

	public ICMAccess getCmAccessStrategy() {
		return m_cmStrategy;
	}

	public MfwLineageQuery getLineageObjectFactory() {
		return m_lineageObjectFactory;
	}

	public LocalizedSchemaValues getLocalizedSchemaValues() {
		return m_localizedSchemaValues;
	}

	public MultilingualPropertyTranslater getMultilingualPropertyTranslater() {
		return m_multilingualPropertyTranslater;
	}

	public IModelRoots getModelRoots() {
		return m_modelRoots;
	}
}
