/*
 * Builds the XML for one relationship between a personal-data query subject and a target, either a
 * base-model query subject or a report extract subject, from a client pdSpec element. It also
 * marks which query items of a subject can take part in such a link. makeRelationships clears the
 * output buffers, opens the gateway on demand and, when a relationship element is present, hands
 * off to applyUserSuppliedRelationship. That method validates the items, resolves the target
 * through adjustTarget and the unwind helpers, and fills the static template.
 * getRelationshipsSpec, getRelationshipRefs and isRelated only report what the last
 * makeRelationships call produced. The gateway is shared by all methods and closed on failure, and
 * the mSilent flag turns unwinding errors into non-linkable markers.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLXMLUtils;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Each instance holds one request context and one lazily opened gateway, and its output buffers
 * are overwritten by each makeRelationships call, so results must be read before the next call.
 */
public class PersonalDataRelationBuilder
{
  /**
   * Parallel to gFMCompOr: position i of one array maps to position i of the other. A new operator
   * must be inserted into both arrays at the same sorted position; for example "lt" sits at 4 and
   * maps to "&lt;".
   */
  private static String[] gValidCompOr = { "eq", "ge", "gt", "le", "lt", "ne" };
  /**
   * These are entity-escaped because they are appended straight into XML expression text between
   * refobj elements.
   */
  private static String[] gFMCompOr = { "=", "&gt;=", "&gt;", "&lt;=", "&lt;", "&lt;&gt;" };

  /**
   * Placeholders of the form #NAME# are filled by replaceAll in applyUserSuppliedRelationship.
   * That method works on a toString copy, so the shared buffer is never changed after the static
   * block.
   */
  private static StringBuffer gTemplateRelation = null;
  /**
   * Shared by all instances and initialised once in the static block; getBaseDesignLocale uses it
   * to map a requested content locale.
   */
  private static ICCLConfiguration gCCLConfig = null;
  /**
   * Null until initialize runs; most entry points call initialize themselves when this is still
   * null.
   */
  private MFWGateway mGW = null;
  private MFWRequestContext mReqContext = null;
  /**
   * Stays null only when the envelope constructor got a null baseModelPath. In that case
   * getBaseDesignLocale returns the mapped locale without opening a gateway, and the two collect
   * methods return empty lists.
   */
  private MFWMetadataSource mMDSource = null;
  private StringBuffer mRelationsSpec = new StringBuffer("");
  private StringBuffer mRelationRefs = new StringBuffer("");
  /**
   * Item IDs from the relationship expression that match visible personal-data items; cleared by
   * makeRelationships and read by isRelated. An ID used in several relPart elements is added once
   * per use.
   */
  private ArrayList<String> mRelatedItems = new ArrayList();
  /**
   * Built on the first participatesInRelation call and never rebuilt, so it reflects the model as
   * seen at that moment.
   */
  private ArrayList<MFWNodeHandle> mQuerySubjectsWithRelationship = null;
  private MFWModelRes gRes = MFWModelRes.getInstance();
  /**
   * Set to true by setLinkableQueryItems so that getBasedOn and UnwindTargetItems return marker
   * items instead of throwing. It is set back to false only on that method's normal exit.
   */
  private boolean mSilent = false;

