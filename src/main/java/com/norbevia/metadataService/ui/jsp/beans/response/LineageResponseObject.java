/*
 * Renders one lineage object as a JavaScript object literal entry for the page. toJavascript
 * writes the name, type, id and parent reference. It then appends the child references, properties
 * and transformation sources through three helpers. Every string value is escaped with
 * EncodingUtility.escapeString, and all values come from this object's inherited getters.
 */
package com.norbevia.metadataService.ui.jsp.beans.response;

import com.norbevia.metadataService.command.lineage.api.client.LineageObject;
import com.norbevia.metadataService.command.lineage.api.client.LineageProperty;
import com.norbevia.metadataService.command.lineage.api.client.LineagePropertyList;
import com.norbevia.metadataService.command.lineage.api.client.Transformation;
import com.norbevia.metadataService.command.lineage.api.client.TransformationSource;
import com.norbevia.metadataService.ui.util.EncodingUtility;

import java.util.Collection;
import java.util.Iterator;

public class LineageResponseObject extends LineageObject
{
   public String toJavascript(int nObject)
   {
      // Output looks like object2:{name:'..', type:'..', id:'..', parent_ref:'..',
      // child_ref1:'..',properties:{..},transformation:{..}}.
      StringBuffer buffer = new StringBuffer(1000);
      
      buffer.append("object");
      buffer.append(nObject);
      buffer.append(":{name:'");
      buffer.append(EncodingUtility.escapeString(getName()));
      buffer.append("', type:'");
      buffer.append(EncodingUtility.escapeString(getType()));
      buffer.append("', id:'");
      buffer.append(EncodingUtility.escapeString(getId()));
      buffer.append("', parent_ref:'");
      buffer.append(EncodingUtility.escapeString(getParentRef()));
      buffer.append("'");
      
      // Each child entry carries its own leading comma, so nothing is written when there are no
      // children. The commas that follow separate the properties and transformation blocks.
      appendChildRefs(buffer, this);
      buffer.append(",");
      appendProperties(buffer, this);
      buffer.append(",");
      appendTransformation(buffer, this);
      buffer.append("}");
      return buffer.toString();
   }

   private void appendChildRefs(StringBuffer buffer, LineageObject lo)
   {
      // Reads this object's own child references. A null collection writes nothing.
      Collection children = getChildRefs();
      
      if (children != null)
      {
         Iterator childIter = children.iterator();
         int childRefIdx = 1;
         while (childIter.hasNext())
         {
            buffer.append(", child_ref");
            buffer.append(childRefIdx);
            buffer.append(":'");
            buffer.append(EncodingUtility.escapeString((String)childIter.next()));
            buffer.append("'");
            childRefIdx++;
         }
      }
   }

   private void appendTransformation(StringBuffer buffer, LineageObject lo)
   {
      buffer.append("transformation:{");
      Transformation tr = getTransformation();
      // Without a transformation, the output is an empty transformation:{} block. Sources are
      // numbered from 1, with commas only between them.
      if (tr != null)
      {
         Collection sources = tr.getTransformationSourceList();
         Iterator sourcesIter = sources.iterator();
         int i = 0;
         while (sourcesIter.hasNext())
         {
            TransformationSource src = (TransformationSource)sourcesIter.next();
            buffer.append("source");
            buffer.append(++i);
            buffer.append(":{objRef:'");
            buffer.append(EncodingUtility.escapeString(src.getObjectRef()));
            buffer.append("'}");
            if (sourcesIter.hasNext())
            {
               buffer.append(",");
            }
         }
      }
      buffer.append("}");
   }

   private void appendProperties(StringBuffer buffer, LineageObject lo)
   {
      buffer.append("properties:{");
      
      LineagePropertyList props = getProperties();
      if (props != null)
      {
         Iterator params = props.getEntriesCollection().iterator();
         int nParam = 0;
         while (params.hasNext())
         {
            LineageProperty prop = (LineageProperty)params.next();
            // skip the sql property and properties without a display value
            if(!prop.getName().equals("sql")) {
                if(prop.getEffectiveDisplayValue() != null && !prop.getEffectiveDisplayValue().equals("")){
                    // A comma goes before every written entry except the first.
                    if(nParam > 0) {
                        buffer.append(",");
                    }
                    buffer.append("param");
                    buffer.append(++nParam);
                    buffer.append(":{name:'");
                    buffer.append(EncodingUtility.escapeString(prop.getName()));
                    buffer.append("', dispName:'");
                    buffer.append(EncodingUtility.escapeString(prop.getEffectiveDisplayName()));
                    buffer.append("', value:'");
                    buffer.append(EncodingUtility.escapeString(prop.getEffectiveDisplayValue()));
                    buffer.append("'}");
                }
            }
         }
      }
      buffer.append("}");

   }

}
