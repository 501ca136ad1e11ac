/*
 * Creates new annotations from existing ones whose string features match configured regular
 * expressions. initialize reads the configuration, typeSystemInit resolves names into types and
 * features, and process uses the resulting parallel arrays. In those arrays, index i pairs a match
 * feature, a regex, a created type and an optional copy source and target feature. For each source
 * annotation and each rule whose regex matches the whole feature value, adjustBeginEndForCompounds
 * widens the span over overlapping compound annotations or rejects the match. copyFeatures then
 * fills the new annotation. New annotations are indexed only once the scan has finished.
 */
package com.ibm.coast;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;

public class TypeMapper extends Annotator_ImplBase implements TextAnnotator {

	public TypeMapper() {
		super();
	}
	
	/**
	 * sourceType is the type scanned by process; compoundsType stays null when the type system has
	 * no CompoundAnnotation type, which turns off span widening.
	 */
	String sourceTypeName;
	Type sourceType;
	Type compoundsType;
	
	/**
	 * Each group shares one rule index i; initialize checks that the name arrays agree in length,
	 * and typeSystemInit fills the resolved arrays from them.
	 */
	Pattern[] matchRegExes;
	String[] matchFeatureNames;
	Feature[] matchFeatures;
	String[] typesCreatedForMatchNames;
	Type[] typesCreatedForMatch;
	String[] copySourceFeatureNames;
	Feature[] copySourceFeatures;
	String[] copyTargetFeatureNames;
	Feature[] copyTargetFeatures;
	
	/**
	 * Taken from AllowOverlappingResults, and false when that parameter is unset.
	 */
	boolean allowOverlappingResults;
	
	/**
	 * Resolved by base name on the source type and left null when the source type lacks them;
	 * representationFeature and ruleIDFeature must both resolve for rule information to be parsed
	 * or copied.
	 */
	Feature representationFeature;
	Feature categoryFeature;
	
	/**
	 * Looked up by full name on a fixed type, so whenever both representationFeature and
	 * ruleIDFeature resolve, every created type must carry these features.
	 */
	Feature ruleIDFeature;
	Feature polarityWordFeature;

	public void initialize(AnnotatorContext aContext)
			throws AnnotatorInitializationException, AnnotatorConfigurationException {
		super.initialize(aContext);
		try {
			allowOverlappingResults = false;
			Boolean overlapping = (Boolean)aContext.getConfigParameterValue("AllowOverlappingResults");
			if (overlapping != null) {
				allowOverlappingResults = overlapping.booleanValue();			
			}
			sourceTypeName = (String)aContext.getConfigParameterValue("ContiguousContextTypename");
			// MatchFeatures, MatchRegExes and TypesCreatedForMatch must all be set; only the copy
			// parameters are optional.
			matchFeatureNames = (String[])aContext.getConfigParameterValue("MatchFeatures");
			String[] matchRegExStrings = (String[])aContext.getConfigParameterValue("MatchRegExes");
			matchRegExes = new Pattern[matchRegExStrings.length];
			for (int i = 0; i < matchRegExes.length; i++) {
				// Patterns are later applied with matches(), so each must cover the entire feature
				// value, not just part of it.
				matchRegExes[i] = Pattern.compile(matchRegExStrings[i]);
			}
			typesCreatedForMatchNames = (String[])aContext.getConfigParameterValue("TypesCreatedForMatch");
			copySourceFeatureNames = (String[])aContext.getConfigParameterValue("CopySourceFeatures");
			copyTargetFeatureNames = (String[])aContext.getConfigParameterValue("CopyTargetFeatures");
			// When copy parameters are given, both arrays need one entry per match feature, e.g.
			// three MatchFeatures need three CopySourceFeatures and three CopyTargetFeatures.
			if (copySourceFeatureNames != null) {
				if (copySourceFeatureNames.length != copyTargetFeatureNames.length) {
					throw new AnnotatorInitializationException(new InvalidParameterException("CopySourceFeatures and CopyTargetFeatures config value arrays must have the same number of entries."));
				}
				if (copySourceFeatureNames.length != matchFeatureNames.length) {
					throw new AnnotatorInitializationException(new InvalidParameterException("CopySourceFeatures and CopyTargetFeatures config value arrays must have the same number of entries as MatchFeatures."));
				}
			}
			if ((matchFeatureNames.length != typesCreatedForMatchNames.length) || (typesCreatedForMatchNames.length != matchRegExes.length)) {
				throw new AnnotatorInitializationException(new InvalidParameterException("MatchFeatures and MatchRegExes and TypesCreatedForMatch config value arrays must have the same number of entries."));
			}
		}
		catch (AnnotatorContextException e) {
			throw new AnnotatorInitializationException(e);
		}
	}

