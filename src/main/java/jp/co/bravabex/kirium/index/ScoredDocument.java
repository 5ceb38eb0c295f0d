/*
 * Pairs a Lucene Document with its search score, and reads stored field values from the document
 * by name.
 */
package jp.co.bravabex.kirium.index;

import org.apache.lucene.document.Document;

public class ScoredDocument {
    private Document doc;
    private float score;
    public ScoredDocument(Document doc, float score) {
        this.doc = doc;
        this.score = score;
    }
    public String getField(String name) {
        return doc.get(name);
    }
    public float getScore() {
        return score;
    }
}
