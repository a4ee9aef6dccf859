<%@ page session="false" pageEncoding="UTF-8"
    import="java.util.Enumeration,java.util.Iterator,org.dom4j.Element,com.norbevia.metadataService.ui.jsp.beans.*,com.norbevia.metadataService.ui.util.EncodingUtility" %><%!
	private static String h(String text)
	{
		return EncodingUtility.htmlencode(text);
	}

	// Hidden inputs for the request's form fields, encoded for a re-post, leaving out the named ones.
	private static String hiddenFields(HttpServletRequest request, LineageRequestBean lineage, String... left)
	{
		StringBuilder fields = new StringBuilder();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			if (java.util.Arrays.asList(left).contains(name))
			{
				continue;
			}
			for (String value : request.getParameterValues(name))
			{
				fields.append("<input type=\"hidden\" name=\"").append(h(name)).append("\" value=\"")
					.append(h(lineage.encodeParameter(name, value))).append("\">\n");
			}
		}
		return fields.toString();
	}

	private static String icon(String webContent, String image)
	{
		return webContent == null ? "" : "<img src=\"" + h(webContent + "/" + image) + "\" alt=\"\"> ";
	}
%><%
	LineageRequestBean lineage = new LineageRequestBean();
	lineage.setRequest(request);
	// A token means the service is still working: the page posts the fields back with it.
	String convo = lineage.doConversation("convo", "action");
	String gateway = lineage.getRequestGateway() + "/metadataUIService";
	if (convo == null && lineage.isFaulted() && !lineage.isQFException())
	{
		// the service's fault becomes the response
		lineage.commitFault();
		return;
	}
