/*
 * Plays a looping slideshow on a MIDP canvas. A timer started in the constructor requests a
 * repaint every second, and each paint either shows the logos or draws the next frame described by
 * a binary index resource. The first timer tick loads the big picture and sets flags that make the
 * next paint read the index and frame count. Later paints walk the index with the shared cursor
 * curByteIndex, cut tiles out of the big picture and print a subtitle. oFrameSeq, guarded by
 * oSyncLock, is -1 until loading and then counts paints; the timer resets it and the cursor after
 * the last frame plus five idle paints.
 */
package player;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class anyBrowser extends MIDlet
  implements CommandListener
{
  // 索引文件的最大长度
  private final int INDEX_MAX_LEN = 4096;

  private final String ANYKA_LOGO_FILE = "/player/anyka.png";   // 技术提供方标志文件
  private final String SUPPLIER_LOGO_FILE = "/player/logo.png"; // 内容提供方标志文件
  private final String BIG_PICTURE_FILE = "/player/picture.png"; // 大图文件
  private final String INDEX_FILE = "/player/index.txt";        // 索引文件

  private Display disp = null;           // 显示对象
  private myCanvas canvas = null;        // 自定义画布
  private Command exitComm = null;       // 退出命令
  private Timer  timer = null;           // 主程序定时器

  private byte[] picsInfor = null;       // 索引信息
  /**
   * Starts at 2 to skip the frame-count header; every field read in paint and drawOneImage
   * advances it, and only performedTimeAction moves it back.
   */
  private int curByteIndex = 2;          // 当前索引（指针）
  private byte lowB = 0;                 // 低字节
  private byte hightB = 0;               // 高字节
  private int frameLen = 0;              // 每个循环的帧数
  
  private int oWidth = 240;              // canvas宽度
  private int oHeight = 192;             // canvas高度
  private int oFontX = 0;                // 字幕的 x 坐标
  private int oFontY = 0;                // 字幕的 y 坐标（basicY 加上小帧高度）
  private int basicX = 0;                // 每一帧图片的起始 x 坐标
  private int basicY = 0;                // 每一帧图片的起始 y 坐标
  /**
   * Set by the first tile ever cut, so every later frame is placed relative to that first tile's
   * size.
   */
  private boolean isHasGetBasicXY = false;  // 基准坐标是否已获取的标志
  private boolean isExecuted = false;    // paint方法中是否需要执行首次初始化
  private boolean imageHasLoaded = false; // 图片文件是否已经加载
  private Object oSyncLock;              // 同步锁for oFrameSeq;

  private int oFrameSeq = 0;             // 每一帧的序号计数
  private Image oImage;                  // 大图

  public anyBrowser()
  {
    disp = Display.getDisplay(this);       
    canvas = new myCanvas();
    exitComm = new Command("退出", Command.EXIT, 0);
    canvas.addCommand(exitComm);        // 添加canvas的退出命令
    canvas.setCommandListener(this);
    oWidth = canvas.getWidth();
    oHeight = canvas.getHeight();
    oSyncLock = new Object();
    oFrameSeq = -1;  // -1 表示仍在显示Logo，尚未加载图片

    timer = new Timer();
    // The first tick takes the oFrameSeq < 0 branch of performedTimeAction and loads the picture;
    // later ticks only request a repaint and check for the end of the loop.
    timer.schedule(new TimerTask() {
      public void run() {
        performedTimeAction();
      }
    }, 600, 1000);                     // 600毫秒后启动，之后每秒触发一次
  }

  public void startApp() throws MIDletStateChangeException
  {
    disp.setCurrent(canvas);
  }

  public void pauseApp() {}
  public void destroyApp(boolean unconditional) { timer.cancel(); }
  /**
   * Only the exit command on the canvas is handled; the timer is stopped first so no further
   * repaints are requested.
   */
  public void commandAction(Command c, Displayable d) {
    if (d instanceof myCanvas) {
      if (c == exitComm) {
        timer.cancel();
        destroyApp(true);
        this.notifyDestroyed();
      }
    }
  }
  

  /**
   * Fills picsInfor from the start in reads of at most 512 bytes while each read yields bytes;
   * once 4096 bytes are stored the requested length becomes 0, which also ends the loop. The
   * stream is closed even when a read fails.
   */
  private void readIndex() throws IOException
  {
    DataInputStream istr = new DataInputStream(getClass().getResourceAsStream(INDEX_FILE));
    picsInfor = new byte[INDEX_MAX_LEN];
    int start = 0;
    int count = 0;
    final int block = 512;
    try { 
      count = istr.read(picsInfor,start,Math.min(block, INDEX_MAX_LEN - start));
      start += count;
      while(count > 0) {
        count = istr.read(picsInfor,start,Math.min(block, INDEX_MAX_LEN - start));
        start += count;
      }
    } finally {
      istr.close();
    }
  }

  // 把低字节和高字节组合为无符号的16位数值
  private int byteToInt(byte low, byte hight) 
  {
    // Java bytes are signed, so 0xF4 arrives as -12 and is lifted to 244; with a high byte of 1
    // the result is 1*256+244 = 500.
    int l = low;
    if(l < 0) l += 256;

    int h = hight;
    if(h < 0) h += 256;
    
    return (h*256) + l;
  }
  
  // 每次Timer让canvas重新绘制的处理函数
  private void performedTimeAction() 
  {
    // The repaint is only requested here, so the paint it causes may see oFrameSeq before or after
    // this tick's update below.
    canvas.repaint();
    synchronized(oSyncLock) { 
      if(oFrameSeq < 0) { 
        LoadImage();  // 首次触发时加载大图
        oFrameSeq = 0;
      } else {
        // With frameLen 10, paints draw frames 0 to 9, the next paints only count on, and the
        // first tick that finds oFrameSeq at 15 or more restarts the loop.
        if(oFrameSeq >= frameLen+5) {  // 一个循环结束后再等待5次计数，然后从头开始
           oFrameSeq = 0;
           curByteIndex = 2; // 这里还原到 2 的意思是，有文件索引头部的上两字节(UINT16)为迭代的总长度
        }
      }
    } // 同步锁XX结束
  }
   
  
  private void LoadImage() 
  {
    try {
      oImage  = Image.createImage(BIG_PICTURE_FILE);  // 预读含有全部帧的图片到内存内
    } catch(Exception e) {  // 加载图片出错
      showPrompts("Loading image:" + e.getMessage());
    }

    // Both flags are set even when loading failed; oImage then stays null, and every later tile
    // copy fails into an alert.
    isExecuted = true;         // 通知paint执行首次初始化
    imageHasLoaded = true;
    canvas.repaint();
  }


  // 自定义内部画布类
  class myCanvas extends Canvas
  {
    private Font oFont = null;  // 定义字体类

    public myCanvas() 
    {
      oFont = Font.getDefaultFont();  // 获取默认的字体格式
    }

    /**
     * Whites out a 48x20 box and writes the loading text at the same height; on a 240x192 canvas
     * the box starts at (192,144) and the text at (7,144).
     */
    public void drawCurtain(Graphics gr)
    {
      String strLoad = "正在载入,请稍候...";  
      gr.setColor(0xFFFFFF);
      gr.fillRect(oWidth - 48, oHeight - (oHeight >> 2), 48, 20);
      gr.setColor(0x000000);
      gr.drawString(strLoad, oWidth >> 5, oHeight - (oHeight >> 2), Graphics.TOP | Graphics.LEFT);
    }
 
    /**
     * Reads the next 8 bytes at the cursor as source x, source y, width and height, after paint
     * has consumed the tile's two display offsets. Returns null only if the tile image cannot be
     * created; a failed copy returns a blank tile. Either way the cursor has moved past the
     * record.
     */
    private synchronized Image drawOneImage()
    {
      int oFxOffset = 0;  // x 的偏移
      int oFyOffset = 0;  // y 的偏移
      int oFrameW = 0;    // 小帧的宽度
      int oFrameH = 0;    // 小帧的高度
      Image image = null; // 要自动生成的小帧
 
      lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; oFxOffset = byteToInt(lowB, hightB);
      lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; oFyOffset = byteToInt(lowB, hightB);
      lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; oFrameW = byteToInt(lowB, hightB);  
      lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; oFrameH = byteToInt(lowB, hightB);

      if(!isHasGetBasicXY) { 
        // With a 192-pixel-high canvas, a 120-pixel tile and a 16-pixel font, basicY is
        // (192-120-16)>>1 = 28 and the subtitle starts at 148; a 176-pixel tile on a 240 width
        // gives basicX 32.
        basicY = ((oHeight - oFrameH - canvas.oFont.getHeight()) >> 1)  ;        // 画面和字幕整体垂直居中，字幕的起始 y 坐标只需在此基础上加上 oFrameH 即可
        basicX = (oWidth - oFrameW) >> 1 ;                                       // 同理，水平居中
        oFontY = basicY + oFrameH;                          // 字幕紧贴在画面底部
        isHasGetBasicXY = true;                         // 基准坐标只获取一次
      }
      try {  
        image = Image.createImage(oFrameW, oFrameH);
        // Drawing at the negative offset puts the requested region at the tile's origin; the rest
        // of the big picture falls outside the tile and is clipped.
        image.getGraphics().drawImage(oImage, -oFxOffset, -oFyOffset, Graphics.TOP | Graphics.LEFT);
      } catch(Exception e) {
        showPrompts("Drawing offset:" + e.getMessage());
      }
      return image;
    }

    public void paint(Graphics g)
    {
      // Runs once after LoadImage; isExecuted is cleared below so later paints neither reread the
      // index nor clear the screen.
      if(isExecuted) 
      { 
        if(!imageHasLoaded) { // 直到文件已经加载, 该区块一直没法通过
          return;
        }
        isExecuted = false;

        try {
          readIndex();
        } catch (IOException e) {
          showPrompts("Reading file:" + e.getMessage());
        }    
        
        /*
           索引文件的前两个字节（低字节在前）表示每个循环的总帧数 L，
           之后依次是每一帧的信息，格式如下：
           两字节 n：该帧中小图块的数量
           一字节 m：该帧字幕的字节长度
           n 个图块，每块 12 字节：显示位移 x、y，大图中的偏移 x、y，宽度，高度（各两字节）
           最后 m 字节：ISO10646 编码的字幕
        */
        lowB = picsInfor[0]; hightB = picsInfor[1];
        frameLen = byteToInt(lowB, hightB);  // 每个循环的总帧数

        // This is the only full clear; later frames draw their tiles and subtitles over whatever
        // the previous paint left.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, oWidth, oHeight);
        g.setColor(0x000000);

      } // 首次运行end "if(isExecuted)" 结束

      synchronized(oSyncLock) 
      { 
        if(oFrameSeq < 0) { // 还没开始预读文件
          ShowLogo(g);
          drawCurtain(g);
          return;
        }
 
        // Records are read strictly in sequence from the cursor, so a wrong count in one record
        // misaligns every record after it until the loop restarts at byte 2.
        if(oFrameSeq < frameLen) 
        { 
          lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; int imgNum = byteToInt(lowB, hightB);
          // The mask keeps lengths of 128 to 255 positive.
          int strNum = picsInfor[curByteIndex++] & 0xFF;
        
          int oBx = 0;   // oBx 和 oBy 表示每一小帧画面相对基准坐标的位移。
          int oBy = 0;   // 每一小帧图片都是在程序流程中从大图切割而成。

          for(int j= 0; j < imgNum; j++)
          {
             lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; oBx = byteToInt(lowB, hightB);
             lowB = picsInfor[curByteIndex++]; hightB = picsInfor[curByteIndex++]; oBy = byteToInt(lowB, hightB);
             Image oTile = drawOneImage();
             if(oTile != null)
                g.drawImage(oTile, oBx + basicX, oBy + basicY, Graphics.TOP| Graphics.LEFT);
          } // for[j]结束

          if(strNum > 0) {
            String str = "";
            try {   
              // UCS-2 takes two bytes per character, so strNum counts bytes: a 10-byte subtitle
              // holds five characters.
              str = new String(picsInfor, curByteIndex, strNum, "ISO-10646-UCS-2");
            } catch (UnsupportedEncodingException e) {
              showPrompts("Encoding:" + e.getMessage());
            }
            // The cursor moves past the subtitle even if decoding failed, keeping the next record
            // aligned.
            curByteIndex += strNum;
   
            g.setColor(0xFFFFFF);
            g.fillRect(0, oFontY, oWidth, oFont.getHeight());     // 清除字幕区域的底图
            g.setColor(0x000000);
            oFontX = (oWidth - oFont.stringWidth(str)) >> 1;      // 字幕水平居中
            g.drawString(str, oFontX, oFontY, Graphics.TOP | Graphics.LEFT);
          } // writing Font end

          oFrameSeq ++;

        } //循环if[frameLen]域结束
        else {
            // Past the last frame nothing is drawn, but the count keeps rising so
            // performedTimeAction can detect the five-paint pause.
            oFrameSeq ++;
        } // else end
      } // 同步锁XX结束
    } // paint 结束

  } // 自定义 Canvas 类结束


  /**
   * Loads both logos on every call, that is on each paint while oFrameSeq is -1; if either image
   * fails to load, an alert is shown and nothing is drawn.
   */
  private void ShowLogo(Graphics g) 
  {
    try{
      // 显示技术提供方和内容提供方的logo
      Image anykaLogo = Image.createImage(ANYKA_LOGO_FILE);
      Image supplierLogo = Image.createImage(SUPPLIER_LOGO_FILE);
      g.drawString("技术提供：", 0, 10, Graphics.TOP | Graphics.LEFT);
      g.drawImage(anykaLogo, 88+22, 30+6, Graphics.TOP | Graphics.LEFT);
      g.drawString("内容提供：", 0, 70+10, Graphics.TOP | Graphics.LEFT);
      g.drawImage(supplierLogo, 88+22, 100+6, Graphics.TOP | Graphics.LEFT);
    } catch(Exception e) { 
      showPrompts("Showing logos:" + e.getMessage());
    }
  }


  /**
   * Null or empty messages are ignored; any other message replaces the current screen with a new
   * alert.
   */
  private void showPrompts(String str) //提示性信息
  {
    if(str != null && str.length() > 0) {
       Alert al = new Alert("message", str, null, AlertType.ALARM);
       al.setTimeout (Alert.FOREVER); //永久显示
       disp.setCurrent (al, canvas); //显示提示，关闭后回到canvas
    }
  }

} // anyBrowser class end
