package annotation;

/**
 * Type of a reference (per, org, loc, time, key, ...) under which MentionsManager groups mentions.
 */
public class ReferenceType {

    private String type = null;

    public ReferenceType(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
