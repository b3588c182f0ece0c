// Stand-in, written from the project's callers, for the search request of an information server.
package com.ralnoro.services.information;

public class Filter
{
	String repository;
	String type;
	String searchLanguage;
	String search;
	String template;

	public void setOMRRepository(String reposId)
	{
		repository = reposId;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setExplicitSearchString(String language, String search)
	{
		searchLanguage = language;
		this.search = search;
	}

	public void setOMRTemplate(String template)
	{
		this.template = template;
	}
}
