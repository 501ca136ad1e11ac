package com.ibm.coast.typeprio;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * One configured entry "Type:confidence[:adjustment]", where confidence is a number or a feature
 * base name.
 */
public class TypePriorityEntry {

	enum FeatureRange { INT_VALUE, FLOAT_VALUE, STRING_VALUE };
	
	Type t;
	
	Feature confidenceFeature;
	
	double defaultConfidence;
	
	double adjustmentValue = 1;
	
	FeatureRange featureRange;
	
	public TypePriorityEntry(TypeSystem ts, String entry) {
		String[] segment = entry.split("\\:");
		t = ts.getType(segment[0]);
		//adjustmentValue by default 1
		if(segment.length==3)
			adjustmentValue = Double.valueOf(segment[2]);
		//Either double value or a feature of the respective type
		try {
			// A numeric second segment gives a fixed confidence. "T:0.8:2" yields 0.8 * 2 = 1.6.
			defaultConfidence = Double.valueOf(segment[1]);
		}
		catch(NumberFormatException nfe) {
			//Not Double or float but then it has to be a feature of t
			confidenceFeature = t.getFeatureByBaseName(segment[1]);
			if(confidenceFeature!=null) {
			//it is a feature, then it must be an uima.cas.Float, Integer or String value
				Type range = confidenceFeature.getRange();
				// Ranges are compared by identity against the three built-in types; any other
				// range is rejected.
				if(range == ts.getType("uima.cas.Float"))
					featureRange = FeatureRange.FLOAT_VALUE;
				else if(range == ts.getType("uima.cas.Integer"))
					featureRange = FeatureRange.INT_VALUE;
				else if(range == ts.getType("uima.cas.String"))
					featureRange = FeatureRange.STRING_VALUE;
				else
					throw new IllegalArgumentException("Second argument must be feature of type uima.cas.Float|Integer|String: " + entry);
		
			}
			else
				throw new IllegalArgumentException("Second argument must be either double or valid feature name: " + entry);
		}
	}
	
	/**
	 * Returns the confidence (feature value or defaultConfidence) multiplied by the adjustment value.
	 * @param a the annotation providing the confidence feature value 
	 * @return the adjusted confidence
	 */
	public double getConfidence(AnnotationFS a) {
		Double confidenceValue = null;
		if(confidenceFeature!=null) {
			switch(featureRange) {
				// Int and float values go through String to Double. A String feature must hold
				// numeric text, or NumberFormatException is thrown; an unset one gives the default.
				case INT_VALUE: confidenceValue = Double.valueOf(String.valueOf(a.getIntValue(confidenceFeature)));
					break;
				case FLOAT_VALUE: confidenceValue = Double.valueOf(String.valueOf(a.getFloatValue(confidenceFeature)));
					break;
				case STRING_VALUE: String value = a.getStringValue(confidenceFeature);
					confidenceValue = value == null ? defaultConfidence : Double.valueOf(value);
					break;
			}
			// Feature value scaled, e.g. 0.5 with adjustment 2 gives 1.0.
			return confidenceValue * adjustmentValue;
		}
		return defaultConfidence * adjustmentValue;
	}
	
	public Type getType() {
		return t;
	}

	public String toString() {
		return "Entry: " + t.getShortName() + ":" + confidenceFeature
				+ ":" + defaultConfidence + ":" + adjustmentValue;
	}	
}
