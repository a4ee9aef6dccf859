package com.norbevia.metadataService.sources.mfw;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class translates a name object to the corresponding name object using the models locales
 *
 */
public class MultilingualPropertyTranslater
{
	MFWGateway m_mfwGateway;
	private HashMap<String, Integer> m_localesIndexMap = new HashMap<String, Integer>();
	String m_contentLocale; // the model locale matching the product locale
	private MFWModelRes m_modelRes;
	private final IModelRoots m_modelRoots;
	private static final char LOCALEID_SEPARATOR = ':';
	private static final String LOCALEID_SEPARATOR_STR = String.valueOf(LOCALEID_SEPARATOR);

	/**
	 * Initialize an object that has connections to our source models
	 * @param mfwGateway our data source 
	 * @param modelRoots model roots
	 */
	public MultilingualPropertyTranslater(MFWGateway mfwGateway, IModelRoots modelRoots)
	{
		m_modelRoots = modelRoots;
		String contentLocale = mfwGateway.getContext().getProductLocale();
		m_modelRes = MFWModelRes.getInstance();
		m_mfwGateway = mfwGateway;
		// Picks the model locale that best matches the product locale. With no match it falls back
		// to the first model locale, so the model must list at least one.
		String[] modelLocales = getModelLocales();
		int modelLocaleIdx = matchLocale(contentLocale, modelLocales);
		if (modelLocaleIdx >= 0)
		{
			m_contentLocale = modelLocales[modelLocaleIdx];
		}
		else
		{
			m_contentLocale = modelLocales[0];
		}
	}
	
	/**
	 * Find the property node whose locale best matches the content locale.
	 * @param propNodes the property nodes we looked up to find the one that best matches the content locale 
	 * @return the node to use based on the matching locale, or null if there are no nodes
	 */
	public  MFWNodeHandle getProperty(MFWNodeHandle[] propNodes)
	{
		MFWNodeHandle resultNode = null;
		int localeIdx = -1;
		
		//is there only one id? then that is the one we have to look for
		if (propNodes.length == 1)
		{
			resultNode = propNodes[0];
		}
		//is there more than one id?
		else if (propNodes.length > 1)
		{					
			// Builds a key from each node's first locale joined by the separator, e.g. en:fr:de.
			// Every node must have at least one locale child.
			StringBuffer concatenatedLocalesBuffer = new StringBuffer();
			
		    for(int propNodesIdx = 0; propNodesIdx < propNodes.length; propNodesIdx++)
		    {
				MFWNodeHandle propNode = propNodes[propNodesIdx];

				//get the locale children
				MFWNodeHandle[] localeNodes = m_mfwGateway.getObjectChildren(propNode, m_modelRes.RID_locale);					
				
				String localeId = m_mfwGateway.getPropertyValue(localeNodes[0]);
				if (concatenatedLocalesBuffer.length() > 0)
				{
					concatenatedLocalesBuffer.append(LOCALEID_SEPARATOR);
				}
				concatenatedLocalesBuffer.append(localeId);	
		    }
		    
		    String concatenatedLocales = concatenatedLocalesBuffer.toString();		    
		    
		    // Matches are cached per locale sequence, so the same locale ordering on other
		    // properties reuses the index without consulting the CCL configuration.
		    Integer matchingLocaleIdx = m_localesIndexMap.get(concatenatedLocales);
		    
			if (matchingLocaleIdx == null)
			{//compute it from models locales
				String[] localesList = concatenatedLocales.split(LOCALEID_SEPARATOR_STR);
				matchingLocaleIdx = new Integer(matchLocale(m_contentLocale, localesList));
				
				//cache the matching locale
				m_localesIndexMap.put(concatenatedLocales, matchingLocaleIdx);				
			}
			
			localeIdx = matchingLocaleIdx.intValue();
			if(localeIdx == -1)
			{
				//fall back on the first locale in the list
				localeIdx = 0;
			}			
			
			// The index is a position in the locale list, which follows propNodes order, so it
			// selects the node directly.
			resultNode = propNodes[localeIdx];
		}
		return resultNode;
	}
	