  /**
   * A failing configuration init is rethrown as a RuntimeException here, so class initialisation
   * fails and no instance can be created.
   */
  static
  {
    PersonalDataRelationBuilder.gTemplateRelation = new StringBuffer("<relationship status=\"valid\">");

    PersonalDataRelationBuilder.gTemplateRelation.append("<name>#REL_NAME#</name>");
    PersonalDataRelationBuilder.gTemplateRelation.append("#EXPRESSION#");

    // The left end is the personal-data subject and the right end is the resolved target; each end
    // carries min and max cardinality placeholders.
    PersonalDataRelationBuilder.gTemplateRelation.append("<left><refobj>#PDS_QSUBJID#</refobj><mincard>#LEFT_CARD_MIN#</mincard><maxcard>#LEFT_CARD_MAX#</maxcard></left>");
    PersonalDataRelationBuilder.gTemplateRelation.append("<right><refobj>#RELATED_QSUBJID#</refobj><mincard>#RIGHT_CARD_MIN#</mincard><maxcard>#RIGHT_CARD_MAX#</maxcard></right>");

    PersonalDataRelationBuilder.gTemplateRelation.append("<joinFilterType>#JOIN_FILTER_TYPE#</joinFilterType>");
    PersonalDataRelationBuilder.gTemplateRelation.append("</relationship>");
    try
    {
      gCCLConfig = CCLConfigurationFactory.createConfiguration();
      gCCLConfig.init();
    }
    catch (CCLConfigurationException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Pairs a resolved query item with the shortcut it is reached through, if any. The no-argument
   * form has a null item and starts non-linkable; callers use it to mark items they could not
   * resolve.
   */
  private final class BasedOnItem
  {
    MFWNodeHandle mItem = null;
    MFWNodeHandle mViaShortcut = null;

    boolean m_bLinkable = true;

    BasedOnItem(MFWNodeHandle hItem)
    {
      this.mItem = hItem;
      this.mViaShortcut = null;
    }

    BasedOnItem(MFWNodeHandle hItem, MFWNodeHandle hShortcut)
    {
      this.mItem = hItem;
      this.mViaShortcut = hShortcut;
    }

    BasedOnItem()
    {
      this.m_bLinkable = false;
    }

    /**
     * When a shortcut is set and its targetType property is "querySubject", the shortcut itself
     * stands in as the parent. Otherwise the nearest ancestor with the query-subject RID is
     * returned, and an item with no such ancestor raises an invalid-parent-type error carrying the
     * item's ID.
     */
    final MFWNodeHandle getParentQSubj()
    {
      if ((this.mViaShortcut != null) && ("querySubject".equals(PersonalDataRelationBuilder.this.mGW.getObjectPropertyValue(this.mViaShortcut, PersonalDataRelationBuilder.this.gRes.RID_targetType))))
      {
        return this.mViaShortcut;
      }
      MFWNodeHandle hParent = this.mItem.getParent();
      while (hParent != null)
      {
        if (hParent.getInfo().getRID() == PersonalDataRelationBuilder.this.gRes.RID_querySubject)
        {
          return hParent;
        }
        hParent = hParent.getParent();
      }
      String sID = PersonalDataRelationBuilder.this.mGW.getObjectPropertyValue(this.mItem, PersonalDataRelationBuilder.this.gRes.RID_ID);
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidParentType, sID);
    }

    /**
     * Both IDs are XML-escaped. In the shortcut form the shortcut's refobj comes first and the
     * item's second, which is the same order getBasedOn reads back when it parses an item
     * expression.
     */
    final String toExpression()
    {
      StringBuffer outExpr = new StringBuffer();
      if (this.mViaShortcut != null)
      {
        outExpr.append("<refobjViaShortcut><refobj>");
        outExpr.append(MFWStringHelper.escapeXMLChars(PersonalDataRelationBuilder.this.mGW.getObjectPropertyValue(this.mViaShortcut, PersonalDataRelationBuilder.this.gRes.RID_ID)));
        outExpr.append("</refobj><refobj>");
        outExpr.append(MFWStringHelper.escapeXMLChars(PersonalDataRelationBuilder.this.mGW.getObjectPropertyValue(this.mItem, PersonalDataRelationBuilder.this.gRes.RID_ID)));
        outExpr.append("</refobj></refobjViaShortcut>");
      }
      else
      {
        outExpr.append("<refobj>");
        outExpr.append(MFWStringHelper.escapeXMLChars(PersonalDataRelationBuilder.this.mGW.getObjectPropertyValue(this.mItem, PersonalDataRelationBuilder.this.gRes.RID_ID)));
        outExpr.append("</refobj>");
      }
      return outExpr.toString();
    }
  }

  /**
   * A null baseModelPath leaves no metadata source, so the gateway opened later has no model
   * source.
   */
  PersonalDataRelationBuilder(BIBusEnvelope soapRequest, String baseModelPath)
  {
    this.mReqContext = CommandGetData.MakeMFWReqContext(soapRequest);
    if (baseModelPath != null)
    {
      this.mMDSource = MFWMetadataSource.create("modelFM");
      this.mMDSource.addConnectionItem("cmSearchPath", baseModelPath);
    }
  }

  /**
   * Always sets up the "modelFM" source, so every method that checks mMDSource will open a gateway
   * here.
   */
  PersonalDataRelationBuilder(String localeProduct, String localeContent, String userPassport, String baseModelPath)
  {
    this.mReqContext = MFWRequestContext.create(localeProduct, localeContent, userPassport);
    this.mMDSource = MFWMetadataSource.create("modelFM");
    this.mMDSource.addConnectionItem("cmSearchPath", baseModelPath);
  }

  /**
   * Opens the gateway on first use, so callers can reach the model without calling
   * makeRelationships first.
   */
  MFWGateway getMFWGateway()
  {
    if (this.mGW == null)
    {
      initialize();
    }
    return this.mGW;
  }

  /**
   * Preference order: the requested locale if the model lists it, then its mapped form, then the
   * project default locale, and finally the requested locale if the result is null or empty. For
   * example, if the request is "en-ca", the mapping gives "en" and the model lists only "en", the
   * result is "en". With no model source the mapped locale is returned; with no project node the
   * unmapped request is returned.
   */
  final String getBaseDesignLocale(String reqContentLocale)
  {
    String outValue = null;
    String mappedReqContentLocale = null;
    try
    {
      mappedReqContentLocale = gCCLConfig.mapContentLocale(reqContentLocale, true);
    }
    catch (CCLConfigurationException ce)
    {
      throw new RuntimeException(ce);
    }
    if (this.mMDSource == null)
    {
      return mappedReqContentLocale;
    }
    if (this.mGW == null)
    {
      initialize();
    }
    // Only the first project node is read for its default locale and locale list.
    MFWNodeHandle[] hProj = this.mGW.query(MFWQuerySpec.create("/project"));
    if ((hProj == null) || (hProj.length == 0))
    {
      return reqContentLocale;
    }
    String baseDefLocale = this.mGW.getObjectPropertyValue(hProj[0], this.gRes.RID_defaultLocale);
    List<String> baseModelLocales = this.mGW.getObjectPropertyValues(hProj[0], this.gRes.RID_locale);
    if ((baseModelLocales != null) && (baseModelLocales.contains(reqContentLocale)))
    {
      outValue = reqContentLocale;
    }
    else if ((baseModelLocales != null) && (baseModelLocales.contains(mappedReqContentLocale)))
    {
      outValue = mappedReqContentLocale;
    }
    else
    {
      outValue = baseDefLocale;
    }
    if ((outValue == null) || (outValue.length() == 0))
    {
      outValue = reqContentLocale;
    }
    return outValue;
  }

  /**
   * Without a relationship element under pdSpec the buffers stay empty and no gateway work happens
   * beyond opening it. Any failure closes the gateway; checked exceptions are wrapped in
   * RuntimeException, and runtime exceptions are rethrown unchanged.
   */
  void makeRelationships(String pdNamespaceID, Element pdSpec)
  {
    try
    {
      this.mRelationsSpec.setLength(0);
      this.mRelationRefs.setLength(0);
      this.mRelatedItems.clear();
      if (this.mGW == null)
      {
        initialize();
      }
      // The personal-data subject ID must be present and non-empty before any relationship is
      // built; it becomes the left end of the template.
      String pdQSubjID = ((Element)pdSpec.selectSingleNode("./personalData")).attributeValue("ID");
      if ((pdQSubjID == null) || (pdQSubjID.length() == 0))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "personalData[@ID]");
      }
      if (pdSpec.selectSingleNode("relationship") != null)
      {
        applyUserSuppliedRelationship(pdNamespaceID, pdQSubjID, pdSpec);
      }
    }
    catch (RuntimeException re)
    {
      closeGateway();
      throw re;
    }
    catch (Exception e)
    {
      closeGateway();
      throw new RuntimeException(e);
    }
  }

  /**
   * Does nothing when no gateway has been opened.
   */
  void closeGateway()
  {
    if (this.mGW != null)
    {
      this.mGW.close();
    }
  }

  /**
   * Returns an empty string until makeRelationships has built a relationship.
   */
  String getRelationshipsSpec()
  {
    return this.mRelationsSpec.toString();
  }

  String getRelationshipRefs()
  {
    return this.mRelationRefs.toString();
  }

  /**
   * Opens a gateway only when a model source exists. Names are added in query order and are not
   * deduplicated.
   */
  ArrayList<String> collectBaseModelNamespaceNames()
  {
    if ((this.mGW == null) && (this.mMDSource != null))
    {
      initialize();
    }
    ArrayList<String> outNames = new ArrayList(20);
    if (this.mGW != null)
    {
      MFWNodeHandle[] hNamespaceNames = this.mGW.query(MFWQuerySpec.create("/project//namespace/name"));
      for (int idx = 0; idx < hNamespaceNames.length; idx++)
      {
        outNames.add(this.mGW.getObjectPropertyValue(hNamespaceNames[idx], this.gRes.RID__Value));
      }
    }
    return outNames;
  }

  /**
   * Duplicate data source names are dropped with a contains check, keeping the first-seen order.
   */
  ArrayList<String> collectBaseModelDataSourceNames()
  {
    if ((this.mGW == null) && (this.mMDSource != null))
    {
      initialize();
    }
    ArrayList<String> outNames = new ArrayList(5);
    if (this.mGW != null)
    {
      MFWNodeHandle[] hDataSourceNames = this.mGW.query(MFWQuerySpec.create("/project/dataSource"));
      for (int idx = 0; idx < hDataSourceNames.length; idx++)
      {
        String aName = this.mGW.getObjectPropertyValue(hDataSourceNames[idx], this.gRes.RID_name);
        if (!outNames.contains(aName))
        {
          outNames.add(aName);
        }
      }
    }
    return outNames;
  }

  /**
   * Writes a linkable attribute on every queryItem under eQuerySubject. An item is non-linkable
   * when its ID does not resolve or its parent subject differs from the given subject. Unless the
   * underlying subject generates SQL "asView", the subject is then unwound through shortcuts and
   * subjects of definition type 2, and items that cannot be traced cleanly are marked
   * non-linkable. Errors during unwinding are kept silent through mSilent rather than thrown.
   */
  void setLinkableQueryItems(Element eQuerySubject)
  {
    try
    {
      this.mSilent = true;
      if (this.mGW == null)
      {
        initialize();
      }
      String sQuerySubjectID = eQuerySubject.attributeValue("_ref");
      if ((sQuerySubjectID == null) || (sQuerySubjectID.length() == 0))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "querySubject");
      }
      MFWNodeHandle[] hQSAncestry = this.mGW.resolveCrnID(sQuerySubjectID);
      if (hQSAncestry.length < 1)
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidID, sQuerySubjectID);
      }
      // The code takes the last ancestry entry as the node the ID names, whether that is a query
      // subject or a shortcut.
      MFWNodeHandle hQSubj = hQSAncestry[(hQSAncestry.length - 1)];
      String sID = "";
      List lstSpecs = eQuerySubject.selectNodes(".//queryItem");
      BasedOnItem[] vBasedOnItems = new BasedOnItem[lstSpecs.size()];
      ArrayList<String> vRelTargetItems = new ArrayList();
      MFWNodeHandle[] vhTargets = new MFWNodeHandle[lstSpecs.size()];
      for (int idx = 0; idx < lstSpecs.size(); idx++)
      {
        Element elmQueryItem = (Element)lstSpecs.get(idx);
        sID = elmQueryItem.attributeValue("_ref");
        vRelTargetItems.add(sID);
        MFWNodeHandle[] hAncestry = this.mGW.resolveCrnID(sID);
        if (hAncestry.length >= 1)
        {
          vhTargets[idx] = hAncestry[(hAncestry.length - 1)];
          // For a shortcut subject each item records the shortcut, so getParentQSubj and
          // toExpression go through it.
          vBasedOnItems[idx] = hQSubj.getInfo().getRID() == this.gRes.RID_shortcut ? new BasedOnItem(vhTargets[idx], hQSubj) : new BasedOnItem(vhTargets[idx]);
          // The ancestry overload returns the shortcut when the item's subject sits directly under
          // one, so this comparison works whether hQSubj is a subject or a shortcut.
          if (!hQSubj.equals(getParentQSubj(hAncestry, sID)))
          {
            vBasedOnItems[idx].m_bLinkable = false;
          }
        }
        else
        {
          // Unresolved IDs get a marker with a null item; after the refresh loop below their
          // target slot becomes null, and UnwindTargetItems skips null slots.
          vBasedOnItems[idx] = new BasedOnItem();
        }
      }
      MFWNodeHandle hQS = hQSubj;
      // A shortcut has no generateSQL of its own, so the property is read from the subject its
      // refobj points at.
      if (hQSubj.getInfo().getRID() == this.gRes.RID_shortcut)
      {
        String targetID = this.mGW.getObjectPropertyValue(hQSubj, this.gRes.RID_refobj);
        hQS = getHandleForID(targetID);
      }
      String propGenerateSQL = this.mGW.getObjectPropertyValue(hQS, this.gRes.RID_generateSQL);
      if (!"asView".equals(propGenerateSQL))
      {
        // Each pass replaces hQSubj with the shortcut's target or with the common parent of the
        // based-on items. The pass then copies each based-on item back into vhTargets so the next
        // pass works one level deeper. The loop ends when the parent is null or is no longer a
        // shortcut or definition-type-2 subject.
        while ((hQSubj != null) && ((hQSubj.getInfo().getRID() == this.gRes.RID_shortcut) || ((hQSubj.getInfo().getRID() == this.gRes.RID_querySubject) && (this.mGW.getObjectEnumPropertyValue(hQSubj, this.gRes.RID_definitionType) == 2))))
        {
          hQSubj = hQSubj.getInfo().getRID() == this.gRes.RID_shortcut ? UnwindShortcut(hQSubj, vhTargets, vBasedOnItems) : UnwindTargetItems(vRelTargetItems, vhTargets, vBasedOnItems);
          for (int idx = 0; idx < vhTargets.length; idx++)
          {
            vhTargets[idx] = vBasedOnItems[idx].mItem;
          }
        }
      }
      for (int i = 0; i < lstSpecs.size(); i++)
      {
        Element elmQueryItem = (Element)lstSpecs.get(i);
        // Indexes line up with lstSpecs because both arrays were filled in the same item order.
        elmQueryItem.addAttribute("linkable", vBasedOnItems[i].m_bLinkable ? "true" : "false");
      }
    }
    catch (RuntimeException re)
    {
      closeGateway();
      throw re;
    }
    catch (Exception e)
    {
      closeGateway();
      throw new RuntimeException(e);
    }
    // Only reached on success; the catch blocks above rethrow before this line.
    this.mSilent = false;
  }

  private void initialize()
  {
    // The source may be null when the envelope constructor got no model path.
    this.mGW = MFWGateway.open("pds", this.mReqContext, this.mMDSource);
  }

  /**
   * Membership is checked with the handle's equals against ends collected from the model's
   * relationships.
   */
  private boolean participatesInRelation(MFWNodeHandle hQSubj)
  {
    if (this.mQuerySubjectsWithRelationship == null)
    {
      this.mQuerySubjectsWithRelationship = new ArrayList(30);
      collectRelatedQuerysubjects();
    }
    return this.mQuerySubjectsWithRelationship.contains(hQSubj);
  }

  /**
   * Only relationships and relationship shortcuts under the "namespace[0]" path are scanned. An
   * end shared by several relationships is added once per relationship.
   */
  private void collectRelatedQuerysubjects()
  {
    MFWNodeHandle[] hRels = this.mGW.query(MFWQuerySpec.create("/project/namespace[0]//relationship"));
    for (int idx = 0; idx < hRels.length; idx++)
    {
      MFWNodeHandle hLeft = this.mGW.getObjectReferencePropertyValue(hRels[idx], this.gRes.RID_leftrefobj);
      examineRelationEnd(hLeft, this.gRes);

      MFWNodeHandle hRight = this.mGW.getObjectReferencePropertyValue(hRels[idx], this.gRes.RID_rightrefobj);
      examineRelationEnd(hRight, this.gRes);
    }
    hRels = this.mGW.query(MFWQuerySpec.create("/project/namespace[0]//relationshipShortcut"));
    for (int idx = 0; idx < hRels.length; idx++)
    {
      MFWNodeHandle hLeft = this.mGW.getObjectReferencePropertyValue(hRels[idx], this.gRes.RID_leftrefobj);
      examineRelationEnd(hLeft, this.gRes);
      MFWNodeHandle hRight = this.mGW.getObjectReferencePropertyValue(hRels[idx], this.gRes.RID_rightrefobj);
      examineRelationEnd(hRight, this.gRes);
    }
  }

  /**
   * Ends that are neither a query subject nor a shortcut, and null ends, are ignored. Callers pass
   * the gRes field as the gRes parameter.
   */
  private void examineRelationEnd(MFWNodeHandle hRelEnd, MFWModelRes gRes)
  {
    if (hRelEnd == null)
    {
      return;
    }
    short ridRelEnd = hRelEnd.getInfo().getRID();
    if ((ridRelEnd == gRes.RID_querySubject) || (ridRelEnd == gRes.RID_shortcut))
    {
      this.mQuerySubjectsWithRelationship.add(hRelEnd);
    }
  }

  /**
   * The relationship targets the base model unless its target attribute is exactly
   * "reportExtract". Hidden source items are skipped before the ID check, so a hidden item without
   * an ID is accepted. processRelationExpression splits itemRef IDs into source and target lists
   * and builds a first expression. For the base model, adjustTarget resolves the target, and
   * fixupExpression then rebuilds the expression with the resolved references, replacing the first
   * one.
   */
  private void applyUserSuppliedRelationship(String pdNamespaceID, String pdQSubjID, Element pdSpec)
  {
    Element elmRelation = (Element)pdSpec.selectSingleNode("relationship");
    String sTarget = elmRelation.attributeValue("target");
    boolean isBaseModel = (sTarget == null) || (!"reportExtract".equals(sTarget));

    List lsSrcItems = pdSpec.selectNodes("personalData/item");
    if (lsSrcItems.size() == 0)
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "personalData/item");
    }
    ArrayList<String> vSourceItems = new ArrayList();
    for (int idx = 0; idx < lsSrcItems.size(); idx++)
    {
      String sHidden = ((Element)lsSrcItems.get(idx)).attributeValue("hidden");
      if ((sHidden != null) && (sHidden.contentEquals("true")))
      {
        continue;
      }
      String sItemID = ((Element)lsSrcItems.get(idx)).attributeValue("ID");
      if ((sItemID == null) || (sItemID.length() == 0))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "personalData/item/@ID");
      }
      vSourceItems.add(sItemID);
    }
    ArrayList<String> vRelTargetItems = new ArrayList();
    String strExpr = processRelationExpression(pdNamespaceID, elmRelation, vSourceItems, vRelTargetItems);
    String sTargetID = null;
    if (isBaseModel)
    {
      // adjustTarget fills this array; entries stay null when it returns through its three-part-ID
      // branch, and fixupExpression falls back to a plain refobj for null entries.
      BasedOnItem[] vRelBasedOnItems = new BasedOnItem[vRelTargetItems.size()];

      sTargetID = adjustTarget(pdSpec, vRelTargetItems, vRelBasedOnItems);

      strExpr = fixupExpression(pdNamespaceID, elmRelation, vRelTargetItems, vRelBasedOnItems);
    }
    else
    {
      // For a report extract the first-pass expression is kept, and the target is the report
      // subject's ID once every target item is found among its items.
      sTargetID = processTabularExtractItems(pdSpec.element("reportExtract"), vRelTargetItems);
    }
    // Every call uses the fixed name "RelOne", so a pdSpec yields exactly one relationship and one
    // reference.
    String relName = "RelOne";
    String aRel = PersonalDataRelationBuilder.gTemplateRelation.toString();
    // quoteReplacement keeps "$" and "\" in IDs and expressions from being read as group
    // references. Cardinality and filter values skip it because they are already limited to fixed
    // words.
    aRel = aRel.replaceAll("#REL_NAME#", Matcher.quoteReplacement(relName));
    aRel = aRel.replaceAll("#PDS_QSUBJID#", Matcher.quoteReplacement(changeSinglePartID2TwoPartID(pdNamespaceID, pdQSubjID)));
    aRel = aRel.replaceAll("#RELATED_QSUBJID#", Matcher.quoteReplacement(changeSinglePartID2TwoPartID(pdNamespaceID, sTargetID)));
    aRel = aRel.replaceAll("#EXPRESSION#", Matcher.quoteReplacement(strExpr));
    aRel = aRel.replaceAll("#LEFT_CARD_MIN#", getCardinality(elmRelation.selectSingleNode("sourceCardinality/minCard")));
    aRel = aRel.replaceAll("#LEFT_CARD_MAX#", getCardinality(elmRelation.selectSingleNode("sourceCardinality/maxCard")));
    aRel = aRel.replaceAll("#RIGHT_CARD_MIN#", getCardinality(elmRelation.selectSingleNode("targetCardinality/minCard")));
    aRel = aRel.replaceAll("#RIGHT_CARD_MAX#", getCardinality(elmRelation.selectSingleNode("targetCardinality/maxCard")));
    aRel = aRel.replaceAll("#JOIN_FILTER_TYPE#", getJoinFilterType(elmRelation.selectSingleNode("joinFilterType")));
    this.mRelationsSpec.append(aRel);
    this.mRelationRefs.append("<refobj>");
    // The reference is the escaped namespace ID with the relationship name added as one more
    // entry.
    this.mRelationRefs.append(MFWCrnIDHelper.addEntryToID(MFWStringHelper.escapeXMLChars(pdNamespaceID), relName));
    this.mRelationRefs.append("</refobj>");
  }

  /**
   * All resolved target items must share one parent subject, otherwise a no-single-parent error is
   * raised. An unresolved ID is accepted only when it has three entries and its last two name an
   * item in a sibling pdSpec; the ID built from its first two entries is then returned at once. A
   * parent that already qualifies under isValidQSTarget is returned directly. Otherwise the parent
   * is unwound step by step until one qualifies, and a failed-unwind error is raised if none does.
   */
  private String adjustTarget(Element elmPDSpec, ArrayList<String> vRelTargetItems, BasedOnItem[] vRelBasedOnItems)
  {
    String outTargetID = null;
    MFWNodeHandle hTargetQSubj = null;

    MFWNodeHandle[] vhTargets = new MFWNodeHandle[vRelTargetItems.size()];
    for (int idx = 0; idx < vRelTargetItems.size(); idx++)
    {
      String sID = vRelTargetItems.get(idx);
      MFWNodeHandle[] hAncestry = this.mGW.resolveCrnID(sID);
      if (hAncestry.length == 0)
      {
        ArrayList<String> idEntries = new ArrayList();
        MFWCrnIDHelper.parseID(sID, idEntries);
        if (idEntries.size() == 3)
        {
          // For entries e0, e1 and e2 the sibling check uses the ID built from e1 and e2, while
          // the returned subject ID is built from e0 and e1.
          String twoPartID = MFWCrnIDHelper.addEntryToID("", idEntries.get(1));
          twoPartID = MFWCrnIDHelper.addEntryToID(twoPartID, idEntries.get(2));

          if (isValidPDItem(elmPDSpec, twoPartID))
          {
            String qsID = MFWCrnIDHelper.addEntryToID("", idEntries.get(0));
            qsID = MFWCrnIDHelper.addEntryToID(qsID, idEntries.get(1));
            return qsID;
          }
        }
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidID, sID);
      }
      if (idx == 0)
      {
        hTargetQSubj = getParentQSubj(hAncestry, sID);
      }
      else if (!hTargetQSubj.equals(getParentQSubj(hAncestry, sID)))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrNoSingleParent);
      }
      vhTargets[idx] = hAncestry[(hAncestry.length - 1)];
    }
    // Null here means there were no target items at all, since the ancestry getParentQSubj throws
    // instead of returning null.
    if (hTargetQSubj == null)
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "relationship/expression/relPart/itemRef");
    }
    if (isValidQSTarget(hTargetQSubj))
    {
      outTargetID = this.mGW.getObjectPropertyValue(hTargetQSubj, this.gRes.RID_ID);
      for (int idx = 0; idx < vhTargets.length; idx++)
      {
        vRelBasedOnItems[idx] = hTargetQSubj.getInfo().getRID() == this.gRes.RID_shortcut ? new BasedOnItem(vhTargets[idx], hTargetQSubj) : new BasedOnItem(vhTargets[idx]);
      }
      return outTargetID;
    }
    while ((hTargetQSubj != null) && ((hTargetQSubj.getInfo().getRID() == this.gRes.RID_shortcut) || ((hTargetQSubj.getInfo().getRID() == this.gRes.RID_querySubject) && (this.mGW.getObjectEnumPropertyValue(hTargetQSubj, this.gRes.RID_definitionType) == 2))))
    {
      hTargetQSubj = hTargetQSubj.getInfo().getRID() == this.gRes.RID_shortcut ? UnwindShortcut(hTargetQSubj, vhTargets, vRelBasedOnItems) : UnwindTargetItems(vRelTargetItems, vhTargets, vRelBasedOnItems);

      // An early return leaves vRelBasedOnItems as the last unwind step set them; fixupExpression
      // uses those to write shortcut-aware references.
      if (isValidQSTarget(hTargetQSubj))
      {
        outTargetID = this.mGW.getObjectPropertyValue(hTargetQSubj, this.gRes.RID_ID);
        return outTargetID;
      }
      for (int idx = 0; idx < vhTargets.length; idx++)
      {
        vhTargets[idx] = vRelBasedOnItems[idx].mItem;
      }
    }
    throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrFailedUnwind);
  }

  /**
   * True when the handle is an end of an existing model relationship or is a query subject of
   * definition type 1. A shortcut outside every relationship therefore never qualifies.
   */
  private boolean isValidQSTarget(MFWNodeHandle hQSubject)
  {
    if (participatesInRelation(hQSubject))
    {
      return true;
    }
    if ((hQSubject.getInfo().getRID() == this.gRes.RID_querySubject) && (this.mGW.getObjectEnumPropertyValue(hQSubject, this.gRes.RID_definitionType) == 1))
    {
      return true;
    }
    return false;
  }

  /**
   * Only the first matching item in document order is checked, and it counts only when its
   * grandparent, the owning pdSpec, is a different element from elmPDSpec.
   */
  private boolean isValidPDItem(Element elmPDSpec, String aTwoPartID)
  {
    // The search is run from this spec's parent, so it covers every sibling pdSpec. The ID goes
    // into the predicate as a quoted XPath literal.
    Node anItem = elmPDSpec.selectSingleNode("../pdSpec/personalData/item[@ID=" + EncodingUtility.encloseInQuotes(aTwoPartID) + "]");

    if (anItem == null)
    {
      return false;
    }
    return elmPDSpec != anItem.getParent().getParent();
  }

  /**
   * A three-entry ID is returned escaped as is, and a two-entry ID is prefixed with the namespace
   * ID and a dot before escaping. Any other entry count raises a server-side invalid-parameter
   * error.
   */
  private String changeTwoPartID2ThreePartID(String pdNamespaceID, String twoPartID)
  {
    ArrayList<String> idEntries = new ArrayList();
    MFWCrnIDHelper.parseID(twoPartID, idEntries);
    if ((idEntries.size() != 2) && (idEntries.size() != 3))
    {
      throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_InvalidParameter, twoPartID, "changeTwoPartID2ThreePartID");
    }
    if (idEntries.size() == 3)
    {
      return MFWStringHelper.escapeXMLChars(twoPartID);
    }
    StringBuffer threePartID = new StringBuffer(pdNamespaceID);
    threePartID.append(".");
    threePartID.append(twoPartID);
    return MFWStringHelper.escapeXMLChars(threePartID.toString());
  }

  /**
   * The ID is escaped before parsing, and both results are escaped text ready for a refobj
   * element: a two-entry ID is returned unchanged, and a one-entry ID gets the escaped namespace
   * and a dot in front.
   */
  private String changeSinglePartID2TwoPartID(String pdNamespaceID, String singlePartID)
  {
    String eSinglePartID = MFWStringHelper.escapeXMLChars(singlePartID);
    ArrayList<String> idEntries = new ArrayList();
    MFWCrnIDHelper.parseID(eSinglePartID, idEntries);
    if ((idEntries.size() != 1) && (idEntries.size() != 2))
    {
      throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_InvalidParameter, singlePartID, "changeTwoPartID2ThreePartID");
    }
    if (idEntries.size() == 2)
    {
      return eSinglePartID;
    }
    String sNewName = MFWStringHelper.escapeXMLChars(pdNamespaceID);
    sNewName = sNewName + ".";
    sNewName = sNewName + eSinglePartID;
    return sNewName;
  }

  /**
   * A second pass over the same expression, relying on processRelationExpression having already
   * checked the operators and the two itemRef elements of each relPart. Each itemRef with a
   * based-on entry is written through toExpression, possibly as a shortcut reference; others,
   * including every source item, get the same three-part refobj as in the first pass.
   */
  private String fixupExpression(String pdNamespaceID, Element elmRel, ArrayList<String> vRelTargetItems, BasedOnItem[] vhBasedOnItems)
  {
    StringBuffer strExpr = new StringBuffer("<expression>");

    Element elmExpr = (Element)elmRel.selectSingleNode("expression");

    List lsChildren = elmExpr.elements();
    Iterator itrChild = lsChildren.iterator();
    while (itrChild.hasNext())
    {
      Node aChild = (Node)itrChild.next();

      if (("relPart".equals(aChild.getName())) || ("logicalOpr".equals(aChild.getName())))
      {
        Element elmChild = (Element)aChild;

        if ("logicalOpr".equals(aChild.getName()))
        {
          String logicalOpr = elmChild.getText();
          strExpr.append(logicalOpr);
        }
        else
        {
          Element elmCompOpr = (Element)elmChild.selectSingleNode("compOpr");
          List lsItems = elmChild.selectNodes("itemRef");

          String sItemOne = ((Element)lsItems.get(0)).getText();
          String sItemTwo = ((Element)lsItems.get(1)).getText();
          // indexOf finds the first occurrence, so an item repeated in several relPart elements
          // always uses the based-on entry at its first position.
          int idx1 = vRelTargetItems.indexOf(sItemOne);
          if ((idx1 != -1) && (vhBasedOnItems[idx1] != null))
          {
            strExpr.append(vhBasedOnItems[idx1].toExpression());
          }
          else
          {
            strExpr.append("<refobj>");
            strExpr.append(changeTwoPartID2ThreePartID(pdNamespaceID, sItemOne));
            strExpr.append("</refobj>");
          }
          strExpr.append(convertCompOpr(elmCompOpr));

          int idx2 = vRelTargetItems.indexOf(sItemTwo);
          if ((idx2 != -1) && (vhBasedOnItems[idx2] != null))
          {
            strExpr.append(vhBasedOnItems[idx2].toExpression());
          }
          else
          {
            strExpr.append("<refobj>");
            strExpr.append(changeTwoPartID2ThreePartID(pdNamespaceID, sItemTwo));
            strExpr.append("</refobj>");
          }
        }
      }
    }
    strExpr.append("</expression>");
    return strExpr.toString();
  }

  /**
   * Each non-null item's expression property is parsed by getBasedOn to find the item it is based
   * on. A non-linkable result keeps the current item, so the next pass sees it again. The first
   * linkable result with an item sets the common parent, and a later differing parent throws
   * unless mSilent is on. Returns null when no item yielded a parent, which ends the caller's
   * loop.
   */
  private MFWNodeHandle UnwindTargetItems(ArrayList<String> vRelationItemIDs, MFWNodeHandle[] vhItems, BasedOnItem[] vhBasedOnItems)
  {
    MFWNodeHandle hParentQSubj = null;
    for (int idx = 0; idx < vhItems.length; idx++)
    {
      if (vhItems[idx] == null)
      {
        continue;
      }
      String expr = this.mGW.getObjectPropertyValue(vhItems[idx], this.gRes.RID_expression);
      BasedOnItem aBasedOn = getBasedOn(expr, vRelationItemIDs.get(idx));
      vhBasedOnItems[idx] = aBasedOn;
      if (!aBasedOn.m_bLinkable)
      {
        vhBasedOnItems[idx].mItem = vhItems[idx];
      }
      else if ((expr != null) && (aBasedOn.mItem != null))
      {
        if (hParentQSubj == null)
        {
          hParentQSubj = aBasedOn.getParentQSubj();
        }
        else if ((!hParentQSubj.equals(aBasedOn.getParentQSubj())) && (!this.mSilent))
        {
          throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrNoSingleParent);
        }
      }
    }
    return hParentQSubj;
  }

  /**
   * The items themselves do not change; only the shortcut link is dropped, and based-on entries
   * are created where missing. The caller then carries on at the subject the shortcut points to.
   */
  private MFWNodeHandle UnwindShortcut(MFWNodeHandle hShortcut, MFWNodeHandle[] vhItems, BasedOnItem[] vhBasedOnItems)
  {
    String targetID = this.mGW.getObjectPropertyValue(hShortcut, this.gRes.RID_refobj);
    if ((targetID == null) || (targetID.length() == 0))
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "shortcut/refobj");
    }
    MFWNodeHandle hTarget = getHandleForID(targetID);
    for (int idx = 0; idx < vhBasedOnItems.length; idx++)
    {
      if (vhBasedOnItems[idx] != null)
      {
        vhBasedOnItems[idx].mViaShortcut = null;
        vhBasedOnItems[idx].mItem = vhItems[idx];
      }
      else
      {
        vhBasedOnItems[idx] = new BasedOnItem(vhItems[idx]);
      }
    }
    return hTarget;
  }

  /**
   * The expression is parsed with DOCTYPE declarations refused and external entities switched off.
   * A single refobj names the based-on item. Two or more need a refobjViaShortcut child of the
   * root, read as shortcut first and item second. In silent mode an empty expression yields a
   * linkable marker with no item, while an unusable expression yields a non-linkable one.
   */
  private BasedOnItem getBasedOn(String expr, String taregtID)
  {
    if ((expr == null) || (expr.length() == 0))
    {
      if (this.mSilent)
      {
        BasedOnItem bonitem = new BasedOnItem();
        bonitem.m_bLinkable = true;
        return bonitem; 
      }
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidID, taregtID);
    }
    try
    {
      StringReader myReader = new StringReader(expr);
      SAXReader myParser = new SAXReader();   
      myParser.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true);
      myParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      myParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      Document myDoct = myParser.read(myReader);

      Element elmExpr = myDoct.getRootElement();

      List lsRefObjs = elmExpr.selectNodes(".//refobj");
      String sBasedOnID = null;
      String sShortcutID = null;
      if (lsRefObjs.size() == 1)
      {
        sBasedOnID = ((Element)lsRefObjs.get(0)).getTextTrim();
        if (sBasedOnID != null)
        {
          // IDs are attribute-encoded by xmlEncode before they are placed into the quoted ID
          // lookup in getHandleForID.
          sBasedOnID = xmlEncode(sBasedOnID);
        }

      }
      else
      {
        if (lsRefObjs.size() <= 1)
        {
          if (this.mSilent)
          {
            return new BasedOnItem();
          }
          throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidParentType, taregtID);
        }
        Node viaShortcut = elmExpr.selectSingleNode("./refobjViaShortcut");
        if (viaShortcut == null)
        {
          if (this.mSilent)
          {
            return new BasedOnItem();
          }
          throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrNoSingleParent);
        }

        sShortcutID = ((Element)lsRefObjs.get(0)).getTextTrim();
        sBasedOnID = ((Element)lsRefObjs.get(1)).getTextTrim();
        if (sShortcutID != null)
        {
          sShortcutID = xmlEncode(sShortcutID);
        }
        if (sBasedOnID != null)
        {
          sBasedOnID = xmlEncode(sBasedOnID);
        }
      }
      // An empty based-on ID raises an error even in silent mode.
      if ((sBasedOnID == null) || (sBasedOnID.length() == 0))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidID, taregtID);
      }
      if (sShortcutID == null)
      {
        return new BasedOnItem(getHandleForID(sBasedOnID));
      }
      return new BasedOnItem(getHandleForID(sBasedOnID), getHandleForID(sShortcutID));
    }
    catch (DocumentException de)
    {
      throw new RuntimeException(de);
    }
    catch (SAXException e)
    {
      throw new CCLRuntimeException(e, e.getMessage());
    }
  }

  private MFWNodeHandle getHandleForID(String crnID)
  {
    // The ID is substituted into a query matching any node whose ID child equals it; only the
    // first match is used.
    MFWNodeHandle[] vhRefs = this.mGW.query(MFWQuerySpec.create(MFWStringHelper.replaceAll("//*[ID='#CRNID#']", "#CRNID#", crnID)));
    if ((vhRefs == null) || (vhRefs.length == 0))
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidID, crnID);
    }
    return vhRefs[0];
  }

  /**
   * Scans from the innermost entry outward for the first query subject. If the entry just before
   * it is a shortcut, the shortcut is returned instead, so an ancestry ending shortcut,
   * querySubject, queryItem gives the shortcut.
   */
  private MFWNodeHandle getParentQSubj(MFWNodeHandle[] hAncestry, String sID)
  {
    for (int idx = hAncestry.length - 1; idx >= 0; idx--)
    {
      if (hAncestry[idx].getInfo().getRID() == this.gRes.RID_querySubject)
      {
        if ((idx - 1 >= 0) && (hAncestry[(idx - 1)].getInfo().getRID() == this.gRes.RID_shortcut))
        {
          return hAncestry[(idx - 1)];
        }
        return hAncestry[idx];
      }
    }
    throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidParentType, sID);
  }

  private MFWNodeHandle getParentQSubj(MFWNodeHandle hItem)
  {
    MFWNodeHandle hParent = hItem.getParent();
    while (hParent != null)
    {
      if (hParent.getInfo().getRID() == this.gRes.RID_querySubject)
      {
        return hParent;
      }
      hParent = hParent.getParent();
    }
    String sID = this.mGW.getObjectPropertyValue(hItem, this.gRes.RID_ID);
    throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_RelErrInvalidParentType, sID);
  }

  /**
   * Requires a reportSubject with an ID and at least one item, each with an ID. Every target
   * itemRef must equal one of those item IDs exactly, and the subject ID becomes the
   * relationship's right end.
   */
  private String processTabularExtractItems(Element reportExtract, ArrayList<String> vRelTargetItems)
  {
    Element elmReportQSubj = reportExtract.element("reportSubject");
    if ((elmReportQSubj == null) || (elmReportQSubj.getNodeType() != 1))
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "pdSpec/reportExtract/reportSubject");
    }
    String sTblrExtractID = elmReportQSubj.attributeValue("ID");
    if ((sTblrExtractID == null) || (sTblrExtractID.length() == 0))
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "pdSpec/reportExtract/reportSubject/@ID");
    }
    List lsAllTblrItems = elmReportQSubj.elements("item");
    if (lsAllTblrItems.size() == 0)
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "pdSpec/reportSubject/item");
    }
    ArrayList<String> vAllItems = new ArrayList();
    for (int idx = 0; idx < lsAllTblrItems.size(); idx++)
    {
      String sItemID = ((Element)lsAllTblrItems.get(idx)).attributeValue("ID");
      if ((sItemID == null) || (sItemID.length() == 0))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "reportSubject/item/@ID");
      }
      vAllItems.add(sItemID);
    }
    for (int idx = 0; idx < vRelTargetItems.size(); idx++)
    {
      if (!vAllItems.contains(vRelTargetItems.get(idx)))
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, vRelTargetItems.get(idx), "relationship/expression/relPart/itemRef");
      }
    }
    return sTblrExtractID;
  }

  /**
   * Both the element and a value of exactly "one", "zero" or "many" are required; the text is
   * returned unchanged for the template.
   */
  private String getCardinality(Node nodeCard)
  {
    if ((nodeCard == null) || (nodeCard.getNodeType() != 1))
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "relationship//[minCard or maxCard]");
    }
    String sCard = ((Element)nodeCard).getText();
    if (("one".equals(sCard)) || ("zero".equals(sCard)) || ("many".equals(sCard)))
    {
      return sCard;
    }
    throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, sCard, "relationship//[minCard or maxCard]");
  }

  /**
   * An absent element means "in". A present element must hold exactly "in", "between", "table" or
   * "none".
   */
  private String getJoinFilterType(Node nodeFilterType)
  {
    String sFilterType = "in";
    if (nodeFilterType != null)
    {
      if (nodeFilterType.getNodeType() != 1)
      {
        throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "relationship/joinFilterType");
      }
      sFilterType = ((Element)nodeFilterType).getText();
      if (!"in".equals(sFilterType))
      {
        if ((!"between".equals(sFilterType)) && (!"table".equals(sFilterType)) && (!"none".equals(sFilterType)))
        {
          throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, sFilterType, "relationship/joinFilterType");
        }
      }
    }
    return sFilterType;
  }

  /**
   * Only relPart and logicalOpr children are used, in document order; other children are ignored.
   * Each relPart needs exactly two non-empty itemRef elements; IDs found among the source items go
   * to mRelatedItems and all others to vRelTargetItems. The output joins parts and operators with
   * no separator, as in "<refobj>…</refobj>=<refobj>…</refobj>and<refobj>…".
   */
  private String processRelationExpression(String pdNamespaceID, Element elmRel, ArrayList<String> vAllSourceItems, ArrayList<String> vRelTargetItems)
  {
    StringBuffer strExpr = new StringBuffer("<expression>");

    Element elmExpr = (Element)elmRel.selectSingleNode("expression");
    if (elmExpr == null)
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "personalData/relationship/expression");
    }
    List lsChildren = elmExpr.elements();
    Iterator itrChild = lsChildren.iterator();
    while (itrChild.hasNext())
    {
      Node aChild = (Node)itrChild.next();

      if (("relPart".equals(aChild.getName())) || ("logicalOpr".equals(aChild.getName())))
      {
        Element elmChild = (Element)aChild;
        if ("logicalOpr".equals(aChild.getName()))
        {
          String logicalOpr = elmChild.getText();
          if ((logicalOpr != null) && (("and".equals(logicalOpr)) || ("or".equals(logicalOpr))))
          {
            strExpr.append(logicalOpr);
          }
          else
          {
            throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, "relationship/expression/logicalOpr");
          }
        }
        else
        {
          Element elmCompOpr = (Element)elmChild.selectSingleNode("compOpr");
          List lsItems = elmChild.selectNodes("itemRef");
          if ((lsItems == null) || (lsItems.size() != 2))
          {
            throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "relationship/expression/relPart/itemRef");
          }
          String sItemOne = ((Element)lsItems.get(0)).getText();
          String sItemTwo = ((Element)lsItems.get(1)).getText();
          if ((sItemOne == null) || (sItemOne.length() == 0) || (sItemTwo == null) || (sItemTwo.length() == 0))
          {
            throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "relationship/expression/relPart/itemRef");
          }
          if (vAllSourceItems.contains(sItemOne))
          {
            this.mRelatedItems.add(sItemOne);
          }
          else
          {
            vRelTargetItems.add(sItemOne);
          }
          if (vAllSourceItems.contains(sItemTwo))
          {
            this.mRelatedItems.add(sItemTwo);
          }
          else
          {
            vRelTargetItems.add(sItemTwo);
          }
          strExpr.append("<refobj>");
          strExpr.append(changeTwoPartID2ThreePartID(pdNamespaceID, sItemOne));
          strExpr.append("</refobj>");

          strExpr.append(convertCompOpr(elmCompOpr));

          strExpr.append("<refobj>");
          strExpr.append(changeTwoPartID2ThreePartID(pdNamespaceID, sItemTwo));
          strExpr.append("</refobj>");
        }
      }
    }
    strExpr.append("</expression>");
    return strExpr.toString();
  }

  /**
   * Matching is case-sensitive, so "EQ" is rejected as an invalid parameter, and a missing or
   * empty compOpr is reported as a missing parameter.
   */
  private String convertCompOpr(Element elmCompOr)
  {
    if ((elmCompOr == null) || (elmCompOr.getText() == null) || (elmCompOr.getText().length() == 0))
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "relationship/expression/relPart/compOpr");
    }
    String compOpr = elmCompOr.getText();
    // Arrays.binarySearch only works because gValidCompOr is sorted ascending. The index it
    // returns is reused directly as an index into gFMCompOr. For example, "ge" is found at index 1
    // and becomes "&gt;=".
    int idx = Arrays.binarySearch(gValidCompOr, compOpr);
    if (idx < 0)
    {
      throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, compOpr, "relationship/expression/relPart/compOpr");
    }
    return gFMCompOr[idx];
  }

  /**
   * Compares exact strings against the source itemRef IDs from the last makeRelationships call.
   */
  boolean isRelated(String pdsItemName)
  {
    return this.mRelatedItems.contains(pdsItemName);
  }
  
    /**
     * Encodes with the CCL attribute rules into a fresh buffer and returns its text.
     */
    private String xmlEncode(String toEncode) {
        StringBuffer buf = new StringBuffer();
        CCLXMLUtils.attributeEncode(toEncode, buf);
        return buf.toString();
    }
}
