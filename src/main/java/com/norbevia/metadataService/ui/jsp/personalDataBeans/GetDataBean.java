/*
 * Builds the specification for the get command. The uploaded "inSpec" form part is decoded as
 * UTF-8 and wrapped unchanged inside a getPersonalData element. doConversation in the base class
 * then sends the result to the metadata service.
 */
package com.norbevia.metadataService.ui.jsp.personalDataBeans;

import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class GetDataBean extends BasePersonalDataBean
{
	GetDataBean (){}

	@Override
	protected
	MetadataServiceLineageSpecification 
	buildRequestBody()
	{
		MetadataServiceLineageSpecification requestSpec = new MetadataServiceLineageSpecification();
		StringBuffer req = new StringBuffer("<getPersonalData>");
		ByteArrayOutputStream inSpec = getInputFields(getContext(), null).get("inSpec");
		
		// With no inSpec part, the body is just the empty getPersonalData element pair.
		if (inSpec != null)
		{
			req.append(inSpec.toString(StandardCharsets.UTF_8));
		}
		
		req.append("</getPersonalData>");
		requestSpec.setValue(new Specification(req.toString()));
		return requestSpec;

	}
}
