/*
 * Shares one MIDlet run across all tests. startWithTwoFrames writes a two-frame index and starts
 * it once, and the job-numbered tests rely on name order to see the logo screen, playback, looping
 * and exit in turn. job2 stores where frame 0's first tile landed, and subtitle and job3 reuse it.
 */
package player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static player.Emulator.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The jobs in the order they happen, on one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest
{
  private static int[] firstTile;

  @BeforeClass
  public static void startWithTwoFrames() throws Exception
  {
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    u16(index, 2);
    // Frame 0: the blue strip, the red strip beside it, and the subtitle "Hi". Its 300 tiles, the
    // red one repeated, make the index longer than 3584 bytes, which readIndex must still read whole.
    u16(index, 300); index.write(4);
    // The assertions show the order x, y, source x, source y, width, height: source x 20 picks the
    // blue strip, and the red tiles draw source x 0 ten pixels to the right.
    u16(index, 0, 0, 20, 0, 10, 20);
    for (int i = 1; i < 300; i++)
      u16(index, 10, 0, 0, 0, 10, 20);
    // Frame 0 thus takes 2 + 3 + 300 × 12 + 4 = 3609 bytes.
    index.write("Hi".getBytes("UTF-16BE"));
    // Frame 1: the yellow strip over the blue one, and no subtitle.
    u16(index, 1); index.write(0);
    u16(index, 0, 0, 30, 0, 10, 20);
    start(index);
  }

  private static int[] subtitle()
  {
    // The 20 rows directly below the 20-pixel-high tile.
    return find(TEXT, firstTile[1] + 20, firstTile[1] + 40);
  }

  private static Command exit()
  {
    return ((CommandUI) display().getCurrentUI().getCommandsUI().get(0)).getCommand();
  }

  @Test
  public void job1StartShowsLogoScreen() throws Exception
  {
    await("both logos", () -> find(ANYKA_LOGO) != null && find(SUPPLIER_LOGO) != null);
    assertNotNull("loading line", find(TEXT, 150, 170));
    assertEquals("退出", exit().getLabel());
  }

  @Test
  public void job2PlaybackCutsTilesAndDrawsSubtitle() throws Exception
  {
    // The assignment inside the condition keeps the blue tile's bounds once both it and the
    // subtitle are on screen.
    await("frame 0", () -> (firstTile = find(BLUE)) != null && subtitle() != null);
    assertArrayEquals(new int[] {firstTile[0] + 10, firstTile[1], 10, 20}, find(RED));
    int[] text = subtitle();
    // Subtitle centred on the screen to within two pixels.
    assertEquals(screen().getWidth() / 2, text[0] + text[2] / 2, 2);

    await("frame 1", () -> find(BLUE) == null);
    assertArrayEquals(firstTile, find(YELLOW));
    // Frame 1 has no subtitle, yet the text must stay exactly where it was.
    assertArrayEquals(text, subtitle());
  }

  @Test
  public void job3LoopShowsFrameZeroAgain() throws Exception
  {
    await("frame 0 again", () -> find(BLUE) != null);
    assertArrayEquals(firstTile, find(BLUE));
  }

  @Test
  public void job4ExitEndsMidlet() throws Exception
  {
    display().commandAction(exit(), display().getCurrent());
    // Waits until the running MIDlet is no longer anyBrowser.
    await("the MIDlet to end", () -> !anyBrowser.class.getName().equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
  }
}
