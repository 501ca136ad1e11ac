/*
 * Holds the static helpers shared by the annotator tests. They parse a descriptor from a resource,
 * change its configuration parameters, add indexed annotations with string features, and read
 * annotations of a type back in index order. They also flatten an exception's cause chain into
 * text, so a test can check a message. A test changes parameters on the description before it
 * produces the engine.
 */
package com.ibm.coast;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.util.XMLInputSource;

/**
 * Loads the shipped descriptors and fills and reads CASes through the generic CAS API.
 */
public class AnnotatorTests {

	public static AnalysisEngineDescription descriptor(String resource) throws Exception {
		// The resource is resolved relative to this class's package, so
		// "typeprio/TypePriorityAnnotator.xml" names a file in the typeprio subfolder.
		return UIMAFramework.getXMLParser().parseAnalysisEngineDescription(
				new XMLInputSource(AnnotatorTests.class.getResource(resource)));
	}

	public static void setParameter(AnalysisEngineDescription desc, String name, Object value) {
		// This edits the description in place, so only engines produced from it afterwards see the
		// new value.
		desc.getAnalysisEngineMetaData().getConfigurationParameterSettings().setParameterValue(name, value);
	}

	/**
	 * Adds an annotation; featureValues are pairs of string feature base name and value.
	 */
	public static AnnotationFS annotate(CAS cas, String typeName, int begin, int end, String... featureValues) {
		Type type = cas.getTypeSystem().getType(typeName);
		AnnotationFS an = cas.createAnnotation(type, begin, end);
		// Entries are read in name/value pairs, so an odd count fails with an index error on the
		// last name. Each named feature must be string-valued.
		for (int i = 0; i < featureValues.length; i += 2) {
			an.setStringValue(type.getFeatureByBaseName(featureValues[i]), featureValues[i + 1]);
		}
		// The annotation must be indexed, or neither select nor the engines under test would find
		// it.
		cas.addFsToIndexes(an);
		return an;
	}

	public static List<AnnotationFS> select(CAS cas, String typeName) {
		List<AnnotationFS> result = new ArrayList<>();
		// The annotation index also returns subtypes of the type, ordered by begin ascending and
		// then by end descending.
		FSIterator<AnnotationFS> it = cas.getAnnotationIndex(cas.getTypeSystem().getType(typeName)).iterator();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}

	public static List<String> coveredTexts(CAS cas, String typeName) {
		List<String> result = new ArrayList<>();
		for (AnnotationFS an : select(cas, typeName)) {
			result.add(an.getCoveredText());
		}
		return result;
	}

	/** The messages of the whole cause chain, as UIMA wraps the annotator's exception. */
	public static String messages(Throwable t) {
		StringBuilder sb = new StringBuilder();
		// Each cause adds one "SimpleName: message" line, so a text wrapped at any depth can be
		// found with contains.
		for (; t != null; t = t.getCause()) {
			sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).append('\n');
		}
		return sb.toString();
	}
}
