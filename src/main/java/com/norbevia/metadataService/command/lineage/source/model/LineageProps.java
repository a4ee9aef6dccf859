package com.norbevia.metadataService.command.lineage.source.model;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.metadataService.sources.mfw.RIDHacks;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/*
 *	Contains mdsrvLineageProps.xml data. Used by Model adapter for traversing the model looking for lineage related expressions/names
 */
public class LineageProps
{
	// path to the xml file on disk:
	private static final String LINEAGEPROPSFILEPATH = "../templates/mdsrv/mdsrvLineageProps.xml";

	// various strings used when dom4j'ing stuff:
	private static final String SOURCE_FM = "source[@name='FM']";
	private static final String SOURCE_AUTHOREDREPORTQUERY = "source[@name='AuthoredReportQuery']";
	private static final String OBJECT_TYPE_SPECIFICATION = "objectTypeSpecification";
	private static final String OBJECT_TYPE = "objectType";
	private static final String PROPERTY_TYPE = "propertyType";
	private static final String TRANSFORMATION_PRIORITY = "transformationPriority";

	// array of only rids that might be of interest to us when processing model objects (i.e. only ones have entries in the xml file:
	private static short[] m_objectRids = null;

	// map of rid to object info - data in this map used in the processing depending on the object type of the object being visited
	private static Map<Short,ObjectTypeInfo> m_objectInfoMap = new HashMap<Short, ObjectTypeInfo>();

	/**
	 * Every construction calls init, but the shared static data is loaded only while the map is
	 * still empty.
	 */
	public LineageProps()
	{
		init();
	}


	/**
	 * initialize - simple - ensure the lineage props are loaded - only once
	 */
	private void init()
	{
		// The check runs inside the lock, so no thread reads the map or the rid array while another
		// is still loading them. If loading adds nothing, load runs again on the next construction.
		synchronized(m_objectInfoMap)
		{
			if( 0 == m_objectInfoMap.size() )
			{
				load();
			}
		}
	}


	/**
	 * reads the lineage props file and builds the sorted list of object rids
	 */
	private static void load()
	{
		MDSRVLogUtil.getLogUtilInstance().methodStart("com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load begin");
		
		try
		{
			// get the file path to the mdsrvLineageProps file:
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			String lineagePropertiesFilePathResolved = config.resolveEffectivePath(LINEAGEPROPSFILEPATH );
			File lineagePropertiesFile = new File(lineagePropertiesFilePathResolved);
			
			// if the lineage props file exists, read it in:
			if( !lineagePropertiesFile.exists() )
			{
				MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load" + "Could not locate lineage props file: " + lineagePropertiesFilePathResolved);
			}
			else if( !lineagePropertiesFile.isFile() )
			{
				MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load" + "Located lineage props file: " + lineagePropertiesFilePathResolved +
						"but it's NOT a file???" );
			}
			else
			{
				SAXReader saxReader = new SAXReader();
				// A document that declares a DOCTYPE fails to parse. The resulting SAXException is
				// rethrown as a RuntimeException below rather than logged.
				saxReader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
				saxReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				saxReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
	
				FileInputStream lineagePropertiesFileInputStream = new FileInputStream( lineagePropertiesFile );
				Document lineagePropertiesDoc = saxReader.read( lineagePropertiesFileInputStream );
				
				Element rootElem = lineagePropertiesDoc.getRootElement();
				
				// process the "FM" section
				Element fmSectionElem = (Element)rootElem.selectSingleNode( SOURCE_FM );
				// FM is processed before AuthoredReportQuery, so an object type listed in both
				// ends up with the AuthoredReportQuery info. A missing section fails inside
				// processMfwSection and is logged by the general catch.
				processMfwSection( fmSectionElem );
				
				// process the "AuthoredReportQuery" section
				Element queryViewSectionElem = (Element)rootElem.selectSingleNode( SOURCE_AUTHOREDREPORTQUERY );
				processMfwSection( queryViewSectionElem );			
			}
		}
		catch( SAXException e )
		{
			throw new RuntimeException( e.getMessage(), e );
		}
		catch( Exception e )
		{
			// Any other failure, including a non-numeric transformationPriority, stops loading at
			// that point. The entries added so far are kept.
			MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException( "com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load", e );
		}

		// build list of rids to use with binarySearch object rid list when node type is object and accessing children:
		m_objectRids = new short[m_objectInfoMap.keySet().size() + 1];

