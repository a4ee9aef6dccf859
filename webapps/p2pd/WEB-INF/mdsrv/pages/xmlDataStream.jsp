<%@ page session="false" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.norbevia.metadataService.ui.jsp.personalDataBeans.XMLDataStreamHandler" %><%--
	The data of a personal data source for the query engine (the pid of the connection string that
	addPersonalData writes): the xmldata dataset of the parameters st, pds, model, m_passportID.
--%><%= new XMLDataStreamHandler(request).getData() %>