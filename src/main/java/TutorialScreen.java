/*
 * Draws a five-page controls guide into the top 142 rows and pages through it with two keys,
 * keeping all its state in statics. A page is drawn only when redraw is set, so the screen stays
 * as it is between key presses. Page -2 marks a closed guide and becomes page 0 on the next draw.
 * Stepping back from page 0 or forward from page 4 sets page to -2 and screenState to 4, which
 * leaves the guide.
 */
import javax.microedition.lcdui.Graphics;

public class TutorialScreen {
    /**
     * Current page; -2 means the guide has not started or was just left, so reopening always shows
     * page 0.
     */
    static int page=-2;
	/**
	 * Set by every page change and cleared as soon as the frame is drawn.
	 */
	static boolean redraw=true;
	final static void drawTutorial(Graphics g) { 
		// the page is only drawn again after it changed
		if (redraw) {
			// redraw is true inside this branch, so this clears it before drawing.
			redraw=!redraw;
			if (page<=-2) page=0;
			g.setColor(0);
			// Only the top 142 of the 160 rows are cleared and repainted.
			g.setClip(0,0,128,142);
			g.fillRect(0,0,128,142);
			g.setColor(0xc0ffc0);
			GameCanvas.textRenderer.drawText(g,"Controls",64,10,Graphics.HCENTER|Graphics.TOP);
			g.setColor(0xc0c0c0);
			// With BOTTOM, drawText raises the text by its 7-row height plus one, so these labels
			// occupy rows 124 to 130.
			GameCanvas.textRenderer.drawText(g,"Back",10,132,Graphics.LEFT|Graphics.BOTTOM);
			// RIGHT alignment ends the label's last pixel at column 118, mirroring the 10-pixel
			// margin of Back.
			GameCanvas.textRenderer.drawText(g,"Next",118,132,Graphics.RIGHT|Graphics.BOTTOM);
			// Page text is clipped to start below the heading, at row 25.
			g.setClip(0,25,128,142);
			g.setColor(0x808080);
			switch (page) {
				// Every line is drawn twice, first in grey one pixel right and down and then in
				// white at the nominal spot, so the grey shows as a shadow.
				case 0:
					GameCanvas.textRenderer.drawText(g,"ACROBATICS",15,31,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS LEFT/RIGHT",5,46,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"OR 4/6 TO MOVE",5,58,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS UP OR 2 TO JUMP",5,70,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS DOWN OR 8 TO CROUCH",5,82,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS AGAIN TO",5,94,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"SUSPEND",5,106,Graphics.LEFT|Graphics.TOP);
					g.setColor(0xffffff);
					GameCanvas.textRenderer.drawText(g,"ACROBATICS",14,30,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS LEFT/RIGHT",4,45,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"OR 4/6 TO MOVE",4,57,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS UP OR 2 TO JUMP",4,69,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS DOWN OR 8 TO CROUCH",4,81,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS AGAIN TO",4,93,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"SUSPEND",4,105,Graphics.LEFT|Graphics.TOP);
					break;
				case 1:
					GameCanvas.textRenderer.drawText(g,"STEALTH",15,31,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"WHEN SAM ICON IS DARK,",5,46,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"SAM IS INVISIBLE",5,58,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS UP OR 2 ON DARK",5,70,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"NICHE TO HIDE",5,82,Graphics.LEFT|Graphics.TOP);
					g.setColor(0xffffff);
					GameCanvas.textRenderer.drawText(g,"STEALTH",14,30,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"WHEN SAM ICON IS DARK,",4,45,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"SAM IS INVISIBLE",4,57,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS UP OR 2 ON DARK",4,69,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"NICHE TO HIDE",4,81,Graphics.LEFT|Graphics.TOP);
					break;
				case 2:
					GameCanvas.textRenderer.drawText(g,"ACTION",15,31,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS MENU RIGHT OR 5 TO",5,46,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"SHOOT",5,58,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"YOU CAN ALSO SHOOT",5,70,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"WHILE CROUCHED",5,82,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS MENU RIGHT OR 5",5,94,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"TO ACTIVATE COMPUTER",5,106,Graphics.LEFT|Graphics.TOP);
					g.setColor(0xffffff);
					GameCanvas.textRenderer.drawText(g,"ACTION",14,30,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS MENU RIGHT OR 5 TO",4,45,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"SHOOT",4,57,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"YOU CAN ALSO SHOOT",4,69,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"WHILE CROUCHED",4,81,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS MENU RIGHT OR 5",4,93,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"TO ACTIVATE COMPUTER",4,105,Graphics.LEFT|Graphics.TOP);
					break;
				case 3:
					GameCanvas.textRenderer.drawText(g,"OBJECTIVE",15,31,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS CALL KEY TO OPEN",5,46,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"THE OBJECTIVE MENU",5,58,Graphics.LEFT|Graphics.TOP);
					g.setColor(0xffffff);
					GameCanvas.textRenderer.drawText(g,"OBJECTIVE",14,30,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS CALL KEY TO OPEN",4,45,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"THE OBJECTIVE MENU",4,57,Graphics.LEFT|Graphics.TOP);
					break;
				case 4:
					GameCanvas.textRenderer.drawText(g,"INGAME MENU",15,31,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS LEFT SELECT BUTTON",5,46,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"TO OPEN THE INGAME MENU",5,58,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"AND TO SELECT AN OPTION",5,70,Graphics.LEFT|Graphics.TOP);
					g.setColor(0xffffff);
					GameCanvas.textRenderer.drawText(g,"INGAME MENU",14,30,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"PRESS LEFT SELECT BUTTON",4,45,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"TO OPEN THE INGAME MENU",4,57,Graphics.LEFT|Graphics.TOP);
					GameCanvas.textRenderer.drawText(g,"AND TO SELECT AN OPTION",4,69,Graphics.LEFT|Graphics.TOP);
					break;
				// Any other page shows only the heading and labels.
				default:
			}
		}
		
		// Key state is refreshed for code -7 before testing bits 2 and 19, which step back a page.
		GameCanvas.instance.updateKey(-7);
		if ((GameCanvas.keysPressed&(1<<2))!=0||(GameCanvas.keysPressed&(1<<19))!=0) {
			redraw=true;
			if (page==0) {
				page=-2;
				// Leaving resets page to -2 so that the next visit begins at page 0.
				GameCanvas.screenState=4;
			} else {
				page--;
			}
		} else {
			// The forward test, bits 3 and 12 after refreshing for -6, runs only when no back key
			// was seen, so one frame moves at most one page.
			GameCanvas.instance.updateKey(-6);
			if ((GameCanvas.keysPressed&(1<<3))!=0||(GameCanvas.keysPressed&(1<<12))!=0) {
				redraw=true;
				if (page==4) {
					page=-2;
					GameCanvas.screenState=4;
				} else {
					page++;
				}
			}
		}
    }
}
