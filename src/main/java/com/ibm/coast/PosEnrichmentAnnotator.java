/*
 * Marks tokens the dictionary did not recognize and tokens that open a sentence, by walking the
 * token annotation index in order while stepping through the sentence index alongside it. A token
 * counts as out of vocabulary when its dictionaryMatch flag is false. Where the type system has no
 * such feature, it counts when it has no lemma or its lemma's part of speech is 0.
 * Out-of-vocabulary tokens starting with a lowercase letter get a PossibleTAKMIWord over their
 * exact span, and every out-of-vocabulary lemma tag gains "_OOV". The first token at or after each
 * sentence start gains "_BS". typeSystemInit resolves type and feature codes once, and process
 * reuses them on every call.
 */
package com.ibm.coast;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.Annotator_ImplBase;
import org.apache.uima.analysis_engine.annotator.TextAnnotator;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIndexRepository;
import org.apache.uima.cas.impl.LowLevelIterator;

public class PosEnrichmentAnnotator extends Annotator_ImplBase implements
		TextAnnotator {

	private static final String COPYRIGHT = 
		"Example Corp Confidential OCO Source Materials (c) Copyright Example Corp. 2006, 2009. All Rights Reserved."
		+ "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
	
	public PosEnrichmentAnnotator() {
		super();
	}
	
	/**
	 * Low-level codes filled in by typeSystemInit and read on every process call, so
	 * typeSystemInit must run first; process takes a dictionaryMatch code of 0 to mean the feature
	 * is absent from the type system.
	 */
	int sentenceTypeID;
	int tokenTypeID;
	int tokenLemmaFeatureID;
	int possibleTakmiWordTypeID;
	int beginFeatureID;
	int endFeatureID;
	int tokenDictMatchFeatureID;
	int pwPosFeatureID;
	int pwCatFeatureID;
	int lemmaTypeID;
	int lemmaPosFeatureID;
	int lemmaTagFeatureID;
	
	/**
	 * Fixed values written to the cat and pos features of each PossibleTAKMIWord that process
	 * creates.
	 */
	public static final String CATEGORY_NAME = ".stopword";
	public static final String POS_NAME = "noun";
	
	/**
	 * Both switches are set to true in initialize and are not read from configuration.
	 */
	boolean adjustTagsForOOV;
	boolean adjustTagsForFirstTokenInSentence;

	public void initialize(AnnotatorContext aContext)
			throws AnnotatorInitializationException, AnnotatorConfigurationException {
		super.initialize(aContext);
		adjustTagsForOOV = true;
		adjustTagsForFirstTokenInSentence = true;
	}


	public void typeSystemInit(TypeSystem ts)
			throws AnnotatorInitializationException, AnnotatorConfigurationException {
		super.typeSystemInit(ts);
		sentenceTypeID = ts.getLowLevelTypeSystem().ll_getCodeForTypeName("uima.tt.SentenceAnnotation");
		tokenTypeID = ts.getLowLevelTypeSystem().ll_getCodeForTypeName("uima.tt.TokenAnnotation");
		tokenLemmaFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("uima.tt.TokenAnnotation:lemma");
		possibleTakmiWordTypeID = ts.getLowLevelTypeSystem().ll_getCodeForTypeName("com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord");
		beginFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("uima.tcas.Annotation:begin");
		endFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("uima.tcas.Annotation:end");
		tokenDictMatchFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("uima.tt.TokenAnnotation:dictionaryMatch");
		pwCatFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord:cat");
		pwPosFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord:pos");
		lemmaTypeID = ts.getLowLevelTypeSystem().ll_getCodeForTypeName("uima.tt.Lemma");
		lemmaPosFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("uima.tt.Lemma:partOfSpeech");
		lemmaTagFeatureID = ts.getLowLevelTypeSystem().ll_getCodeForFeatureName("uima.tt.Lemma:tag");
	}


	public void process(CAS cas, ResultSpecification aResultSpec)
			throws AnnotatorProcessException {
		LowLevelCAS llCas = cas.getLowLevelCAS();
		LowLevelIndexRepository llir = llCas.ll_getIndexRepository();
		// The sentence iterator starts on the first sentence while sentenceBegin starts at 0, so
		// the first token is treated as opening that sentence, and each later advance loads the
		// begin of the following sentence.
		LowLevelIterator llSentenceIter = llir.ll_getIndex("AnnotationIndex", sentenceTypeID).ll_iterator();
		LowLevelIterator llTokenIter = llir.ll_getIndex("AnnotationIndex", tokenTypeID).ll_iterator();
		int possibleTakmiWordID = 0;
		int sentenceBegin = 0;
		String docText = cas.getDocumentText();
		Feature tokenLemmaFeature = cas.getTypeSystem().getLowLevelTypeSystem().ll_getFeatureForCode(tokenLemmaFeatureID);
		
		while (llTokenIter.isValid()) {
			int tokenID = llTokenIter.ll_get();
			int tokenBegin = llCas.ll_getIntValue(tokenID, beginFeatureID);
			// Under UIMA 3, ll_getRefValue fails on an unset reference; ll_getFSRef gives 0 for a
			// token with no lemma.
			int lemmaID = llCas.ll_getFSRef(llCas.ll_getFSForRef(tokenID).getFeatureValue(tokenLemmaFeature));
			boolean tokenWasNotFoundInDict = false;
			if (tokenDictMatchFeatureID != 0) {
				tokenWasNotFoundInDict = !llCas.ll_getBooleanValue(tokenID, tokenDictMatchFeatureID);
			} else {
				if (lemmaID == 0) {
					tokenWasNotFoundInDict = true;
				} else {
					int lemmaPos = llCas.ll_getIntValue(lemmaID, lemmaPosFeatureID);
					tokenWasNotFoundInDict = (lemmaPos == 0);
				}
			}
			
			// An out-of-vocabulary token whose lemma tag is "NN" and which also opens a sentence
			// ends with the tag "NN_OOV_BS", because the _OOV step runs before the _BS step.
			if (tokenWasNotFoundInDict) {
				//If the token is lowercase, turn it into a single-term PossibleTAKMIWord
				if (Character.isLowerCase(docText.charAt(tokenBegin))) {
					int tokenEnd = llCas.ll_getIntValue(tokenID, endFeatureID);
					// The new annotation covers exactly the token's begin and end and is indexed
					// right away.
					possibleTakmiWordID = llCas.ll_createFS(possibleTakmiWordTypeID);
					llCas.ll_setIntValue(possibleTakmiWordID, beginFeatureID, tokenBegin);
					llCas.ll_setIntValue(possibleTakmiWordID, endFeatureID, tokenEnd);
					llCas.ll_setStringValue(possibleTakmiWordID, pwPosFeatureID, POS_NAME);
					llCas.ll_setStringValue(possibleTakmiWordID, pwCatFeatureID, CATEGORY_NAME);
					llir.ll_addFS(possibleTakmiWordID);
				}
				if (adjustTagsForOOV) {
					//If there is no lemma feature, skip it; there is no tag feature to adjust
					if (lemmaID != 0) {
						String lemmaTag = llCas.ll_getStringValue(lemmaID, lemmaTagFeatureID);
						if (lemmaTag != null) {
							llCas.ll_setStringValue(lemmaID, lemmaTagFeatureID, lemmaTag + "_OOV");
						}
					}
				}
					
			}
			//Append _BS (at sentence beginning) to the token's lemma's tag 
			if (adjustTagsForFirstTokenInSentence) {
				// Tokens arrive in index order, so the first token whose begin reaches
				// sentenceBegin is the one opening that sentence; with sentences starting at 0 and
				// 40, tokens at 0 and 40 get _BS while a token at 5 does not.
				if (tokenBegin >= sentenceBegin) {
					if (lemmaID != 0) {
						String lemmaTag = llCas.ll_getStringValue(lemmaID, lemmaTagFeatureID);
						if (lemmaTag != null) {
							llCas.ll_setStringValue(lemmaID, lemmaTagFeatureID, lemmaTag + "_BS");
						}
					}
					//advance to next sentence
					if (llSentenceIter.isValid()) {
						llSentenceIter.moveToNext();
						if (llSentenceIter.isValid()) {
							int sentenceID = llSentenceIter.ll_get();
							sentenceBegin = llCas.ll_getIntValue(sentenceID, beginFeatureID);
						} else {
							// After the last sentence the text length is used, so no later token,
							// which begins inside the text, counts as opening a sentence.
							sentenceBegin = docText.length();
						}
					}
				}
			}
			llTokenIter.moveToNext();
		}

	}

}
