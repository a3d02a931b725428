/*
 * Holds the documentId returned when a print document is created.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class PrintResult {
	@Expose
	private int documentId;

	public int getDocumentId() {
		return documentId;
	}
}
