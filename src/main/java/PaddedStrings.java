/**
 * Pads each string of the given array in place with trailing spaces to the longest one's length,
 * keeps that same array and hands lines out by index; an empty array throws at array[0].
 */
public final class PaddedStrings {
    private String[] lines;

    public PaddedStrings(String[] array) {
        int max = array[0].length();
        for (int i = 1; i < array.length; ++i) {
            max = Math.max(max, array[i].length());
        }
        this.padAll(array, max);
    }

    public final String getLine(int index) {
        return this.lines[index];
    }

    private void padAll(String[] array, int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.padTo(array[i], n);
        }
        this.lines = array;
    }

    private String padTo(String s, int length) {
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < length) {
            sb.append(' ');
        }
        // The substring never trims here, because each string is padded to at least the longest
        // length.
        return sb.toString().substring(0, length);
    }
}
