/*
 * A bitmap font for the 96 characters from 32 to 127, read from the resource /b by loadFont, which
 * must run before drawing. The 960 bytes hold 768 glyph rows, eight per character, then 96 widths
 * and 96 heights. drawText measures the text when alignment needs it, then turns each glyph into
 * pixels in the shared 64-entry buffer and blits it with drawRGB. stringWidth repeats the same
 * measurement.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class Font2 {
   public Font2()
   {
  	   glyphBitmap = new byte[768];
  	   widths = new byte[96];
	       heights = new byte[96];
	   pixelBuffer = new int[64];
	}
   final void loadFont()
   {
   	try{
       byte[] data = null;
       try {
          // Any class serves as the anchor here, since an absolute resource path does not depend
          // on the class's package.
          final InputStream in = "/b".getClass().getResourceAsStream("/b");
          data = new byte[960];	
	      new DataInputStream(in).readFully(data);
		  in.close();
      } catch (IOException ioException) {
      }
      // If reading fails, data stays null or short, so arraycopy throws, the outer catch swallows
      // it and the tables stay all zero, which makes every glyph get skipped.
      System.arraycopy(data, 0, glyphBitmap, 0, 768);
      System.arraycopy(data, 768, widths, 0, 96);
      System.arraycopy(data, 864, heights, 0, 96);
	  data=null;
		System.gc();
	}catch(Exception e){}
   }
	

   final void drawText(Graphics g, String text, int dx, int dy, int modemask)
   {
       int len = text.length();
       int color = g.getColor();
       dy--;
       int dw=0;
       int dh=7;
       // Width is measured only for centred, right or bottom alignment: spaces count 3 pixels,
       // other glyphs their width plus a 1-pixel gap, and each newline adds 7 rows to a starting
       // height of 7. Two glyphs of widths 4 and 5 give 11, so HCENTER moves dx back by 5.
       if ((modemask&(Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM))!=0)
       {
           int lw = 0;
           for (int i = 0; i < len; i++)
           {
               char c = text.charAt(i);
               if (c == ' ')
               {
                   lw += 3;
               }
               else if (c == '\n')
               {
                   if (lw > dw) dw = lw;
                   lw = 0;
                   dh += 7;
               }
               else if (c >= 32)
               {
                   lw += widths[c-32] + 1;
               }
           }
           if (lw > dw)
           {
               dw = lw;
           }
       }
       // RIGHT puts the last pixel of the widest line on dx.
       if ((modemask&Graphics.RIGHT)!=0) dx-=dw-1;
       else if ((modemask&Graphics.HCENTER)!=0) dx-=dw/2;
       if ((modemask&Graphics.BOTTOM)!=0) dy-=dh;
       else if ((modemask&Graphics.VCENTER)!=0) dy-=dh/2;
       int cx = dx;
       int cy = dy;
       int origColor = color;
       for (int i = 0; i < len; i++)
       {
           int c = text.charAt(i);
           if (c == ' ')
           {
               cx += 3;
           }
           else if (c == '\n') {
               cx = dx;
               cy += 7;
           } else if (c<32) {
               // control characters switch the text colour
               switch (c) {
                  case 1: color=0xffffffff; break;
                  case 2: color=0xffffff70; break;
                  case 3: color=0xfffff7f0; break;
                  default: break;
               }
           } else {
               c-=32;
               int wdth = widths[c];
               if (wdth == 0) continue;
               int hght = heights[c];
               if (hght == 0) continue;
               // Each glyph has eight row bytes with bit 0 as the leftmost pixel, so widths and
               // heights up to 8 fit the 64-entry buffer.
               int bm = c*8;
               int rem = wdth;
               int[] data = pixelBuffer;
               int idx = 0;
               // getColor returns RGB with a zero top byte, so the alpha byte is set to make every
               // glyph opaque: 0xc0c0c0 turns into 0xffc0c0c0.
               color = color | 0xff000000;
               for (int r = 0; r < hght; r++)
               {
                   int bits = glyphBitmap[bm++];
                   int b = 1;					
                   for (; rem > 0; rem--)
                   {
                       // Unset bits become 0, which drawRGB with alpha processing leaves
                       // transparent.
                       data[idx++] = ((bits&b) != 0 ? color : 0);
					   b <<= 1;
                   }
                   rem = wdth;
               }
               // A glyph whose origin is above or left of the screen is skipped but still advances
               // the pen.
               if (cx>=0&&cy>=0) g.drawRGB(data, 0, wdth, cx, cy, wdth, hght, true);
               cx += wdth+1;
           }
       }
       color = origColor;
   } 
   final int charWidth(char c) {
       // Returns the raw glyph width with no gap, and 2 for a space rather than the 3 used when
       // drawing.
       if (c < 32) return 0;
       if (c == ' ') return 2;        
       return widths[c-32];
   }
   final int stringWidth(String s) {
       int len=s.length();
       int linewidth=0,height=7,totalwidth=0;
       // Follows drawText's measuring rules and returns the widest line; text must use codes below
       // 128, since c-32 indexes the 96-entry tables.
       for (int i=0;i<len;i++) {
           char c=s.charAt(i);
           if (c==' ') linewidth+=3;
           else if (c=='\n') {
               if (linewidth>totalwidth) totalwidth=linewidth;
               linewidth=0;
               height+=7;
           }
           else if (c>=32) linewidth+=widths[c-32]+1;
       }
       if (linewidth>totalwidth) totalwidth=linewidth;
       return totalwidth;
   }
   byte[] glyphBitmap = null;
   byte[] widths = null;
   byte[] heights = null;
   int[] pixelBuffer = null;
}
