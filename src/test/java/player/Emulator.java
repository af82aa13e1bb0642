/*
 * Builds a temporary content directory of three PNG pictures and a test-written index, starts the
 * player.anyBrowser MIDlet headless with that directory ahead of target/classes on its class path,
 * and then reads the emulated screen. Tests encode the index with u16 and call start once. They
 * then poll with await while find locates pixels of the known colours the pictures are painted
 * with.
 */
package player;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the MIDlet in MicroEmulator's headless mode on content made by a test, and reads its screen. */
final class Emulator
{
  static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
  static final int ANYKA_LOGO = 0x00FFFF, SUPPLIER_LOGO = 0xFF00FF;
  /**
   * Matches dark pixels, whose red, green and blue bytes are all below 0x80: 0x7F7F7F passes,
   * 0x808080 fails.
   */
  static final IntPredicate TEXT = c -> (c & 0x808080) == 0;

  /** Writes the logos, a 40x20 picture of red, green, blue and yellow 10-pixel strips, and the index. */
  static void start(ByteArrayOutputStream index) throws Exception
  {
    File content = Files.createTempDirectory("content").toFile();
    File dir = new File(content, "player");
    dir.mkdir();
    picture(new File(dir, "anyka.png"), ANYKA_LOGO);
    picture(new File(dir, "logo.png"), SUPPLIER_LOGO);
    picture(new File(dir, "picture.png"), RED, GREEN, BLUE, YELLOW);
    FileOutputStream out = new FileOutputStream(new File(dir, "index.txt"));
    index.writeTo(out);
    out.close();
    Headless.main(new String[] {"--appclasspath", content + File.pathSeparator + "target/classes", "player.anyBrowser"});
  }

  private static void picture(File file, int... strips) throws IOException
  {
    BufferedImage image = new BufferedImage(10 * strips.length, 20, BufferedImage.TYPE_INT_RGB);
    // Paints one 10-pixel-wide, 20-pixel-high strip per colour from left to right, so x = 25 falls
    // in strips[2].
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        image.setRGB(x, y, strips[x / 10]);
    ImageIO.write(image, "png", file);
  }

  /** Writes each value as an unsigned 16-bit number, low byte first. */
  static void u16(ByteArrayOutputStream out, int... values)
  {
    for (int v : values) {
      out.write(v & 0xFF);
      // ByteArrayOutputStream.write keeps only the low eight bits, so 300 is written as 0x2C then
      // 0x01, and values above 0xFFFF lose their upper bits.
      out.write(v >> 8);
    }
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static BufferedImage screen()
  {
    // Null until the device has a display image; getRGB gives ARGB, which is why find masks off
    // the alpha byte.
    J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    return image == null ? null : (BufferedImage) image.getImage();
  }

  static int[] find(int rgb)
  {
    // Searches every row, because find clips the bottom bound to the image height.
    return find(c -> c == rgb, 0, Integer.MAX_VALUE);
  }

  /** The bounds {x, y, width, height} of the screen's pixels of this colour between two rows, or null. */
  static int[] find(IntPredicate colour, int top, int bottom)
  {
    BufferedImage s = screen();
    if (s == null)
      return null;
    int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
    for (int x = 0; x < s.getWidth(); x++)
      for (int y = top; y < Math.min(bottom, s.getHeight()); y++)
        if (colour.test(s.getRGB(x, y) & 0xFFFFFF)) {
          x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
        }
    // One box around every match even when matches lie apart; x1 still -1 means nothing matched.
    // Matches over x 20..29 and y 5..24 give {20, 5, 10, 20}.
    return x1 < 0 ? null : new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
  }

  static void await(String what, Callable<Boolean> condition) throws Exception
  {
    // Checks every 20 ms for up to 15 seconds; an exception thrown by the condition ends the wait
    // at once.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
      if (condition.call())
        return;
    fail("timed out waiting for " + what);
  }
}
