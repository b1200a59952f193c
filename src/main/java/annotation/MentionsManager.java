package annotation;

import fbk.hlt.utility.archive.AssociationSetCounter;

import java.io.File;

/**
 * Mentions found in the documents of one index, kept in its folder (mentions.asc with its .set):
 * each distinct (type, mention) pair is one item, counted once per occurrence and linked to each
 * of its occurrences ("fileid starts trigger").
 */
public class MentionsManager {

    private AssociationSetCounter mentions = null;

    public MentionsManager(File dir) {
        try {
            mentions = new AssociationSetCounter(new File(dir, "mentions.asc").getCanonicalPath());
        } catch (Exception e) {
            System.err.println("ERROR! Mentions cannot be opened in "+dir+" ("+e.getMessage()+")");
        }
    }

    /**
     * Returns the mention as "type#Name_with_underscores", e.g. "per#Mario_Rossi".
     */
    public String addMention(String fileid, String starts, String mention, ReferenceType type, String trigger) throws Exception {
        String normmnt = type+"#"+mention.trim().replaceAll("\\s+", "_");
        mentions.add(normmnt, (fileid+" "+starts+" "+trigger).trim());
        return normmnt;
    }

    public void close() {
        mentions.close();
    }
}
