<#ftl output_format="XHTML">
<#-- A test view's summary; PDFRenderer parses it as XML, so it stays well-formed XHTML. -->
<#macro groupTable title rows>
<h2>${title}</h2>
<table>
    <tr><th>${title}</th><th>Tests</th><th>Passed</th><th>Not passed</th><th>Failure rate</th></tr>
    <#list rows as row>
    <tr><td>${row.key}</td><td>${row["_count_"]!0}</td><td>${row.successCount!0}</td><td>${row.unsuccessCount!0}</td><td>${row.failureRate?string["0.0"]}%</td></tr>
    </#list>
</table>
</#macro>
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
    <title>${testView.name}</title>
    <style type="text/css">
        body { font-family: sans-serif; font-size: 12px; }
        table { border-collapse: collapse; margin-bottom: 16px; }
        th, td { border: 1px solid #ccc; padding: 4px 8px; text-align: left; }
    </style>
</head>
<body>
<h1>${testView.name}</h1>
<p>By ${user!""}</p>
<img src="data:image/png;base64,${donutImage}" alt="Status" width="300" height="300"/>
<table>
    <tr><th>Status</th><th>Tests</th></tr>
    <#list summaryByStatus as row>
    <tr><td style="color: ${row.htmlColor}">${row.name}</td><td>${row.value}</td></tr>
    </#list>
</table>
<@groupTable title=testView.groupByKey1 rows=groupByKey1/>
<@groupTable title=testView.groupByKey2 rows=groupByKey2/>
</body>
</html>
