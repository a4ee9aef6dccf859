/*
 * Renders one query result as a numbered JavaScript entry such as query1:{objRef:'...'}, with the
 * object reference escaped. LineageResponseHelper.toJavascript passes in the running query number.
 */
package com.norbevia.metadataService.ui.jsp.beans.response;

import com.norbevia.metadataService.command.lineage.api.client.QueryResult;
import com.norbevia.metadataService.ui.util.EncodingUtility;

public class LineageResponseQuery extends QueryResult
{
   public String toJavascript(int nQuery)
   {
      StringBuffer buffer = new StringBuffer(1000);
      
      String objectRef  = getObjectRef();
      
      buffer.append("query");
      buffer.append(Integer.toString(nQuery));
      buffer.append(":{objRef:'");
      buffer.append(EncodingUtility.escapeString(objectRef));
      buffer.append("'}");
      return buffer.toString();
   }
}
