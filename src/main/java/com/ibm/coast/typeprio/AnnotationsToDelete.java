/*
 * Collects losers with their winners during one walk, then removes every loser from the CAS index
 * in one step. Calls to addElement must follow the walk order, because lastGroupAnnotationEnd ties
 * each call to the previous winner.
 */
package com.ibm.coast.typeprio;

import java.util.Vector;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndexRepository;
import org.apache.uima.cas.text.AnnotationFS;

public class AnnotationsToDelete {

	Vector<AnnotationToDeleteEntry> deleteEntries;

	boolean debugOutput = false;
	
	/**
	 * End of the winner from the latest addElement call; -1 means nothing was added yet, so a
	 * first call with a begin of 0 or more skips validation.
	 */
	int lastGroupAnnotationEnd = -1;
	
	public AnnotationsToDelete(boolean debugOutput) {
		this.deleteEntries = new Vector<AnnotationToDeleteEntry>(64);
		this.debugOutput = debugOutput;

	}
	
	public void addElement(AnnotationFS annToDelete, AnnotationFS annotationCausedDeletion) {
		if(annToDelete.getBegin()<=lastGroupAnnotationEnd)
			this.validateDependencies(annToDelete,  annotationCausedDeletion);
		this.deleteEntries.add(new AnnotationToDeleteEntry(annToDelete, annotationCausedDeletion));
		this.lastGroupAnnotationEnd = annotationCausedDeletion.getEnd();
	}
	
	/**
	 * If the annotation now being deleted had earlier caused deletions, its victims that end at
	 * or before the new winner's begin are dropped from the list and survive.
	 */
	public void validateDependencies(AnnotationFS anToAdd, AnnotationFS anToCompare) {
		// Example: A caused deletion of B[2,4], and now C[6,15] beats A; B ends at 4, which is not
		// after 6, so B's entry is removed and B stays in the CAS.
		for(int i=0; i<deleteEntries.size(); i++) {
			if(anToAdd == deleteEntries.get(i).getAnnotationCausedDeletion()) {
				AnnotationFS compareAn = deleteEntries.get(i).getAnnotationToDelete();
				if(anToCompare.getBegin()<compareAn.getEnd()) {
					if(debugOutput)
						System.out.println("Seems to be still overlapped..");
				}
				else {
					if(debugOutput)
						System.out.println("Removed from DeleteVector: " + deleteEntries.get(i));					
					deleteEntries.remove(i);
					// Step back after removal, since Vector shifts later entries down and the next
					// one would otherwise be skipped.
					i--;
				}
			}
		}	
		
	}

	public void deleteAnnotations(CAS cas) {
		FSIndexRepository indexRepo = cas.getIndexRepository();
		for(AnnotationToDeleteEntry currentEntry: this.deleteEntries) {
			indexRepo.removeFS(currentEntry.getAnnotationToDelete());
		}
		// Clearing lets the same object be reused for another pass.
		deleteEntries.clear();
	}
}
