/*
 * Indexed query parameters, each pairing an int type with a string value.
 */
package com.f1j.data.source;

public interface ParameterizedQuery {
	public int getParameterType(int index);

	public String getParameterValue(int index);

	public int getParametersCount();

	public void setParameter(int index, int type, String value);
}
