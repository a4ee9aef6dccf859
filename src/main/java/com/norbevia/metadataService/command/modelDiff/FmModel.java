package com.norbevia.metadataService.command.modelDiff;

import com.norbevia.ccl4j.util.CCLXMLUtils;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.utilities.MFWException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Classifies and describes nodes of a model reached through an MFWGateway, for model comparison.
 * m_modelRes maps element names to resource IDs.
 */
public final class FmModel
	{
		FmModel(MFWGateway gw, String xpathModel)
		{
			m_gw = gw;
			m_modelRes = MFWModelRes.getInstance();
			m_xpathModel = xpathModel;
		}
		public MFWGateway getGateway ()
		{
			return m_gw;
		}
		public String getModelXPath ()
		{
			return m_xpathModel;
		}

		/// <summary>
		/// Determines if the specified node is a model object
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if node is a model object</returns>
		public boolean isModelObject(MFWNodeHandle node)
		{
			String name = node.getInfo().getName();
			short rid = m_modelRes.getResourceID(name);
			// Unknown names resolve to -1 and are never model objects. The name comparisons below
			// are reached only when the name also has a resource ID.
			if( rid == -1)
			{
				return false;
			}
			else if( rid == m_modelRes.RID_project		// Project
				|| rid == m_modelRes.RID_namespace		// Namespace
				|| rid == m_modelRes.RID_folder			// Folder
				|| rid == m_modelRes.RID_querySubject	// Query Subject
				|| rid == m_modelRes.RID_dimension		// Dimension
				|| rid == m_modelRes.RID_queryItem		// Query Item
				|| rid == m_modelRes.RID_queryItemFolder	// Query Item Folder
				|| rid == m_modelRes.RID_relationship	// Relationship
				|| rid == m_modelRes.RID_scopeRelationship	// ScopeRelationship
				|| rid == m_modelRes.RID_hierarchy		// Hierarchy
				|| rid == m_modelRes.RID_level			// Level
				|| rid == m_modelRes.RID_filter			// Filter
				|| rid == m_modelRes.RID_calculation	// Calculation
				|| rid == m_modelRes.RID_shortcut		// Shortcut
				|| name.equals(this.RID_dataSources)
				|| rid == m_modelRes.RID_dataSource
				|| rid == m_modelRes.RID_parameterMaps
				|| rid == m_modelRes.RID_parameterMap
				|| name.equals(this.RID_packages)
				|| name.equals(this.RID_package)
				|| rid == m_modelRes.RID_securityViews
				|| rid == m_modelRes.RID_securityView
			)
			{
				return true;
			}
			return false;
		}

		/// <summary>
		/// Determines if the specified node is a property
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if node is a property</returns>
		public boolean isProperty(MFWNodeHandle node)
		{
			return node.isProperty();
		}

		/// <summary>
		/// Determines if the specified node is a locale-based property
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if node is a locale-based property</returns>
		public boolean isPropertyLocaleBased(MFWNodeHandle node)
		{
			// Always false, so no simple property is treated as locale-based.
			return false;	// Default is invariant
		}

		/// <summary>
		/// Determines if the specified node is a complex property
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if node is a complex property</returns>
		public boolean isComplexProperty(MFWNodeHandle node)
		{
			// Any object node that is not one of the model-object types counts as a complex
			// property.
			return (node.isObject() && !isModelObject(node));
		}

		/// <summary>
		/// Determines if the specified node is a locale-based complex property (i.e. has a locale property)
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if node is a locale-based complex property</returns>
		public boolean isComplexPropertyLocaleBased(MFWNodeHandle node)
		{
	        return (null != node.getInfo().findChildInfo(m_modelRes.RID_locale) );
		}

		/// <summary>
		///	<para>
		///	Determines the name of the specified property; this name is used
		///	to order sibling properties (together with the property's locale, if the property is locale-based).
		///	</para>
		///	<para>
		///	For simple properties, the full "property path" must be returned (list of property names
		///	between this node and its nearest model object ancestor that must be concatenated in order to determine the
		///	nodes property path).  For example, the propertyName for the click-through-definition
		///	of a query-item's documentation  would be:
		///  /documentation/clickThroughDefinition
		///	</para>
		///	<para>
		///	For complex properties, of the same name, the property name must be
		///	combined with the objects POSITION in it's parent's child list.
		///	</para>
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>The name of the specified property</returns>
		public String getComplexPropertyName(MFWNodeHandle node)
		{
	        // Stays empty for nodes that are not complex properties.
	        String sPropertyName = "";
	        
			if (isComplexProperty(node))
			{
				String slash = "/";
				MFWNodeHandle childNode = node;
				MFWNodeHandle parentNode = null;
				// Walks upward from the node to the nearest model-object ancestor and prepends one
				// segment per level. Only segments whose parent is not a model object get a
				// leading slash. For a query item owning a[0] which owns b[2], the result is
				// "a[0]/b[2]".
				do
				{
					String sChildName = childNode.getName();

					parentNode = childNode.getParent();

					MFWException.ASSERT(parentNode != null, "Any kind of property always has a parent");
	           
					if(!isModelObject(parentNode) )
					{
						sChildName = slash + sChildName;  
					}
	      
					// Locale-based segments are told apart by locale, as in "name[en]", rather
					// than by position.
					if (isComplexPropertyLocaleBased(childNode))
					{
						String sLocID = getComplexPropertyLocale(childNode);
						sChildName = sChildName + "[" + sLocID + "]";
					}
					else
					{
	                
						// "node" is a complex property, find it's position amongst it's siblings
						short nameRID = childNode.getInfo().getRID();

						// Position counts only siblings with the same resource ID and compares
						// handles by identity. It stays 0 if the handle is not found, and no index
						// is added when there are no such siblings.
						MFWNodeHandle[] nodeSiblings = m_gw.getObjectChildren(parentNode, nameRID);
						if (nodeSiblings.length > 0)
						{
							int nPos = 0;
							for (int nCount = 0; nCount < nodeSiblings.length; nCount++)
							{
								if (nodeSiblings[nCount] == childNode)
								{
									nPos = nCount;
									break;
								}
							}

							sChildName = sChildName + "[" + Integer.toString(nPos) + "]";
						}
					}

					sPropertyName = sChildName + sPropertyName;

					// The loop ends at the first model-object ancestor, so the path never includes
					// a model object's own name.
					if (parentNode == null || isModelObject(parentNode) )
					{
						break;
					}

					childNode = parentNode;
	            
	        } while (parentNode != null);
		}
	        
	        return sPropertyName;
	    }

		/// <summary>
		///	Determines the value of the specified complex property; this is a text value composed from 
		///	all of the properties owned by the complex property, its children and subtrees rolled-up
		///	into a single text property value.
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>The value of the specified property</returns>
		public String getComplexPropertyValue(MFWNodeHandle node)
		{
			try
			{
		        // Output is nested <object ridName rid> elements holding <prop> elements. Property
		        // values are XML-encoded, ridName values are not.
		        ByteArrayOutputStream bout = new ByteArrayOutputStream();
		        BufferedOutputStream outputStream = new BufferedOutputStream(bout);
		        serializeObject(outputStream, node, 0);
				// Both getBytes and toString use the platform default charset, so the text reads
				// back as written. Any failure gives "".
				return bout.toString();
			}
			catch (Exception e)
			{
				MFWException.ASSERT(false, "Error serializing complex property");
			}
			return "";
		}

		/// <summary>
		///	Determines the locale (if any) associated with the specified complex property.
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>The locale (if any) associated with the property -- empty string if no locale</returns>
		public String getComplexPropertyLocale(MFWNodeHandle node)
		{
			String value = "";
			if(isComplexPropertyLocaleBased(node))
			{
				// Empty string when the property is not locale-based.
				value = m_gw.getObjectPropertyValue( node, m_modelRes.RID_locale );
			}
			return value;
		}

		/// <summary>
		///	Determines the name of the specified property
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>The name of the specified property</returns>
		public String getPropertyName(MFWNodeHandle node)
		{
			return node.getName();
		}

		/// <summary>
		///	Determines the string value of specified property
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>The string value of the specified property</returns>
		public String getPropertyValue(MFWNodeHandle node)
		{
			return m_gw.getPropertyValue(node);
		}

		/// <summary>
		/// Determines the GUID of the specified model object
		/// </summary>
		/// <param name="nodeObject">Object node being evaluated</param>
		/// <returns>The GUID of the specified object; empty string if the node is not a model object</returns>
		public String getGuid( MFWNodeHandle nodeObject)
		{
			if(isModelObject(nodeObject))
			{
				// Only the first guid child's value is used. A model object with no guid child
				// raises DiffException; a non-model node gives "".
				MFWNodeHandle[] children = m_gw.getObjectChildren(nodeObject, m_modelRes.RID_guid);
				for(int i = 0; i < children.length; i++)
				{
					MFWNodeHandle child = children[i];
					return m_gw.getPropertyValue(child);
				}
				throw new DiffException( 
								"Unsupported model:  Model object \"" + getModelObjectID(nodeObject) + "\" with guid property not found.");
			}
			return "";
		}
		/// <summary>
		/// Determines if difflib support is available /w this model object type
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the model object is supported</returns>
		public boolean canDiffModelObject(MFWNodeHandle node)
		{
			// Accepts a subset of isModelObject. Folders, query item folders, data sources,
			// parameter maps, packages and security views are excluded.
			String name = node.getName();
			long rid = m_modelRes.getResourceID(name);
			if(rid == -1)
			{
				return false;
			}
			
			else if( rid == m_modelRes.RID_project		// Project
				|| rid == m_modelRes.RID_namespace		// Namespace
				|| rid == m_modelRes.RID_querySubject
				|| rid == m_modelRes.RID_dimension		// Dimension
				|| rid == m_modelRes.RID_queryItem		// Query Item
				|| rid == m_modelRes.RID_relationship	// Relationship
				|| rid == m_modelRes.RID_scopeRelationship	// ScopeRelationship
				|| rid == m_modelRes.RID_hierarchy		// Hierarchy
				|| rid == m_modelRes.RID_level			// Level
				|| rid == m_modelRes.RID_filter			// Filter
				|| rid == m_modelRes.RID_calculation	// Calculation
				|| rid == m_modelRes.RID_shortcut		// Shortcut
			)
			{
				return true;
			}
			
			return false;
		}
		
		/// <summary>
		/// Gets the model object's type-name (RID name)
		/// </summary>
		/// <param name="node">The node being evaluated</param>
	/// <returns>Model object's type-name</returns>
	public String getModelObjectTypeName( MFWNodeHandle node)
	{
			if(isModelObject(node) )
			{
				return node.getName();
			}
			return "";
	}
		/// <summary>
		/// Gets the model object's type (RID)
		/// </summary>
		/// <param name="node">The node being evaluated</param>
	/// <returns>Model object's type (RID)</returns>
	public long getModelObjectType( MFWNodeHandle node)
	{
			// -1 for non-model objects, the same value getResourceID gives for unknown names.
			if(isModelObject(node) )
			{
				return m_modelRes.getResourceID(node.getName());
			}
			return -1;
	}

		/// <summary>
		/// Determines if the specified node is a project
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a project</returns>
		public boolean isProject(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_project);
			
		}

		/// <summary>
		/// Determines if the specified node is a namespace
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a namespace</returns>
		public boolean isNamespace(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_namespace);
		}

		/// <summary>
		/// Determines if the specified node is a folder
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a folder</returns>
		public boolean isFolder(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_folder);
		}

		/// <summary>
		/// Determines if the specified node is a query subject
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a query subject</returns>
		public boolean isQuerySubject(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_querySubject);
		}
	/// <summary>
	/// Determines if the specified node is a dimension
	/// </summary>
	/// <param name="node">The node being evaluated</param>
	/// <returns>True if the node is a dimension</returns>
	public boolean isDimension(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_dimension);
		}


		/// <summary>
		/// Determines if the specified node is a query item
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a query item</returns>
		public boolean isQueryItem(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_queryItem);
		}

		/// <summary>
		/// Determines if the specified node is a query item folder
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a query item folder</returns>
	public boolean isQueryItemFolder(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_queryItemFolder);
		}

	/// <summary>
	/// Determines if the specified node is a relationship
	/// </summary>
	/// <param name="node">The node being evaluated</param>
	/// <returns>True if the node is a relationship</returns>
	public boolean isRelationship(MFWNodeHandle node)
	    {
			return (node.getInfo().getRID() == m_modelRes.RID_relationship);
		}

		/// <summary>
		/// Determines if the specified node is a scope relationship
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a scope relationship</returns>
		public boolean isScopeRelationship(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_scopeRelationship);
			
		}

		/// <summary>
		/// Determines if the specified node is a hierarchy
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a hierarchy</returns>
		public boolean isHierarchy(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_hierarchy);
		}

		/// <summary>
		/// Determines if the specified node is a level
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a level</returns>
		public boolean isLevel(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_level);
		
		}

		/// <summary>
		/// Determines if the specified node is a filter
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a filter</returns>
		public boolean isFilter(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_filter);
		}

		/// <summary>
		/// Determines if the specified node is a calculation
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a calculation</returns>
		public boolean isCalculation(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_calculation);
		}

		/// <summary>
		/// Determines if the specified node is data sources
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is data sources</returns>
		public boolean isDataSources(MFWNodeHandle node)
		{
			// Data sources, packages and package are matched by element name, not by resource ID.
			return (node.getName().equals(RID_dataSources));
		}

		/// <summary>
		/// Determines if the specified node is a data source
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a data source</returns>
		public boolean isDataSource(MFWNodeHandle node)
		{
			return (node.getInfo().getRID() == m_modelRes.RID_dataSource);
		}

		/// <summary>
		/// Determines if the specified node is packages
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is packages</returns>
		public boolean isPackages(MFWNodeHandle node)
		{
			return (node.getName().equals(RID_packages));
		}

		/// <summary>
		/// Determines if the specified node is a package
		/// </summary>
		/// <param name="node">The node being evaluated</param>
		/// <returns>True if the node is a package</returns>
		public boolean isPackage(MFWNodeHandle node)
		{
			return (node.getName().equals(RID_package));
		}
	public boolean isMeasureFolder(MFWNodeHandle node)
	{
		return (node.getInfo().getRID() == m_modelRes.RID_measureFolder);
		
	}
		/// <summary>
		/// Model's design locale
		/// </summary>
		public String getModelDesignLocale()
		{
			// The result is cached in m_sModelDesignLocale and later calls return it.
			if (m_sModelDesignLocale == "")
			{
				String sQueryXPath_Project = "/" + m_modelRes.getResource(m_modelRes.RID_project) + "/" + m_modelRes.getResource(m_modelRes.RID_defaultLocale);
				// Assumes the project has a defaultLocale; only the first match is read.
				MFWNodeHandle[] nodeProject = m_gw.query(MFWQuerySpec.create(sQueryXPath_Project));
				m_sModelDesignLocale = m_gw.getPropertyValue(nodeProject[0]);
			}
			return m_sModelDesignLocale;
	}

		public String getModelObjectName(MFWNodeHandle node)
		{
	        MFWInfo nameInfo = node.getInfo().findChildInfo(m_modelRes.RID_name);
	        if( nameInfo !=  null){
				// Locale-based names take the entry for the model's design locale. If there is
				// none, the node's element name is used.
				if (nameInfo.findChildInfo(m_modelRes.RID_locale) != null)
				{
	                // non-invariant get value based on design language.
	                String desLocale = getModelDesignLocale();
					MFWNodeHandle[] enLocaleNameNode = m_gw.findChildObjects(node, m_modelRes.RID_name, m_modelRes.RID_locale, desLocale);

					MFWNodeHandle propHandle = null;
					String value = "";
					if (enLocaleNameNode.length ==0 )
					{
						value = node.getName();
					}
					else
					{
						// The first _Value child of the first matching name entry holds the text.
						propHandle = m_gw.getObjectChildren(enLocaleNameNode[0], m_modelRes.RID__Value)[0];
						value = m_gw.getPropertyValue( propHandle );
					}

					return value;
					
				}
				else
				{
	                // invariant name single string prop
	                MFWNodeHandle propHandle = m_gw.getObjectChildren(node,m_modelRes.RID_name)[0];
	                String value = m_gw.getPropertyValue( propHandle );
					return value;
					
				}
	          
			}
			// Nodes without name info fall back to their element name.
			return node.getName();
		}	
		private void serializeObject(OutputStream outputStream, MFWNodeHandle objNode, int indentLevel) throws IOException
		{

	        short rid = objNode.getInfo().getRID();
	        String nodeBeginElem = new String( "<object ridName=\"" + m_modelRes.getResource(rid ) + "" +
																	"\" rid=\"" + String.valueOf(rid) +
																	"\">");
					
			outputStream.write(nodeBeginElem.getBytes());
			
	        MFWNodeHandle[] childNodes = m_gw.getAllObjectChildren(objNode);

	      for (int childNodesIdx = 0; childNodesIdx<childNodes.length; childNodesIdx++) 
		{
	            MFWNodeHandle childNode = childNodes[childNodesIdx];
	            if (childNode.isObject())
				{
					serializeObject(outputStream, childNode, indentLevel + 1);
				}
	            else if (childNode.isProperty())
				{
					serializeProp(outputStream,childNode, indentLevel + 1);
				}
			}

			
			outputStream.write("</object>".getBytes());
	      
			
			// Each object flushes the buffer after writing its closing tag, so the outermost call
			// leaves bout complete before toString.
			outputStream.flush();
		}
		private void serializeProp(OutputStream outputStream, MFWNodeHandle objNode, int indentLevel) throws IOException
		{
	        short rid = objNode.getInfo().getRID();
			
			String propLine = "<prop ridName=\"" + m_modelRes.getResource( rid ) +
															"\" rid=\"" + String.valueOf(rid) +															
															"\">" +
															CCLXMLUtils.xmlEncode( m_gw.getPropertyValue(objNode) ) +
															"</prop>";
			outputStream.write(propLine.getBytes());
											
		}
		public String getModelObjectID(MFWNodeHandle node)
		{
			String sID = "";
		   // Empty for null nodes and for nodes that are not model objects.
		   if(node != null && isModelObject(node))
		   {
			   sID = m_gw.getObjectPropertyValue(node, m_modelRes.RID_ID);
		   }
	       
		   return sID;
		}

		MFWGateway m_gw = null;
		MFWModelRes m_modelRes = null;
		String m_xpathModel = null;

		final String RID_dataSources = "dataSources";
		final String RID_packages = "packages";
		final String RID_package = "package";
		final String RID_guid = "guid";
		
		int m_nSerializeIndentLevel = 0;
		private String m_sModelDesignLocale = "";
	}