%><!DOCTYPE html>
<html dir="<%= lineage.isLocaleBiDi() ? "rtl" : "ltr" %>" lang="<%= h(lineage.getLocale()) %>">
<head><meta charset="UTF-8"><title>Lineage</title>
<style>body{font-family:sans-serif} th{text-align:start;vertical-align:top;padding-inline-end:1em} .item{border-top:1px solid #999;margin-top:1em}</style>
</head>
<body>
<%	if (convo != null) { %>
<form id="working" method="post" action="<%= h(gateway) %>">
<%= hiddenFields(request, lineage, "convo", "action") %><input type="hidden" name="convo" value="<%= h(convo) %>">
<p id="status">The lineage is being retrieved.</p>
<button type="submit" name="action" value="cancel">Cancel</button>
</form>
<script>setTimeout(function () { document.getElementById('working').submit(); }, 1000);</script>
<%	} else if (lineage.isFaulted()) { %>
<h1>Lineage</h1>
<p id="fault">The query engine reported an error: <%= h(lineage.getFaultDetails()) %></p>
<%	} else if (!lineage.isDataRetrieved()) { %>
<h1>Lineage</h1>
<p id="status">The lineage request was cancelled.</p>
<%	} else {
		BusinessViewHelper view = new BusinessViewHelper(lineage.getMergedLineageResponseElem(), lineage);
		String images = lineage.getWebContent();
%>
<h1>Lineage of <%= h(lineage.getQueryItem()) %></h1>
<p><%= lineage.isReportRequest() ? "Report" : "Package" %>: <span id="modelPath"><%= h(lineage.getModelPath()) %></span></p>
<%		if (lineage.getExtensionURL().length() > 0) { %>
<form method="post" action="<%= h(gateway) %>">
<%= hiddenFields(request, lineage, "convo", "action", "launchPoint") %><button type="submit">Open in the lineage tool</button>
</form>
<%		}
		if (lineage.getMetadataInformationURI() != null) { %>
<p><a href="<%= h(lineage.getMetadataInformationURI()) %>">Metadata information</a></p>
<%		} %>
<div id="businessView">
<h2>Business view</h2>
<table>
<tr><th><%= view.isRootReport() ? "Report" : "Package" %></th><td id="rootTitle"><%= h(view.getRootTitle()) %></td></tr>
<tr><th>Owner</th><td><%= h(view.getRootOwner()) %></td></tr>
<tr><th>Contact</th><td><%= h(view.getRootContact()) %></td></tr>
<tr><th>Description</th><td><%= h(view.getRootDescription()) %></td></tr>
</table>
<h3>Packages</h3>
<ul>
<%		for (Element pkg : view.getPackages()) { %>
<li class="package"><%= h(view.getPackageName(pkg)) %> <%= h(view.getPackageDescription(pkg)) %></li>
<%		} %>
</ul>
<%		for (Iterator items = view.getItems(); items.hasNext();) {
			Element item = (Element) items.next();
			if (item == null) continue;
%>
<div class="item">
<h3><%= icon(images, view.getIconImageName(item)) %><%= h(view.getName(item)) %></h3>
<table>
<tr><th>Path</th><td class="path"><%= h(view.getPath(item)) %></td></tr>
<tr><th>Description</th><td class="description"><%= h(view.getDescription(item)) %></td></tr>
<tr><th>Expression</th><td class="expression"><%= h(view.getExpression(item)) %></td></tr>
</table>
<h4>Package items</h4>
<ul>
<%			for (Iterator packageItems = view.getPackageItemsForItem(item); packageItems.hasNext();) {
				Element packageItem = (Element) packageItems.next();
%>
<li class="packageItem"><%= icon(images, view.getIconImageName(packageItem)) %><%= h(view.getPath(packageItem)) %>: <%= h(view.getExpression(packageItem)) %> <%= h(view.getDescription(packageItem)) %></li>
<%			} %>
</ul>
<h4>Data sources</h4>
<ul>
<%			for (Iterator dataSources = view.getDataSourcesForItem(item); dataSources.hasNext();) {
				Element dataSource = (Element) dataSources.next();
%>
<li class="dataSource"><%= h(view.getName(dataSource)) %> <%= h(view.getLastUpdated(dataSource)) %></li>
<%			} %>
</ul>
</div>
<%		} %>
</div>
<%		if (lineage.isTechViewAvailable()) {
			TechViewHelper tech = new TechViewHelper(lineage);
%>
<div id="technicalView">
<h2>Technical view</h2>
<table>
<tr><th id="techReport"></th><td><%= h(tech.getReportPath()) %></td></tr>
<tr><th id="techPackage"></th><td><%= h(tech.getPackagePath()) %></td></tr>
</table>
<div id="techObjects"></div>
</div>
<script>
var lineageObjects = <%= tech.getJSRepresentation() %>;
var techLabels = <%= tech.getTechViewLocalizedStringMap() %>;
(function () {
	document.getElementById('techReport').textContent = techLabels.report;
	document.getElementById('techPackage').textContent = techLabels.package;
	var target = document.getElementById('techObjects');
	function add(parent, tag, text) {
		var e = document.createElement(tag);
		if (text !== undefined) e.textContent = text;
		parent.appendChild(e);
		return e;
	}
	for (var key in lineageObjects) {
		var o = lineageObjects[key];
		if (key.indexOf('object') !== 0) continue;
		add(target, 'h3', o.name + ' (' + o.type + ')');
		add(target, 'p', techLabels.properties_for.replace('$$', o.id));
		var table = add(target, 'table');
		for (var p in o.properties) {
			var row = add(table, 'tr');
			add(row, 'th', o.properties[p].dispName || o.properties[p].name);
			add(row, 'td', o.properties[p].value);
		}
		for (var s in o.transformation) {
			var source = add(table, 'tr');
			add(source, 'th', '\u2190');
			add(source, 'td', o.transformation[s].objRef);
		}
	}
})();
</script>
<%		} %>
<details>
<summary>Request and response</summary>
<pre id="rawRequest"><%= h(lineage.getRawLineageRequest()) %></pre>
<pre id="rawResponse"><%= lineage.getRawLineageResponse() %></pre>
<%		if (lineage.isUsingReportLineage()) { %>
<pre id="rawReportLineage"><%= lineage.getRawReportLineageResponse() %></pre>
<%		}
		if (lineage.decodeExecutionParameters() != null) { %>
<pre id="executionParams"><%= h(lineage.getExecutionParametersString()) %></pre>
<%		}
		if (lineage.isReportRequest()) { %>
<pre id="specification"><%= h(lineage.getSpecification()) %></pre>
<%		} %>
</details>
<%	} %>
</body>
</html>
