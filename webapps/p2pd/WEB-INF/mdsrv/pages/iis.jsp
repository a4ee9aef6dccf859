<%@ page session="false" pageEncoding="UTF-8"
    import="com.norbevia.metadataService.ui.jsp.beans.IISRequestBean,com.norbevia.metadataService.ui.util.EncodingUtility" %><%
	IISRequestBean iis = new IISRequestBean();
	iis.setRequest(request);
	String url = EncodingUtility.htmlencode(iis.getIISURL());
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Lineage</title>
<%	if (!iis.isDebug()) { %><meta http-equiv="refresh" content="0; url=<%= url %>">
<%	} %></head>
<body><p><a id="iisURL" href="<%= url %>"><%= url %></a></p></body></html>