	/**
	 * Gets the models languages
	 * @return the models languages
	 */
	private String[] getModelLocales() 
	{			
		// Locales come from the name properties of the namespace children. Project-level locales
		// are used only when there are no such namespaces.
		String[] modelLocales = null;
	
		MFWNodeHandle[] childNsNodes = m_mfwGateway.getObjectChildren(m_modelRoots.getRootNamespaceNode(), 
			m_modelRes.RID_namespace);
		
		if (childNsNodes.length > 0)
		{
			// The set removes duplicates across names, so the array follows the set's order, not
			// the model's. The constructor's first-locale fallback is therefore not tied to model
			// order.
			HashSet<String> locales = new HashSet<String>();  
			
			for (int childNsNodesIdx = 0; childNsNodesIdx < childNsNodes.length; childNsNodesIdx++)
			{
				MFWNodeHandle[] nameNodes = m_mfwGateway.getObjectChildren(childNsNodes[childNsNodesIdx], 
					m_modelRes.RID_name);			
				
				for (int nameNodesIdx = 0; nameNodesIdx < nameNodes.length; nameNodesIdx++)
				{
					MFWNodeHandle[] localeProps = m_mfwGateway.getObjectChildren(nameNodes[nameNodesIdx], 
						m_modelRes.RID_locale);							
					
			  		for (int localePropsIdx = 0; localePropsIdx < localeProps.length; localePropsIdx++)
			  		{				  						  						
						String localeValue = m_mfwGateway.getPropertyValue(localeProps[localePropsIdx]);
						
						locales.add(localeValue);					
			  		}
				}
			}
			
			// If namespaces exist but carry no name locales, the array is empty.
			modelLocales = new String[locales.size()];
			
			Iterator<String> localesIter = locales.iterator();
			int localeIdx = -1;
			while (localesIter.hasNext())
			{
				localeIdx++;
				String locale = localesIter.next();
				modelLocales[localeIdx] = locale;
			}
		}				
		else
		{
			MFWNodeHandle[] localeNodes = m_mfwGateway.getObjectChildren(m_modelRoots.getRootProjectNode(), 
				m_modelRes.RID_locale);
						
			modelLocales = new String[localeNodes.length];
			for (int localeNodesIdx = 0; localeNodesIdx < localeNodes.length; localeNodesIdx++)
			{
				MFWNodeHandle localePropertyNode = localeNodes[localeNodesIdx];
				modelLocales[localeNodesIdx] = m_mfwGateway.getPropertyValue(localePropertyNode);
			}
		}		
								
		return modelLocales;
	}  
	
	/**
	 * Match two locales using the CCL configuration's content locale mapping
	 * @param sourceLocale source locale to match
	 * @param candidateLocales candidate locales to check
	 * @return  the index of the most matching candidate locale, or -1
	 */
	private int matchLocale(String sourceLocale, String[] candidateLocales)
	{
		ICCLConfiguration config = CCLConfigurationFactory.getInstance();
		
		// Exact match first. Then the source locale's mapped form is matched exactly, then against
		// each candidate's mapped form. The first hit wins.
		int foundIndex = indexOf(candidateLocales, sourceLocale); 
		if (foundIndex < 0)
		{
			try 
			{
				// A CCLConfigurationException during mapping leaves the result at -1.
				String mappedLocale = config.mapContentLocale(sourceLocale, false);		
				foundIndex = indexOf(candidateLocales, mappedLocale);
				for (int candidateLocalesIdx = 0; foundIndex < 0 && candidateLocalesIdx < candidateLocales.length; candidateLocalesIdx++)
				{
					String mappedCandidateLocale = config.mapContentLocale(candidateLocales[candidateLocalesIdx] ,false);
					if(mappedCandidateLocale.equals(mappedLocale))
					{
						foundIndex = candidateLocalesIdx;
					}
				}
			} 
			catch (CCLConfigurationException e) 
			{
				//ignore - we have not found a value
			}
		}
		return foundIndex;
	}
	
	private static int indexOf(String[] candidateLocales, String mappedLocale)
	{
		int foundIndex = -1;
		
		// Compares with mappedLocale.equals, so mappedLocale must not be null.
		for(int arrayIdx = 0; foundIndex == -1 && arrayIdx < candidateLocales.length; arrayIdx++)
		{
			if(mappedLocale.equals(candidateLocales[arrayIdx]))
			{
				foundIndex = arrayIdx;
			}
		}
		
		return foundIndex;
	}
}
