/*
 * Fixed set of three sharing levels, each a display name plus a code. Equality and hashing use the
 * code alone, and fromCode maps a code back to one of the constants. getDisplayName returns the
 * code, while getCodeValue and getAlternateCode return the display name.
 */
package app.clinical;

import java.util.Iterator;

/**
 * <p>Class is immutable</p>
 */
public class RecordSharingLevel implements LabelledCode {
    /**
     * The codes are "Public", "Private" and "ChildAtRisk"; fromCode and equals look only at these.
     */
    public static final RecordSharingLevel NORMAL = new RecordSharingLevel("Normal (Part of the shared record)", "Public");
    public static final RecordSharingLevel PRIVATE = new RecordSharingLevel("Private (Not part of the shared record)", "Private");
    public static final RecordSharingLevel SAFEGUARDING_RELEVANT = new RecordSharingLevel("Safeguarding Relevant", "ChildAtRisk");
    
    private String displayName = null;
    private String code = null;
    
    public RecordSharingLevel(String displayName, String code) {
        this.displayName = displayName;
        this.code = code;
    }
    
    /**
     * Builds a new list on each call, always in the order NORMAL, PRIVATE, SAFEGUARDING_RELEVANT.
     */
    public static SmartList<RecordSharingLevel> values() {
        SmartList<RecordSharingLevel> values = new SmartList<RecordSharingLevel>();
        values.add(NORMAL);
        values.add(PRIVATE);
        values.add(SAFEGUARDING_RELEVANT);
        return(values);
    }
    
    /**
     * Case-sensitive match against the three codes. An unknown or null code returns null.
     */
    public static RecordSharingLevel fromCode(String code) {
        Iterator valueIter = values().iterator();
        RecordSharingLevel value = null;
        for(;valueIter.hasNext();){
            value = (RecordSharingLevel)valueIter.next();
            if(value.getCode().equals(code)){
                return(value);
            }
        }
        return(null);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals()
     */
    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their codes match, whatever their display names. For
        // example, new RecordSharingLevel("x", "Private") equals PRIVATE.
        if(obj == null) {
            return(false);
        }
        if(!(obj instanceof RecordSharingLevel)){
            return(false);
        }
        if(obj == this) {
            return(true);
        }
        String instCode = ((RecordSharingLevel)obj).getCode();
        if(!ArrayUtils.equalsNullable(code, instCode)) {
            return(false);
        }
        return(true);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Derived from code only, matching equals; code must be non-null here.
        return this.code.hashCode();
    }
    
    @Override
    public String getDisplayName(){
        // Returns the short code, for example "Private" for PRIVATE, not the longer descriptive
        // name.
        return(code);
    }
    
    public String getCode() {
        return(this.code);
    }

    @Override
    public String getCodeValue() {
        return(displayName);
    }

    @Override
    public String getAlternateCode() {
        return(displayName);
    }

    @Override
    public String getShortCode() {
        return(null);
    }
}