	public void typeSystemInit(TypeSystem ts)
			throws AnnotatorInitializationException, AnnotatorConfigurationException {
		super.typeSystemInit(ts);
		// Created types and listed features that do not resolve end initialization with the
		// offending name in the message.
		sourceType = ts.getType(sourceTypeName);
		compoundsType = ts.getType("uima.tt.CompoundAnnotation");
		typesCreatedForMatch = new Type[typesCreatedForMatchNames.length];
		for (int i = 0; i < typesCreatedForMatch.length; i++) {
			typesCreatedForMatch[i] = ts.getType(typesCreatedForMatchNames[i]);
			if (typesCreatedForMatch[i] == null) {
				throw new AnnotatorInitializationException(new InvalidParameterException("Invalid type name: " + typesCreatedForMatchNames[i]));
			}
		}
		matchFeatures = new Feature[matchFeatureNames.length];
		for (int i = 0; i < matchFeatures.length; i++) {
			matchFeatures[i] = sourceType.getFeatureByBaseName(matchFeatureNames[i]);
			if (matchFeatures[i] == null) {
				throw new AnnotatorInitializationException(new InvalidParameterException("Invalid feature name: " + matchFeatureNames[i] + " for type " + sourceType.getName()));
			}
		}
		if (copySourceFeatureNames != null) {
			copySourceFeatures = new Feature[copySourceFeatureNames.length];
			for (int i = 0; i < copySourceFeatures.length; i++) {
				copySourceFeatures[i] = sourceType.getFeatureByBaseName(copySourceFeatureNames[i]);
				if (copySourceFeatures[i] == null) {
					throw new AnnotatorInitializationException(new InvalidParameterException("Invalid copy source feature name: " + copySourceFeatureNames[i] + " for type " + sourceType.getName()));
				}
			}
		}
		if (copyTargetFeatureNames != null) {
			copyTargetFeatures = new Feature[copyTargetFeatureNames.length];
			for (int i = 0; i < copyTargetFeatures.length; i++) {
				// Each copy target is looked up on the type created by the same rule index, so
				// target i must be a feature of TypesCreatedForMatch entry i.
				copyTargetFeatures[i] = typesCreatedForMatch[i].getFeatureByBaseName(copyTargetFeatureNames[i]);
				if (copyTargetFeatures[i] == null) {
					throw new AnnotatorInitializationException(new InvalidParameterException("Invalid copy target feature name: " + copyTargetFeatureNames[i] + " for type " + typesCreatedForMatch[i].getName()));
				}
			}
		}
		
		representationFeature = sourceType.getFeatureByBaseName("representation");
		categoryFeature = sourceType.getFeatureByBaseName("category");
		ruleIDFeature = ts.getFeatureByFullName("com.ibm.discovery.solutions.pim.PositiveOpinion:ruleID");
		polarityWordFeature = ts.getFeatureByFullName("com.ibm.discovery.solutions.pim.PositiveOpinion:polarityWord");
	}

	/**
	 * Mutable span that adjustBeginEndForCompounds widens in place before process creates the
	 * annotation.
	 */
	private class BeginEndPair {
		public int begin;
		public int end;
		BeginEndPair(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}
	}
	
	/**
	 * Returns the source span widened to cover every overlapping compound, or null when the match
	 * must be dropped; for a source over 10..15 with compounds over 8..12 and 15..18, the first
	 * has end 12 > 10 and begin 8 <= 15, the second begins at 15 <= 15, so the result is 8..18,
	 * showing that a compound merely touching the source end is merged.
	 */
	public BeginEndPair adjustBeginEndForCompounds(AnnotationFS sourceAn) {
		BeginEndPair newBeginEnd = new BeginEndPair(sourceAn.getBegin(), sourceAn.getEnd());
		if (compoundsType == null) {
			return newBeginEnd;
		}
		CAS cas = sourceAn.getCAS();
		FSIterator compoundsIter = cas.getAnnotationIndex(compoundsType).iterator();
		//advance to first compound annotation that might overlap
		AnnotationFS compoundUnderSource = null; 
		// Compounds arrive in annotation index order, by begin, and this skips every one ending at
		// or before the source begin.
		while (compoundsIter.isValid()) {
			compoundUnderSource = (AnnotationFS)compoundsIter.get();
			if (compoundUnderSource.getEnd() > sourceAn.getBegin()) {
				break;
			}
			compoundsIter.moveToNext();
		}
		//if we found a compound that may overlap
		if ((compoundsIter.isValid()) && (compoundUnderSource.getBegin() <= sourceAn.getEnd())) {
			StringBuffer ruleID = new StringBuffer();
			StringBuffer polarityWord = new StringBuffer();
			extractRuleInfo(sourceAn, ruleID, polarityWord);
			String polarityWordStr = polarityWord.toString();
			//for every compound that overlaps
			while (compoundsIter.isValid()) {
				compoundUnderSource = (AnnotationFS)compoundsIter.get();
				if (compoundUnderSource.getBegin() <= sourceAn.getEnd()) {
					//discard the match if the compound starts with the polarity word
					if ((polarityWord != null) && (polarityWord.length() > 0)) {
						// A polarity word that starts any overlapping compound's text rejects the
						// whole match, e.g. polarity word "great" against a compound covering
						// "great deal".
						if (compoundUnderSource.getCoveredText().startsWith(polarityWordStr)) {
							return null;
						}
					}
					if (compoundUnderSource.getBegin() < newBeginEnd.begin) {
						newBeginEnd.begin = compoundUnderSource.getBegin();
					}
					if (compoundUnderSource.getEnd() > newBeginEnd.end) {
						newBeginEnd.end = compoundUnderSource.getEnd();
					}
					compoundsIter.moveToNext();
				} else {
					break;
				}
			}
		}
		return newBeginEnd;
	}
	
