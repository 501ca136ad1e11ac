/*
 * Pairs an annotation picked for removal with the annotation that beat it, so a victim can be
 * released later if its winner itself loses.
 */
package com.ibm.coast.typeprio;

import org.apache.uima.cas.text.AnnotationFS;

public class AnnotationToDeleteEntry {

	AnnotationFS annotationToDelete;
	
	AnnotationFS annotationCausedDeletion;

	AnnotationToDeleteEntry(AnnotationFS annotationToDelete, AnnotationFS annotationCausedDeletion) {
		this.annotationToDelete=annotationToDelete;
		this.annotationCausedDeletion = annotationCausedDeletion;
	}

	public AnnotationFS getAnnotationToDelete() {
		return this.annotationToDelete;
	}
	
	public AnnotationFS getAnnotationCausedDeletion() {
		return this.annotationCausedDeletion;
	}

	/**
	 * Shows the loser's covered text first, then the winner's, for debug lines.
	 */
	public String toString() {
		return annotationToDelete.getCoveredText() + ", "
			+ annotationCausedDeletion.getCoveredText(); 
	}
}
