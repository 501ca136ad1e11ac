/*
 * Removes overlapping annotations of the configured types from the CAS, keeping one winner per
 * overlap. initialize reads the flags and type strings, typeSystemInit builds the priorities, and
 * process walks the filtered index in begin order, keeping the current winner in anToCompare. A
 * contained annotation always loses, while other overlaps are settled by span length or priority,
 * and each loser is recorded with its winner. Losers are removed only after the walk, so the index
 * is not changed while it is being iterated.
 */
package com.ibm.coast.typeprio;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.Annotator_ImplBase;
import org.apache.uima.analysis_engine.annotator.TextAnnotator;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;

public class TypePriorityAnnotator extends Annotator_ImplBase implements TextAnnotator {
	
	TypePriorities typePriors;
	
	boolean debugOutput;
	boolean longestMatch;
	boolean tokenAsLength;
	
	@Override
	public void initialize(AnnotatorContext aContext)
			throws AnnotatorInitializationException,
			AnnotatorConfigurationException {
		super.initialize(aContext);
		typePriors = new TypePriorities();
		try {
			debugOutput = (Boolean) aContext.getConfigParameterValue("DebugOutput");
			longestMatch = (Boolean) aContext.getConfigParameterValue("LongestMatch");
			tokenAsLength = (Boolean) aContext.getConfigParameterValue("TokenAsLength");
			typePriors.init((String[]) aContext.getConfigParameterValue("TypeNamesWithConfidence"));
		} catch (AnnotatorContextException e) {
			// Context lookup failures are reported as a configuration error.
			throw new AnnotatorConfigurationException();
		}
	}

	public void typeSystemInit(TypeSystem ts)
			throws AnnotatorInitializationException,
			AnnotatorConfigurationException {
		super.typeSystemInit(ts);
		// Entries hold Type objects, so they are rebuilt whenever the type system changes.
		typePriors.typeSystemInit(ts);
	}
	
	public void process(CAS cas, ResultSpecification aResultSpec)
			throws AnnotatorProcessException {
		if(debugOutput)
		{
			System.out.println("///////////////////////////////////");
			System.out.println("   TypePriorityAnnotator");
			System.out.println("///////////////////////////////////\n");
		}
		
		AnnotationFS anToCompare = null;
		
		AnnotationsToDelete annotationsToDelete = new AnnotationsToDelete(debugOutput);
		
		FSIterator filteredIter = typePriors.createFilteredIterator(cas);
		while(filteredIter.hasNext())
		{
			AnnotationFS currentAn = (AnnotationFS) filteredIter.next();
			// The first annotation only seeds the comparison; nothing is deleted for it.
			if(anToCompare == null) {
				anToCompare = currentAn;
				continue;
			}
			// Containment is checked before overlap, so an enclosed annotation is removed
			// regardless of its length or priority.
			if(isPartOf(currentAn, anToCompare)) {
				//Contained in the previous annotation
				if(debugOutput)
					printDebugOutput(currentAn, anToCompare, " is part of: ");
				annotationsToDelete.addElement(currentAn, anToCompare);
				continue;
			}
			
			
			// Ends are exclusive: an end equal to the next begin only touches, and a new group starts.
			if(anToCompare.getEnd()>currentAn.getBegin()) {
				//Overlapped
				if(longestMatch) {
					// Equal lengths fall back to priority, and equal priority favours currentAn,
					// so of two identical duplicates the earlier one is deleted.
					if(typePriors.hasLongerSpan(currentAn, anToCompare, tokenAsLength)) {
						if(debugOutput)
							printDebugOutput(anToCompare, currentAn, " is shorter than: ");
						annotationsToDelete.addElement(anToCompare, currentAn);
						// currentAn becomes the reference for the following annotations; the old
						// one is recorded first, so AnnotationsToDelete can release that
						// annotation's earlier victims which the new winner does not overlap.
						anToCompare = currentAn;
						continue;
					}
					else
					{	
						annotationsToDelete.addElement(currentAn, anToCompare);
						if(debugOutput)
							printDebugOutput(currentAn, anToCompare, " is shorter than: ");
						continue;
					}
				}
				else
				{
					if(typePriors.hasGreaterPriority(currentAn, anToCompare)) {
						if(debugOutput)
							printDebugOutput(anToCompare, currentAn, " is overlapped or a duplicate of: ");
						annotationsToDelete.addElement(anToCompare, currentAn);
						anToCompare = currentAn;
						continue;
					}
					else
					{	
						annotationsToDelete.addElement(currentAn, anToCompare);
						if(debugOutput)
							printDebugOutput(currentAn, anToCompare, " is overlapped or a duplicate of: ");
						continue;
					}
				}
			}
			else {
				// No overlap, so currentAn starts a new group and becomes the reference.
				anToCompare = currentAn;
				continue;
			}
		}
		annotationsToDelete.deleteAnnotations(cas);
		annotationsToDelete = null;		
	}

	/**
	 * True when annotation1 lies inside annotation2 with at least one boundary strictly inside:
	 * [0,10] contains [0,5], but identical non-empty spans give false and are handled as overlaps.
	 */
	private final static boolean isPartOf(AnnotationFS annotation1, AnnotationFS annotation2) {
		if((annotation2.getBegin()<annotation1.getBegin() && annotation2.getEnd() >= annotation1.getEnd())
			|| (annotation2.getBegin()<=annotation1.getBegin() && annotation2.getEnd() > annotation1.getEnd())) {
			return true;
		}
		return false;
	}
	
	/**
	 * annotation1 is the one being deleted.
	 */
	private final static void printDebugOutput(AnnotationFS annotation1, AnnotationFS annotation2, String reason) {
		System.out.println("Delete: " + annotation1.getCoveredText() + "("
				+ annotation1.getType().getShortName() + ")" + reason
				+ annotation2.getCoveredText() + "(" + annotation2.getType().getShortName()
				+ ")");
	}
}
