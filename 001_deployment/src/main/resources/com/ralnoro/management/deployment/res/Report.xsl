<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the server's answer to a DeployMetadata or DeleteMetadata request into an HTML page that
     lists the objects of its Objects list. Parameters: file (the report name) and date. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>
  <xsl:param name="file"/>
  <xsl:param name="date"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="$file"/></title></head>
      <body>
        <h1><xsl:value-of select="name(/*)"/>: <xsl:value-of select="$file"/></h1>
        <p><xsl:value-of select="$date"/></p>
        <table border="1">
          <tr><th>Type</th><th>Name</th><th>Id</th><th>Source Id</th></tr>
          <xsl:for-each select="//Objects/*">
            <tr>
              <td><xsl:value-of select="name()"/></td>
              <td><xsl:value-of select="@Name"/></td>
              <td><xsl:value-of select="@Id"/></td>
              <td><xsl:value-of select="@Source_Id"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <p><xsl:value-of select="count(//Objects/*)"/> objects</p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
