/*
 * Fills a template in which %1 to %9 insert arguments in the order they were added and %% inserts
 * a literal percent sign. toString renders into one shared static buffer and returns a String made
 * from it.
 */
import java.util.Vector;

public final class TextTemplate {
  private static final StringBuffer scratch = new StringBuffer(128);
  private final String template;
  private final Vector arguments;

  public static final TextTemplate of(String templateString) {
    return new TextTemplate(templateString);
  }

  public TextTemplate(String template) {
    this.arguments = new Vector();
    this.template = template;
  }

  public final TextTemplate addArgument(String argument) {
    this.arguments.addElement(argument);
    return this;
  }

  public final void appendTo(StringBuffer buffer) {
    // i is the scan position, and -1 ends the loop; each % consumes two characters. For example,
    // "%1 %2" with "Door" and "open" appends "Door", then " " and "open", reaching length 5 and
    // giving "Door open".
    for (int i = 0; i >= 0;) {
      int percentIndex = this.template.indexOf('%', i);
      if (percentIndex < 0)
        buffer.append(this.template.substring(i));
      else {
        buffer.append(this.template.substring(i, percentIndex));
        appendArgument(this.template.charAt(percentIndex + 1), buffer);
        percentIndex += 2;
      }
      i = percentIndex < this.template.length() ? percentIndex : -1;
    }
  }

  public final String toString() {
    scratch.setLength(0);
    appendTo(scratch);
    return scratch.toString();
  }

  private void appendArgument(char argChar, StringBuffer buffer) {
    switch (argChar) {
    case '%':
      buffer.append('%');
      break;
    case '1':
    case '2':
    case '3':
    case '4':
    case '5':
    case '6':
    case '7':
    case '8':
    case '9':
      // Subtracting 49 ('1') maps digit '1' to argument index 0.
      int argIndex = argChar - 49;
      buffer.append(this.arguments.elementAt(argIndex));
      break;

    default:
      // Any other character after % is dropped along with the %.
      break;
    }
  }
}
