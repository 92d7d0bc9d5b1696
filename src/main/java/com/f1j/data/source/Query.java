/*
 * Connection string and query text exposed by query-style data sources.
 */
package com.f1j.data.source;

public interface Query {
	public String getConnectionParameters();

	public String getQuery();

	public void setConnectionParameters(String connectionParameters);

	public void setQuery(String query);
}
