<%@ page session="false" pageEncoding="UTF-8"
    import="com.norbevia.metadataService.ui.util.EncodingUtility,com.norbevia.metadataService.util.errors.MDSRVException,com.norbevia.metadataService.util.misc.MDSRVLocaleUtils,com.norbevia.pogo.pdk.MessageContext" %><%
	// The application sets "exception" when the failed request named an error_pid.
	Throwable failure = (Throwable) request.getAttribute("exception");
	String message = failure == null ? "" : failure instanceof MDSRVException
		? MDSRVLocaleUtils.getErrorMessage(failure, (MessageContext) request.getAttribute("bibus.context")) : String.valueOf(failure.getMessage());
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Error</title></head>
<body><h1>Error</h1><p id="message"><%= EncodingUtility.htmlencode(message) %></p></body></html>