	/**
	 * One source annotation can yield several new annotations, one for each rule whose regex
	 * matches, each with its own compound-adjusted span.
	 */
	public void process(CAS cas, ResultSpecification aResultSpec)
			throws AnnotatorProcessException {
		List<AnnotationFS> ansToCreate = new ArrayList<>();
		FSIterator sourceAnIter = cas.getAnnotationIndex(sourceType).iterator();
		while (sourceAnIter.hasNext()) {
			AnnotationFS sourceAn = (AnnotationFS)sourceAnIter.next();			
			for (int i = 0; i < matchFeatures.length; i++) {
				// A source annotation with no value for this feature is skipped for this rule
				// only, not for the others.
				String featureValue = sourceAn.getStringValue(matchFeatures[i]);
				
				Pattern regEx = matchRegExes[i];
				if ((featureValue != null) && regEx.matcher(featureValue).matches()) {
					BeginEndPair newBeginEnd = adjustBeginEndForCompounds(sourceAn);
					if (newBeginEnd != null) {
						AnnotationFS newAn = cas.createAnnotation(typesCreatedForMatch[i], newBeginEnd.begin, newBeginEnd.end);
						// Without copy parameters only rule information is copied; otherwise the
						// feature pair at this rule index is used.
						if (copySourceFeatureNames == null) {
							copyFeatures(sourceAn, newAn, null, null);
						} else {
							copyFeatures(sourceAn, newAn, copySourceFeatures[i], copyTargetFeatures[i]);
						}
						ansToCreate.add(newAn);
					}
				} //end annotation creation if matching RE
			} //end loop over MatchFeatures
		} //end loop over source annotations
		// Adding to the indexes only after iteration ends keeps the source index unchanged while
		// its iterator is in use, which matters when a created type is the source type.
		for (int i = 0; i < ansToCreate.size(); i++) {
			cas.getIndexRepository().addFS(ansToCreate.get(i));
		}
	}

	private void copyFeatures(AnnotationFS sourceAn, AnnotationFS targetAn,
			Feature sourceFeature, Feature targetFeature) {
		// A null source value leaves the target feature unset rather than writing null.
		if ((sourceFeature != null) && (targetFeature != null)) {
			String srcVal = sourceAn.getStringValue(sourceFeature);
			if (srcVal != null) {
				targetAn.setStringValue(targetFeature, srcVal);
			}
		}
		// Rule ID and polarity word are always written here, as empty strings when representation
		// is unset, and the polarity word alone is empty when representation has no ';'.
		if ((representationFeature != null) && (ruleIDFeature != null)) {
			StringBuffer ruleID = new StringBuffer();
			StringBuffer polarityWord = new StringBuffer();
			extractRuleInfo(sourceAn, ruleID, polarityWord);
			targetAn.setStringValue(ruleIDFeature, ruleID.toString());
			targetAn.setStringValue(polarityWordFeature, polarityWord.toString());
		}
		
	}

	/**
	 * Splits representation on ';'. For example, "R12;great;x" gives rule ID "R12" and polarity
	 * word "great", and "R12" alone gives an empty polarity word; an unset one gives neither.
	 * Results are appended, so callers pass empty buffers.
	 */
	private void extractRuleInfo(AnnotationFS sourceAn, StringBuffer ruleID,
			StringBuffer polarityWord) {
		// With either feature missing nothing is appended, so callers see empty buffers:
		// adjustBeginEndForCompounds then never rejects a match on a polarity word.
		if ((representationFeature != null) && (ruleIDFeature != null)) {
			// parse representation feature of CS into rule ID and polarity word
			String representation = sourceAn.getStringValue(representationFeature);
			if (representation == null) {
				return;
			}
			int delimPos = representation.indexOf(';');
			if (delimPos == -1) {
				ruleID.append(representation);
			} else {
				ruleID.append(representation.substring(0, delimPos));
				int secondDelimPos = representation.indexOf(';', delimPos + 1);
				if (secondDelimPos == -1) {
					secondDelimPos = representation.length();
				}
				polarityWord.append(representation.substring(delimPos + 1, secondDelimPos));
			}
		}
	}

}
