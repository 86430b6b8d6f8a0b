package com.garneza.tsm.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * "#...#" occurrence will be considered as a part of placeholder
 * 
 */
public class StringIdReplacement {
    public static final char SHARP_SEPARATOR = '#';

    public static final int DEFAULT_OFFSET = -1;

    private String originalString;

    private char separator = SHARP_SEPARATOR;

    private List<Slice> slices = new LinkedList<Slice>();

    private Map<String, PlaceholderSlice> placeholders = new HashMap<String, PlaceholderSlice>();

    private List<PlaceholderSlice> placeholderSequence = new LinkedList<PlaceholderSlice>();

    public StringIdReplacement(String originalString) {
        initialize(originalString);
        this.originalString = originalString;
    }

    public StringIdReplacement(String originalString, char separator) {
        // Set the separator before parsing, since initialize compares every character against it.
        this.separator = separator;
        initialize(originalString);
        this.originalString = originalString;
    }

    protected void initialize(String originalString) {
        int startSharp = DEFAULT_OFFSET;
        int offset = 0;
        boolean nonSharp = false;
        boolean matchEndSharp = false;
        for (int i = 0; i < originalString.length(); i++) {
            if (originalString.charAt(i) == separator) {// here is a "#" char
                // a closing "#" directly followed by the opening "#" of the next placeholder
                if (matchEndSharp) {
                    addPlaceholder(originalString.substring(startSharp + 1, i - 1));
                    // this "#" opens the next placeholder
                    startSharp = i;
                    matchEndSharp = false;
                    nonSharp = false;
                    offset = i;
                }
                // start matching the first "#" char
                if (startSharp == DEFAULT_OFFSET) {
                    // the string started with a "#" character
                    if (i == 0) {
                        // do nothing
                    } else {// the string started with a non "#" character
                        Slice slice = new StringSlice(originalString.substring(offset, i));
                        slices.add(slice);
                        offset = i;
                    }
                    // record the index of "#" start position
                    startSharp = i;
                    nonSharp = false;
                }
                // Here we matches the second "#" char. The former substring
                // enclosed between the two
                // "#"s is the place holder.
                if (nonSharp) {
                    matchEndSharp = true;
                    nonSharp = false;
                }
            } else {// here is not a "#" char
                nonSharp = true;
                // here is something between two "#" chars.
                if (matchEndSharp) {
                    // The closing separator sits at i - 1. For "Hi #name#!" this yields "name",
                    // with slices "Hi ", name and "!".
                    addPlaceholder(originalString.substring(startSharp + 1, i - 1));

                    // reset to mismatching status, start matching the next
                    // placeholder
                    startSharp = DEFAULT_OFFSET;
                    matchEndSharp = false;
                    // The slice's offset is this i.
                    offset = i;
                }
                // here is something does not matching the full form of
                // placeholder, just "#...." form
                else if (startSharp != DEFAULT_OFFSET) {
                    // A non-identifier character after the opening separator abandons this
                    // placeholder. The offset stays at that separator, so the text remains part of
                    // the next literal slice.
                    if (!Character.isJavaIdentifierPart(originalString.charAt(i))) {
                        startSharp = DEFAULT_OFFSET;
                    }
                }

            }
        }
        // The string ends right after a closing separator, so no later character triggered the
        // match inside the loop.
        if (matchEndSharp) {
            addPlaceholder(originalString.substring(startSharp + 1, originalString.length() - 1));
        }
        // No possibility that string ends with a placeholder, the rest (a lone
        // "#" included) is literal text
        else {
            Slice slice = new StringSlice(originalString.substring(offset));
            slices.add(slice);
        }

    }

    /**
     * Adds an occurrence of a placeholder. Repeated names share one slice, so a single
     * setPlaceholder or adapt call fills every occurrence; the sequence keeps every occurrence in
     * order of appearance, duplicates included.
     */
    private void addPlaceholder(String placeholderName) {
        PlaceholderSlice slice = placeholders.get(placeholderName);
        if (slice == null) {
            slice = new PlaceholderSlice(placeholderName);
            placeholders.put(slice.getPlaceholder(), slice);
        }
        slices.add(slice);
        placeholderSequence.add(slice);
    }

    public Collection<String> getPlaceHolders() {
        // Distinct names only, as a live view of the map's keys in no defined order.
        return placeholders.keySet();
    }

    public Collection<String> getOriginalPlaceHolderSequence() {
        List<String> sequence = new LinkedList<String>();
        for (PlaceholderSlice slice : placeholderSequence) {
            sequence.add(slice.getPlaceholder());
        }
        return sequence;
    }

    public String getOriginalString() {
        return originalString;
    }

    public String getReplacementString() {
        StringBuffer sb = new StringBuffer();
        for (Slice slice : slices) {
            sb.append(slice.getSlice());
        }
        return sb.toString();
    }

    public void setPlaceholder(String placeholder, Object value) {
        PlaceholderSlice slice = placeholders.get(placeholder);
        if (slice != null) {
            // The value must not be null. Names that are not placeholders are ignored.
            slice.setSlice(value.toString());
        }
    }

    /**
     * adapt the context to the string.
     */
    public void adapt(Map<String, Object> context) {
        for (PlaceholderSlice slice : placeholders.values()) {
            slice.adapt(context);
        }
    }

    class StringSlice implements Slice {
        private String slice;

        public StringSlice(String slice) {
            this.slice = slice;
        }

        public String getSlice() {
            return slice;
        }
    }

    class PlaceholderSlice implements Slice {
        private String placeholder;

        private String slice;

        public PlaceholderSlice(String placeholder) {
            this.placeholder = placeholder;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getSlice() {
            // A placeholder that was never given a value renders as an empty string.
            if (slice == null) {
                return "";
            } else {
                return slice;
            }
        }

        public void setSlice(String slice) {
            this.slice = slice;
        }

        public void adapt(Map<String, Object> context) {
            Object obj = context.get(placeholder);
            // Missing or null entries leave the current value unchanged.
            if (obj != null) {
                slice = obj.toString();
            }
        }

    }

    interface Slice {
        public String getSlice();
    }

}
