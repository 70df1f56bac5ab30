/*
 * Null or blank selectors compile to nothing and match every message; any other selector becomes
 * an EventRules query built once here and evaluated on each call.
 */
package oracle.j2ee.jms;

import java.util.Vector;

import javax.jms.InvalidSelectorException;

import oracle.j2ee.jms.filter.EventRules;
import oracle.j2ee.jms.filter.MercuryMessage;
import oracle.j2ee.jms.filter.MessageFormat;

// Compiles a message selector string and matches messages against it.
class MessageSelector
{
  MessageSelector(String stringValue)
    throws InvalidSelectorException
  {
    this.stringValue = stringValue;

    if (stringValue == null)
    {
      this.expression = null;
      return;
    }

    String sel = stringValue.trim();

    if (sel.length() == 0) // catch 'SELECTOR=""'
    {
      this.expression = null;
      return;
    }

    try
    {
      MessageFormat format =
        new MercuryMessage("jms");

      this.expression = new EventRules("rule", format);

      this.expression.addQuery(sel, format);
    }
    catch (Exception e)
    {
      // Any compile failure surfaces as InvalidSelectorException naming the quoted text, with the
      // original exception linked.
      InvalidSelectorException ise =
        new InvalidSelectorException("\"" + stringValue + "\"");
      ise.setLinkedException(e);
      throw ise;
    }
  }

  /**
   * Kept as given, untrimmed, even when it compiled to nothing.
   */
  final String stringValue;
  private final EventRules expression;

  boolean matches(MessageImpl message)
  {
    if (expression == null)
    {
      return true;
    }
    // Filled by evalEvent; a non-empty list afterwards counts as a match.
    Vector list = new Vector();

    try
    {
      expression.evalEvent(message, list);
    }
    catch (Throwable t)
    {
      // Any failure while evaluating counts as no match.
      return false;
    }

    return (!list.isEmpty());
  }
}
