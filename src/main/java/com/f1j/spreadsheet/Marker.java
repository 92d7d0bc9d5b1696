/*
 * Interface with no members, so implementing it adds only a type.
 */
package com.f1j.spreadsheet;

public interface Marker {}
