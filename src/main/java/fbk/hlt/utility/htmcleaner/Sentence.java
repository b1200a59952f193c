/*
 * Holds one text span of a cleaned HTML page: fixed begin and end offsets, the tag strings and
 * path ids that place it, its HTML and extracted text, three counters, and a link to the preceding
 * Sentence so spans can be chained backwards. Everything but the offsets is filled in through
 * setters after construction.
 */
package fbk.hlt.utility.htmcleaner;

import java.util.List;

public class Sentence {

    /**
     * Begin and end can only be set by the two-argument constructor; the no-argument one leaves
     * both at 0, and no method changes them later.
     */
    private int begin;
    private int end;
    private String cleantag;
    private String origtag;
    private String pathtag;
    private List pathids;
    private String html;
    /**
     * Text starts empty rather than null, so getText and toString return an empty string until
     * setText is called.
     */
    private String text = "";
    private int atextcount = 0;
    private int stopcount = 0;
    /**
     * Previous span in the chain; null for the first span or when never set.
     */
    private Sentence prev;
    private int textcount = 0;

    public Sentence() {

    }

    public Sentence(int begin, int end) {
        this.begin = begin;
        this.end = end;

    }

    public String getCleantag() {
        return cleantag;
    }

    public void setCleantag(String cleantag) {
        this.cleantag = cleantag;
    }

    public String getOrigtag() {
        return origtag;
    }

    public void setOrigtag(String origtag) {
        this.origtag = origtag;
    }

    public String getPathtag() {
        return pathtag;
    }

    public void setPathtag(String pathtag) {
        this.pathtag = pathtag;
    }

    public List getPathids() {
        return pathids;
    }

    public void setPathids(List pathids) {
        this.pathids = pathids;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return this.html;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextcount() {
        return textcount;
    }

    public void setTextcount(int textcount) {
        this.textcount = textcount;
    }

    public int getAtextcount() {
        return atextcount;
    }

    public void setAtextcount(int atextcount) {
        this.atextcount = atextcount;
    }

    public int getStopcount() {
        return stopcount;
    }

    public void setStopcount(int stopcount) {
        this.stopcount = stopcount;
    }

    public Sentence getPrev() {
        return prev;
    }

    public void setPrev(Sentence prev) {
        this.prev = prev;
    }

    public String toString() {
        return text;
    }
}
