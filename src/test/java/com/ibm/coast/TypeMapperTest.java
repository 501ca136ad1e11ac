/*
 * Tests the TypeMapper engine with its shipped configuration and with parameter overrides. Context
 * annotations whose configured features match the configured regular expressions produce
 * PositiveOpinion annotations. The tests check how an opinion is widened over a covering compound
 * and how the representation feature is split into ruleID and polarityWord. They also check
 * feature copying, and which configuration errors are refused at initialization and which only
 * when a CAS is processed.
 */
package com.ibm.coast;

import static com.ibm.coast.AnnotatorTests.annotate;
import static com.ibm.coast.AnnotatorTests.descriptor;
import static com.ibm.coast.AnnotatorTests.messages;
import static com.ibm.coast.AnnotatorTests.select;
import static com.ibm.coast.AnnotatorTests.setParameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.ResourceInitializationException;
import org.junit.jupiter.api.Test;

public class TypeMapperTest {

	static final String CONTEXT = "com.ibm.takmi.nlp.annotation_type.ContiguousContext";
	static final String COMPOUND = "uima.tt.CompoundAnnotation";
	static final String OPINION = "com.ibm.discovery.solutions.pim.PositiveOpinion";
	static final String WORD = "com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord";
	/**
	 * Word offsets: "really" 2-8, "love" 9-13, "this" 14-18, "life" 19-23, "style" 24-29, "Boring"
	 * 31-37.
	 */
	static final String TEXT = "I really love this life style. Boring.";

	static String value(AnnotationFS an, String feature) {
		return an.getStringValue(an.getType().getFeatureByBaseName(feature));
	}

	static AnalysisEngine engine(AnalysisEngineDescription desc) throws Exception {
		return UIMAFramework.produceAnalysisEngine(desc);
	}

	static CAS newCas(AnalysisEngine ae) throws Exception {
		CAS cas = ae.newCAS();
		cas.setDocumentText(TEXT);
		return cas;
	}

	@Test
	public void matchCreatesOpinionWidenedOverCompoundWithRuleInfo() throws Exception {
		AnalysisEngine ae = engine(descriptor("TypeMapper.xml"));
		CAS cas = newCas(ae);
		// The compound "really love" (2-13) covers the positive context "love" (9-13), so the
		// opinion takes the compound's span.
		annotate(cas, COMPOUND, 2, 13);
		// The representation splits on ';' into ruleID "R7" and polarityWord "life". The negative
		// context below is expected to produce no opinion.
		annotate(cas, CONTEXT, 9, 13, "category", "positive", "representation", "R7;life;x");
		annotate(cas, CONTEXT, 31, 37, "category", "negative", "representation", "R9;boring");
		ae.process(cas);

		List<AnnotationFS> opinions = select(cas, OPINION);
		assertEquals(1, opinions.size());
		assertEquals("really love", opinions.get(0).getCoveredText());
		assertEquals("R7", value(opinions.get(0), "ruleID"));
		assertEquals("life", value(opinions.get(0), "polarityWord"));
	}

	@Test
	public void compoundStartingWithPolarityWordDropsMatch() throws Exception {
		AnalysisEngine ae = engine(descriptor("TypeMapper.xml"));
		CAS cas = newCas(ae);
		// The compound "life style" (19-29) starts with the polarity word "life", and the context
		// "this life" (14-23) overlaps its start. No opinion is expected at all, not even one over
		// the context's own span.
		annotate(cas, COMPOUND, 19, 29);
		annotate(cas, CONTEXT, 14, 23, "category", "positive", "representation", "R7;life");
		ae.process(cas);

		assertTrue(select(cas, OPINION).isEmpty());
	}

	@Test
	public void copiesSourceFeatureToTargetFeature() throws Exception {
		AnalysisEngineDescription desc = descriptor("TypeMapper.xml");
		// The engine matches PossibleTAKMIWord annotations whose pos matches "noun" and copies
		// their cat into the opinion's polarityWord. The created type stays at its shipped
		// setting.
		setParameter(desc, "ContiguousContextTypename", WORD);
		setParameter(desc, "MatchFeatures", new String[] {"pos"});
		setParameter(desc, "MatchRegExes", new String[] {"noun"});
		setParameter(desc, "CopySourceFeatures", new String[] {"cat"});
		setParameter(desc, "CopyTargetFeatures", new String[] {"polarityWord"});
		AnalysisEngine ae = engine(desc);
		CAS cas = newCas(ae);
		annotate(cas, WORD, 19, 23, "pos", "noun", "cat", "great");
		ae.process(cas);

		List<AnnotationFS> opinions = select(cas, OPINION);
		assertEquals(1, opinions.size());
		// There is no compound here, so the opinion keeps the word's span, "life" (19-23).
		assertEquals("life", opinions.get(0).getCoveredText());
		assertEquals("great", value(opinions.get(0), "polarityWord"));
	}

	@Test
	public void configurationErrorsAreRefused() throws Exception {
		AnalysisEngineDescription unequal = descriptor("TypeMapper.xml");
		// The shipped arrays hold one entry each, since single-entry overrides below pass
		// initialization. Two regular expressions break the equal-length rule, so producing the
		// engine fails.
		setParameter(unequal, "MatchRegExes", new String[] {"a", "b"});
		assertTrue(messages(assertThrows(ResourceInitializationException.class, () -> engine(unequal)))
				.contains("MatchFeatures and MatchRegExes and TypesCreatedForMatch config value arrays must have the same number of entries."));

		AnalysisEngineDescription unequalCopy = descriptor("TypeMapper.xml");
		// One source feature against two target features is refused the same way.
		setParameter(unequalCopy, "CopySourceFeatures", new String[] {"category"});
		setParameter(unequalCopy, "CopyTargetFeatures", new String[] {"ruleID", "polarityWord"});
		assertTrue(messages(assertThrows(ResourceInitializationException.class, () -> engine(unequalCopy)))
				.contains("CopySourceFeatures and CopyTargetFeatures config value arrays must have the same number of entries."));

		AnalysisEngineDescription unknownType = descriptor("TypeMapper.xml");
		setParameter(unknownType, "TypesCreatedForMatch", new String[] {"no.such.Type"});
		// An unknown type name passes initialization and is refused only when a CAS is processed,
		// even an empty one.
		AnalysisEngine typeAe = engine(unknownType);
		assertTrue(messages(assertThrows(AnalysisEngineProcessException.class, () -> typeAe.process(typeAe.newCAS())))
				.contains("Invalid type name: no.such.Type"));

		AnalysisEngineDescription unknownFeature = descriptor("TypeMapper.xml");
		setParameter(unknownFeature, "MatchFeatures", new String[] {"colour"});
		AnalysisEngine featureAe = engine(unknownFeature);
		// The message names the type being matched, here the shipped ContiguousContext type.
		assertTrue(messages(assertThrows(AnalysisEngineProcessException.class, () -> featureAe.process(featureAe.newCAS())))
				.contains("Invalid feature name: colour for type " + CONTEXT));
	}
}