		// include Shortcut as a rid for which to obtain children (as it could be the delegateRef or targetRef that matches...)
		m_objectRids[0] = MFWModelRes.getInstance().RID_shortcut;
		// Starts at 0 and increments before each write, so keys fill indexes 1..n and never
		// overwrite the shortcut.
		int objectRidIdx = 0;
		Iterator<Short> m_objectInfoMapKeySetIter = m_objectInfoMap.keySet().iterator();
		while( m_objectInfoMapKeySetIter.hasNext() )
		{
			objectRidIdx++;
			m_objectRids[objectRidIdx] = m_objectInfoMapKeySetIter.next();
		}
		// Sorted so callers can binarySearch it, as ChildObjectRetrieval does. If shortcut is also
		// a key, it appears twice, which binarySearch tolerates.
		Arrays.sort(m_objectRids);
		
		MDSRVLogUtil.getLogUtilInstance().methodEnd("com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load end");
	}


	/**
	 * processes the objectTypeSpecification entries of one source section
	 */
	private static void processMfwSection( Element fmSectionElem )
	{
		// propertyType elements placed directly under the section apply to every
		// objectTypeSpecification in it.
		List<Element> commonPropertyTypeElemList = fmSectionElem.elements( PROPERTY_TYPE );

		Iterator<Element> objectTypeSpecElemListIter = fmSectionElem.elementIterator( OBJECT_TYPE_SPECIFICATION );
		while( objectTypeSpecElemListIter.hasNext() )
		{
			// create ObjectTypeInfo for holding the properties of lineage importance:
			Element objectTypeSpecElem = objectTypeSpecElemListIter.next();
			ObjectTypeInfo objectTypeInfo = new ObjectTypeInfo();
			
			// add 'common' propertyType's and the objectTypeSpecific ones together to process:
			List<Element> propertyTypeElemList = objectTypeSpecElem.elements( PROPERTY_TYPE );
			for (Element commonPropertyTypeElem: commonPropertyTypeElemList) 
			{
				// Copies are added, since the original elements still belong to the section
				// element.
				propertyTypeElemList.add( (Element)commonPropertyTypeElem.clone());
			}
						
			// process list of propertyType's:
			Iterator<Element> propertyTypeElemListIter = propertyTypeElemList.iterator();
			while( propertyTypeElemListIter.hasNext() )
			{
				Element propertyTypeElem = propertyTypeElemListIter.next();
				String propertyTypeName = propertyTypeElem.getText();
				// These three names are skipped and never turned into properties.
				if( !propertyTypeName.equals("objectId") && !propertyTypeName.equals("objectName") && !propertyTypeName.equals( "objectType" ) )
				{
					PropertyTypeInfo propertyInfo = new PropertyTypeInfo();
					short propRid = RIDHacks.getRIDForName(propertyTypeElem.getText());
					if (propRid == -1)
					{
						MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load: no rid could be obtained for lineage property type "+propertyTypeElem.getText());
					}
					else
					{
						propertyInfo.setRid( propRid );
						
						// add the property based on if the priority attribute was present or not (if present assume it was to identify it being used for transformation:
						String transformationPriority = propertyTypeElem.attributeValue(TRANSFORMATION_PRIORITY);
						// Only the presence of the attribute decides the kind. Its value must
						// parse as an integer, or loading aborts.
						if (null == transformationPriority)
						{	
							objectTypeInfo.addDescriptiveProperty(propertyInfo);
						}
						else
						{
							objectTypeInfo.addTransformationProperty(propertyInfo, new Integer(transformationPriority));
						}
					}
				}
			
				// iterate over the objectTypes for the stored ObjectTypeInfo and add to the objectInfoMap:
				Iterator<Element> objectTypeElemIter = objectTypeSpecElem.elementIterator( OBJECT_TYPE );
				while( objectTypeElemIter.hasNext() )
				{
					String objectType = objectTypeElemIter.next().getText();
					short rid = RIDHacks.getRIDForName(objectType);
					if( rid == -1 )
					{
						MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("com.norbevia.metadataService.command.lineage.impl.model.ModelLineageProps.load: no rid could be obtained for lineage props object type "+objectType);
						continue;
					}
					// All object types of one specification share the same ObjectTypeInfo
					// instance. A later put for the same RID replaces the earlier one.
					m_objectInfoMap.put( new Short(rid), objectTypeInfo );
				}
			}
		}
	}


	/**
	 * Returns null for RIDs that have no entry in the file.
	 */
	public ObjectTypeInfo getObjectInfo( short rid )
	{
		return m_objectInfoMap.get( new Short(rid) );
	}


	/**
	 * Returns the shared static array itself, sorted and including the shortcut RID. It is null
	 * until a load has run.
	 */
	public short[] getObjectRids()
	{
		return m_objectRids;
	}

}
