/*
 * Tests the engine that removes overlapping or duplicate annotations among PossibleTAKMIWord and
 * PositiveOpinion. Each confidence entry gives a type either a fixed number or a feature to read.
 * The tests cover confidence and containment, longest match counted in tokens or in characters,
 * the debug line printed on deletion, and confidence entries that are refused when a CAS is
 * processed.
 */
package com.ibm.coast.typeprio;

import static com.ibm.coast.AnnotatorTests.annotate;
import static com.ibm.coast.AnnotatorTests.coveredTexts;
import static com.ibm.coast.AnnotatorTests.messages;
import static com.ibm.coast.AnnotatorTests.setParameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.junit.jupiter.api.Test;

import com.ibm.coast.AnnotatorTests;

public class TypePriorityAnnotatorTest {

	static final String OPINION = "com.ibm.discovery.solutions.pim.PositiveOpinion";
	static final String WORD = "com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord";

	static AnalysisEngineDescription descriptor() throws Exception {
		return AnnotatorTests.descriptor("typeprio/TypePriorityAnnotator.xml");
	}

	/** A PossibleTAKMIWord over "x y z" and a PositiveOpinion over "z  longword": 3 against 2 tokens, 5 against 11 characters. */
	static CAS processPair(AnalysisEngine ae) throws Exception {
		CAS cas = ae.newCAS();
		// Offsets: "x y z" is 0-5 and "z  longword" is 4-15, so the two overlap only on "z".
		cas.setDocumentText("x y z  longword");
		annotate(cas, WORD, 0, 5);
		annotate(cas, OPINION, 4, 15);
		ae.process(cas);
		return cas;
	}

	@Test
	public void lowerConfidenceAndContainedAnnotationsAreDeleted() throws Exception {
		AnalysisEngineDescription desc = descriptor();
		// In the expected results, an opinion's confidence is its ruleID times 2 (1 gives 2, 2
		// gives 4, 0.3 gives 0.6). Every word has a fixed 0.5.
		setParameter(desc, "TypeNamesWithConfidence", new String[] {OPINION + ":ruleID:2", WORD + ":0.5"});
		AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(desc);
		CAS cas = ae.newCAS();
		cas.setDocumentText("aaaa bbbb cccc dddd eeee ffff gggg hhhh iiiijjjjkkkk");
		annotate(cas, WORD, 0, 9);
		annotate(cas, OPINION, 5, 14, "ruleID", "1");
		annotate(cas, OPINION, 10, 19, "ruleID", "2");
		annotate(cas, WORD, 15, 19);
		// "dd eeee" (17-24) overlaps "cccc dddd", which scores 4, and it is deleted.
		annotate(cas, WORD, 17, 24);
		annotate(cas, OPINION, 25, 34, "ruleID", "0.3");
		// "gggg hhhh" (30-39) overlaps "ffff gggg", which scores 0.6, and its 0.5 loses.
		annotate(cas, WORD, 30, 39);
		annotate(cas, WORD, 40, 44);
		annotate(cas, OPINION, 42, 46, "ruleID", "0.3");
		annotate(cas, OPINION, 44, 48, "ruleID", "1");
		annotate(cas, WORD, 48, 52);
		ae.process(cas);

		// "bbbb cccc" beats "aaaa bbbb" and loses to "cccc dddd", which releases "aaaa bbbb";
		// "dddd" is contained; 0.3 * 2 beats 0.5. "iiii" loses to "iijj", which loses to "jjjj";
		// "iiii" and "kkkk" only touch "jjjj" and stay.
		assertEquals(Arrays.asList("aaaa bbbb", "iiii", "kkkk"), coveredTexts(cas, WORD));
		assertEquals(Arrays.asList("cccc dddd", "ffff gggg", "jjjj"), coveredTexts(cas, OPINION));
	}

	@Test
	public void longestMatchMeasuresTokensOrCharacters() throws Exception {
		AnalysisEngineDescription desc = descriptor();
		// Counted in tokens, the word wins 3 to 2. Counted in characters below, the opinion wins
		// 11 to 5.
		setParameter(desc, "LongestMatch", true);
		setParameter(desc, "TokenAsLength", true);
		CAS byTokens = processPair(UIMAFramework.produceAnalysisEngine(desc));
		assertEquals(Arrays.asList("x y z"), coveredTexts(byTokens, WORD));
		assertTrue(coveredTexts(byTokens, OPINION).isEmpty());

		// The same description is edited again, and a new engine is produced so that the change
		// takes effect.
		setParameter(desc, "TokenAsLength", false);
		CAS byCharacters = processPair(UIMAFramework.produceAnalysisEngine(desc));
		assertTrue(coveredTexts(byCharacters, WORD).isEmpty());
		assertEquals(Arrays.asList("z  longword"), coveredTexts(byCharacters, OPINION));
	}

	@Test
	public void debugOutputPrintsDeletion() throws Exception {
		AnalysisEngineDescription desc = descriptor();
		setParameter(desc, "DebugOutput", true);
		AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(desc);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally block restores standard output even if processing throws, so later tests
		// print normally. Auto-flush makes every printed line reach the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			processPair(ae);
		} finally {
			System.setOut(out);
		}
		// With the shipped settings the word is the one deleted. The line names each covered text
		// and the short type name.
		assertTrue(printed.toString().contains(
				"Delete: x y z(PossibleTAKMIWord) is overlapped or a duplicate of: z  longword(PositiveOpinion)"));
	}

	/**
	 * Returns the cause-chain text from processing an empty CAS with a single confidence entry,
	 * because entries are refused only at that point.
	 */
	static String refusal(String entry) throws Exception {
		AnalysisEngineDescription desc = descriptor();
		setParameter(desc, "TypeNamesWithConfidence", new String[] {entry});
		AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(desc);
		return messages(assertThrows(AnalysisEngineProcessException.class, () -> ae.process(ae.newCAS())));
	}

	@Test
	public void confidenceThatIsNeitherNumberNorAcceptedFeatureIsRefused() throws Exception {
		// "high" is neither a number nor a feature of PositiveOpinion.
		assertTrue(refusal(OPINION + ":high").contains("IllegalArgumentException: "
				+ "Second argument must be either double or valid feature name: " + OPINION + ":high"));
		// dictionaryMatch exists on the token type but is boolean, and only float, integer or
		// string features are accepted.
		assertTrue(refusal("uima.tt.TokenAnnotation:dictionaryMatch").contains("IllegalArgumentException: "
				+ "Second argument must be feature of type uima.cas.Float|Integer|String: uima.tt.TokenAnnotation:dictionaryMatch"));
	}
}
