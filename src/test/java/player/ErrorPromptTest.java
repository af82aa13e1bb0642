/*
 * Checks that a tile of zero width makes the MIDlet show a lasting alert about the drawing offset,
 * and that dismissing it brings back the canvas.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static player.Emulator.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ErrorPromptTest
{
  @Test
  public void job5TileOfWidthZeroShowsAlertUntilDismissed() throws Exception
  {
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    // One frame with one tile and, by the zero byte, an empty subtitle; the tile's fifth value,
    // its width, is 0.
    u16(index, 1, 1); index.write(0);
    u16(index, 0, 0, 0, 0, 0, 20);
    start(index);

    await("the alert", () -> display().getCurrent() instanceof Alert);
    Alert alert = (Alert) display().getCurrent();
    assertEquals("message", alert.getTitle());
    assertTrue(alert.getString(), alert.getString().startsWith("Drawing offset:"));
    assertEquals(Alert.FOREVER, alert.getTimeout());

    display().commandAction(Alert.DISMISS_COMMAND, alert);
    await("the canvas", () -> display().getCurrent() instanceof Canvas);
  }
}
