<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an extract (or a deploy map) into the deploy file: a copy of its last DeployMap, the
     document DeploymentMapping reads. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8" cdata-section-elements="UserData"/>
	<xsl:strip-space elements="*"/>
	<xsl:template match="/">
		<xsl:copy-of select="(//DeployMap)[last()]"/>
	</xsl:template>
</xsl:stylesheet>
