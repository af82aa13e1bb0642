/*
 * Stand-in for the phone platform's "ISO10646" text encoding, which the subtitles in the index are
 * written in and which Java SE does not know by that name. It hands that one name on to the JDK's
 * own ISO-10646-UCS-2 charset (UTF-16BE) and answers no other.
 */
package phone;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class ISO10646CharsetProvider extends CharsetProvider
{
  public Iterator<Charset> charsets()
  {
    return Collections.<Charset>emptyList().iterator();
  }

  public Charset charsetForName(String charsetName)
  {
    return "ISO10646".equalsIgnoreCase(charsetName) ? Charset.forName("ISO-10646-UCS-2") : null;
  }
}
