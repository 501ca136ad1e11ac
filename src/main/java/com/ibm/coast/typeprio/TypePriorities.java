/*
 * Holds one TypePriorityEntry per configured type string and decides which of two overlapping
 * annotations should win. init stores the raw strings, and typeSystemInit turns them into entries
 * against the current type system; only after that can createFilteredIterator and the comparison
 * methods be used. Each comparison resolves both annotations to entries and compares their
 * adjusted confidences. hasLongerSpan also falls back to that comparison when the lengths are
 * equal.
 */
package com.ibm.coast.typeprio;

import java.util.ArrayList;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.FSTypeConstraint;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;

public class TypePriorities {
	
	ArrayList<TypePriorityEntry> entries = new ArrayList<TypePriorityEntry>();
	String[] typeNamesWithConfidence;
	TypeSystem ts;
	
	public void init(String[] typeNamesWithConfidence) {
		this.typeNamesWithConfidence = typeNamesWithConfidence;
	}
	
	/**
	 * init must run first, otherwise typeNamesWithConfidence is null. Each call rebuilds the
	 * entries for the given type system.
	 */
	public void typeSystemInit(TypeSystem ts) {
		this.ts = ts;
		entries.clear();
		for(int i=0; i<typeNamesWithConfidence.length; i++) {
			addElement(ts, typeNamesWithConfidence[i]);
		}
	}
	
	public void addElement(TypeSystem ts, String prios) {
		entries.add(new TypePriorityEntry(ts, prios));
	}
	
	public FSIterator createFilteredIterator(CAS cas) {
		// Walks the standard annotation index, which is ordered by begin, restricted to the
		// configured types.
		FSIterator anIter = cas.getAnnotationIndex().iterator();
		FSTypeConstraint fsConstraint = cas.getConstraintFactory().createTypeConstraint();
		for(TypePriorityEntry entry: this.entries) {
			fsConstraint.add(entry.getType());
		}
		return cas.createFilteredIterator(anIter, fsConstraint);
	}

	public int size() {
		return this.entries.size();
	}
	
	/**
	 * The first entry whose type subsumes t wins, so configuration order matters when both a type
	 * and its supertype are listed; returns null when no entry matches.
	 */
	private TypePriorityEntry getPrioEntry(Type t) {
		for(TypePriorityEntry entry: this.entries) {
			if(ts.subsumes(entry.getType(), t))
				return entry;
		}
		return null;
	}
	
	public boolean hasGreaterPriority(AnnotationFS annotation1, AnnotationFS annotation2) {
		TypePriorityEntry entry1 = getPrioEntry(annotation1.getType());
		TypePriorityEntry entry2 = getPrioEntry(annotation2.getType());
		
		// Ties favour annotation1: confidences 0.8 and 0.8 give true.
		if(entry1.getConfidence(annotation1) >= entry2.getConfidence(annotation2))
			return true;
		return false;	
	}
	
	/**
	 * tokenAsLength true compares whitespace-split token counts; false compares character spans.
	 * Equal length falls back to priority.
	 */
	public boolean hasLongerSpan(AnnotationFS annotation1, AnnotationFS annotation2, boolean tokenAsLength) {
		int diff;
		if(tokenAsLength)
			diff = getNumberOfTokens(annotation1) - getNumberOfTokens(annotation2);	
		else
			diff = getLengthOfAnnotation(annotation1) - getLengthOfAnnotation(annotation2);
		// Example by characters: spans [0,9] and [3,7] give a diff of 9 - 4 = 5, so annotation1 is
		// longer.
		if(diff>0) return true;
		if(diff==0) return hasGreaterPriority(annotation1, annotation2);
		return false;
	}
	
	public int getNumberOfTokens(AnnotationFS an) {
		// Splits on runs of whitespace, so "New  York" with two spaces gives 2.
		return an.getCoveredText().split("\\s+").length;
	}
	
	public int getLengthOfAnnotation(AnnotationFS an) {
		// Ends are exclusive, so [3,7] covers 4 characters.
		return an.getEnd()-an.getBegin();
	}
}
