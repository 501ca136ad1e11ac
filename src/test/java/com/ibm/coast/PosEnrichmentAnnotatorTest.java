/*
 * Tests the part-of-speech enrichment engine on tokens and sentences built by hand. Each token may
 * carry a lemma feature structure with a tag and a partOfSpeech. After the engine runs, the tests
 * read the lemma tags back and the PossibleTAKMIWord annotations it creates. One test uses the
 * shipped type system. The other removes dictionaryMatch from the token type, so the engine has
 * only the lemma to judge whether a word is known.
 */
package com.ibm.coast;

import static com.ibm.coast.AnnotatorTests.annotate;
import static com.ibm.coast.AnnotatorTests.descriptor;
import static com.ibm.coast.AnnotatorTests.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.FeatureDescription;
import org.apache.uima.resource.metadata.TypeDescription;
import org.junit.jupiter.api.Test;

public class PosEnrichmentAnnotatorTest {

	static final String TOKEN = "uima.tt.TokenAnnotation";
	static final String WORD = "com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord";

	/**
	 * Adds a token for each word of the text, with a lemma of the given tag and partOfSpeech.
	 * dictionaryMatch is set only where the type system has it.
	 */
	static void tokens(CAS cas, String[] tags, int[] partsOfSpeech, boolean[] known) {
		Type tokenType = cas.getTypeSystem().getType(TOKEN);
		Type lemmaType = cas.getTypeSystem().getType("uima.tt.Lemma");
		int begin = 0;
		// Offsets assume words are separated by exactly one space. For "cats purr meow" the spans
		// are 0-4, 5-9 and 10-14.
		String[] words = cas.getDocumentText().split(" ");
		for (int i = 0; i < words.length; i++) {
			AnnotationFS token = annotate(cas, TOKEN, begin, begin + words[i].length());
			begin += words[i].length() + 1;
			// A null tag leaves the token without a lemma, so tags reports null for it.
			if (tags[i] != null) {
				FeatureStructure lemma = cas.createFS(lemmaType);
				lemma.setStringValue(lemmaType.getFeatureByBaseName("tag"), tags[i]);
				lemma.setIntValue(lemmaType.getFeatureByBaseName("partOfSpeech"), partsOfSpeech[i]);
				token.setFeatureValue(tokenType.getFeatureByBaseName("lemma"), lemma);
			}
			// known is read only when the feature exists, so a null array is allowed only with a
			// type system that lacks dictionaryMatch.
			if (tokenType.getFeatureByBaseName("dictionaryMatch") != null) {
				token.setBooleanValue(tokenType.getFeatureByBaseName("dictionaryMatch"), known[i]);
			}
		}
	}

	static List<String> tags(CAS cas) {
		Type tokenType = cas.getTypeSystem().getType(TOKEN);
		List<String> tags = new ArrayList<>();
		for (AnnotationFS token : select(cas, TOKEN)) {
			FeatureStructure lemma = token.getFeatureValue(tokenType.getFeatureByBaseName("lemma"));
			// Null is added for a token without a lemma, so the list stays aligned with the
			// tokens.
			tags.add(lemma == null ? null : lemma.getStringValue(lemma.getType().getFeatureByBaseName("tag")));
		}
		return tags;
	}

	@Test
	public void marksUnknownWordsAndSentenceStarts() throws Exception {
		AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(descriptor("PosEnrichmentAnnotator.xml"));
		CAS cas = ae.newCAS();
		cas.setDocumentText("The quux runs Zorp eats blorf");
		// The two sentences are "The quux runs" (0-13) and "Zorp eats blorf" (14-29).
		annotate(cas, "uima.tt.SentenceAnnotation", 0, 13);
		annotate(cas, "uima.tt.SentenceAnnotation", 14, 29);
		tokens(cas, new String[] {"DT", "NN", "VBZ", "NNP", "VBZ", "NN"}, new int[6],
				new boolean[] {true, false, true, false, true, false});
		ae.process(cas);

		// Tokens that open a sentence get "_BS", and tokens whose dictionaryMatch is false get
		// "_OOV". "Zorp" is both and gets "NNP_OOV_BS", so "_OOV" comes first. Only the two
		// unknown lower-case words become PossibleTAKMIWord annotations.
		assertEquals(Arrays.asList("DT_BS", "NN_OOV", "VBZ", "NNP_OOV_BS", "VBZ", "NN_OOV"), tags(cas));
		List<AnnotationFS> words = select(cas, WORD);
		assertEquals(Arrays.asList("quux", "blorf"), AnnotatorTests.coveredTexts(cas, WORD));
		Type wordType = cas.getTypeSystem().getType(WORD);
		for (AnnotationFS word : words) {
			assertEquals("noun", word.getStringValue(wordType.getFeatureByBaseName("pos")));
			assertEquals(".stopword", word.getStringValue(wordType.getFeatureByBaseName("cat")));
		}
	}

	@Test
	public void withoutDictionaryMatchTheLemmaDecides() throws Exception {
		AnalysisEngineDescription desc = descriptor("PosEnrichmentAnnotator.xml");
		// Imports are resolved first, so the token type can be found in the description and edited
		// before the engine is produced.
		desc.getAnalysisEngineMetaData().getTypeSystem().resolveImports();
		TypeDescription token = desc.getAnalysisEngineMetaData().getTypeSystem().getType(TOKEN);
		// Keeping only the first declared feature removes dictionaryMatch. tokens and tags both
		// need that kept feature to be lemma.
		token.setFeatures(new FeatureDescription[] {token.getFeatures()[0]});
		AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(desc);
		CAS cas = ae.newCAS();
		cas.setDocumentText("cats purr meow");
		annotate(cas, "uima.tt.SentenceAnnotation", 0, 14);
		// known may be null here because dictionaryMatch no longer exists. "cats" gets
		// partOfSpeech 5, "purr" gets 0, and "meow" gets no lemma.
		tokens(cas, new String[] {"NNS", "VB", null}, new int[] {5, 0, 0}, null);
		ae.process(cas);

		// The expected result: a lemma with partOfSpeech 5 counts as known, one with 0 is marked
		// "_OOV", and a token without a lemma keeps no tag. Both "purr" and "meow" still become
		// words.
		assertEquals(Arrays.asList("NNS_BS", "VB_OOV", null), tags(cas));
		assertEquals(Arrays.asList("purr", "meow"), AnnotatorTests.coveredTexts(cas, WORD));
	}
}
