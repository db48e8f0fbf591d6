/*
 * Full-screen canvas that routes painting and key input for the game. paint picks a drawing
 * routine from Game's current state, falls back to RaceView.paint, and overlays any caption.
 * trackMemory swaps RaceView's loaded resources whenever the state changes, then advances it. Key
 * events pass through a letter-to-keypad remap table built by the constructor and come out as
 * small game codes in a shared buffer ended by -1. wrapText computes line-start offsets for a
 * bitmap font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
{

	/**
	 * minKey and maxKey bound keyMap, which is indexed by key code minus minKey and holds
	 * Integer.MIN_VALUE where a code has no replacement.
	 */
	private static int minKey;
	private static int maxKey;
	private static int[] keyMap;
	// pairs of (key code, replacement key code): letter keys remapped onto the numeric keypad
	private static final int[] keyPairs = { 'm', KEY_NUM0, 'r', KEY_NUM1, 't', KEY_NUM2, 'y', KEY_NUM3, 'f', KEY_NUM4, 'g', KEY_NUM5, 'h', KEY_NUM6, 'v', KEY_NUM7, 'b', KEY_NUM8, 'n', KEY_NUM9, 'u', KEY_STAR, 'j', KEY_POUND };

	private static MenuModel scene;

	private static int loadedState;

	public static BitmapFont defaultFont;

	public GameView()
	{
		super(false);
		setFullScreenMode(true);
		initKeyMap();
		loadedState = -1;
		scene = null;
		RaceView.initTables();
	}

	public static void drawFrame(Graphics g)
	{
		RaceView.drawBackdrop(g);
		RaceView.drawTitle(g, Game.getPageTitle());
		RaceView.paint(g, Game.getRaceState());
		RaceView.drawSoftKeys(g, Game.okLabel, null);
	}

	public void paint(Graphics g)
	{
		if(Game.getMenu() != scene)
			scene = Game.getMenu();
		
		// Any exception while drawing is swallowed, so a failing frame is simply left partly
		// drawn.
		try
		{
			int state = Game.getState();

			drawScene(g, state);
			
			String caption;
			if((caption = Game.getCaption()) != null)
				RaceView.drawTextBox(g, caption);
		}
		catch(Throwable th) { }
	}
	
	public final void drawScene(Graphics g, int state)
	{
		switch(state)
		{
		case 0:
			drawLoading(g);
			return;

		case 1:
		case 2:
			MenuModel menu = Game.getMenu();
			
			RaceView.drawBackdrop(g);
			RaceView.drawTitle(g, menu.title);
			RaceView.drawMenu(g, menu);
			RaceView.drawSoftKeys(g, Game.okLabel, Game.exitLabel);
			return;

		case 20:
			drawFrame(g);
			return;
		
		case 3:
			// A true result from drawSplash is what tells Game the splash has finished.
			if(RaceView.drawSplash(g))
				Game.splashDone();
			
			return;

		case 30:
			RaceView.drawBackdrop(g);
			RaceView.drawTitle(g, Game.getText(36));
			RaceView.drawTextBox(g, Game.getText(66));
			RaceView.drawSoftKeys(g, Game.okLabel, Game.backLabel);
			return;
		}
		
		// States with no case here are drawn by RaceView.paint.
		RaceView.paint(g, state);
	}

	public static void drawLoading(Graphics g)
	{
		// The loading screen assumes a 320x240 area and puts the text's bottom edge on the
		// vertical centre.
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		
		String caption;

		g.setColor(0xffffff);
		if((caption = Game.getText(69)) != null)
			g.drawString(caption, 320 / 2, 240 / 2, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	public static void trackMemory(int elapsed)
	{
		if(Game.stateChanged())
		{
			// The previous state's level is unloaded before the new one loads, so both are never
			// held at once. loadedState starts at -1 before any level is loaded.
			RaceView.unload(loadedState);
			RaceView.load(Game.getState());
			
			System.gc();

			loadedState = Game.getState();
		}
		
		RaceView.update(Game.getState(), elapsed);
	}
	
	/**
	 * Splits text into lines no wider than maxWidth, storing the start offset of each line in wrap.
	 * 
	 * @return number of entries written, or a value greater than wrap.length if wrap was too small
	 */
	public static int wrapText(String text, BitmapFont font, short[] wrap, int maxWidth)
	{
		int spcWidth = font.charWidth(' ');
		
		// The first line always starts at offset 0, so wrap needs at least one slot.
		wrap[0] = 0;
		
		int wrapCount = 1;
		int lineLen = 0;
		int pos = 0, endL, endW, len = text.length(), width;
		
		while(pos < len && wrapCount < wrap.length)
		{			
			endL = text.indexOf('\n', pos);
			endW = text.indexOf(' ', pos);
			if(endW == -1)
				endW = len;
			
			// A newline before the next space ends the line: the text up to it still gets an
			// overflow break if too wide, then a forced break follows at the character after the
			// newline.
			if(endL != -1 && endL < endW)
			{
				if(lineLen + font.substringWidth(text, pos, endL - pos) > maxWidth)
					wrap[wrapCount++] = (short)pos;
				
				pos = endL + 1;
				lineLen = 0;
				
				// The overflow break above may have taken the last free slot.
				if(wrapCount < wrap.length)
					wrap[wrapCount++] = (short)pos;
			}
			else
			{
				width = font.substringWidth(text, pos, endW - pos);
				
				// A word breaks before itself when line, word and one space reach maxWidth; with
				// maxWidth 50, space 4, lineLen 40 and word 8, 52 >= 50 breaks and lineLen
				// restarts at 12.
				if(lineLen + width + spcWidth >= maxWidth)
				{
					wrap[wrapCount++] = (short)pos;
					
					lineLen = 0;
				}
				
				// For the last word endW is len, so pos becomes len + 1 and the final entry below
				// stores len as the text's end.
				pos = endW + 1;
				lineLen += (width + spcWidth);
			}
		}
		
		// Returning one more than wrapCount guarantees a result greater than wrap.length,
		// signalling the caller to retry with a larger array.
		if(wrapCount >= wrap.length)
			return wrapCount + 1;
		
		if(lineLen > 0)
			wrap[wrapCount++] = (short)(pos - 1);
		
		return wrapCount;
	}
	
	/**
	 * Shared by press and release, so each mapKey result is overwritten by the next key event;
	 * three slots fit a digit code, a game-action code and the -1 terminator.
	 */
	private static int[] keyBuf = new int[3];
	
	public void keyPressed(int keyCode)
	{
		Game.keysPressed(mapKey(keyCode, keyBuf));
	}
	
	public void keyReleased(int keyCode)
	{
		Game.keysReleased(mapKey(keyCode, keyBuf));
	}

	private static boolean paused = false;
	
	/**
	 * The paused flag makes repeated hide notifications stop sound and call AppState.onHide only
	 * once until showNotify clears it.
	 */
	public synchronized void hideNotify()
	{
		if(paused)
			return;
		paused = true;
		
		if(Game.soundEnabled)
			SoundManager.stop();
		
		AppState.onHide();
		super.hideNotify();
	}
	
	public synchronized void showNotify()
	{
		paused = false;

		Game.resume();
		super.showNotify();
	}
	
	private int[] mapKey(int sourceKey, int[] codes)
	{		
		if(keyMap != null && sourceKey >= minKey && sourceKey <= maxKey)
		{
			int i = sourceKey - minKey;
			
			int mapped;
			if((mapped = keyMap[i]) != Integer.MIN_VALUE)
				sourceKey = mapped;
		}
		
		int index = 0;

		boolean useGameAction;
		
		// Digit keys yield 0 to 9 and are still checked for a game action, so one press can
		// produce two codes.
		if(sourceKey >= KEY_NUM0 && sourceKey <= KEY_NUM9)
		{
			codes[index++] = sourceKey - KEY_NUM0;
			
			useGameAction = true;
		}
		else
		{
			useGameAction = false;
			
			switch(sourceKey)
			{
			case KEY_STAR:
				codes[index++] = 18;
				break;
				
			case KEY_POUND:
				codes[index++] = 19;
				break;
				
			case -8:
				codes[index++] = 17;
				break;
				
			case -7:
				codes[index++] = 12;
				break;

			case -6:
				codes[index++] = 11;
				break;
				
			default:
				useGameAction = true;
				break;
			}
		}
		
		if(useGameAction)
		{
			switch(getGameAction(sourceKey))
			{
			case DOWN:
				codes[index++] = 14;
				
				break;
				
			case LEFT:
				codes[index++] = 15;
				
				break;
				
			case RIGHT:
				codes[index++] = 16;
				
				break;
				
			case UP:
				codes[index++] = 13;
				
				break;
				
			case FIRE:
				codes[index++] = 10;
				
				break;
				
			default:
				break;
			}
		}
		
		// The terminator is written only when fewer than three codes were produced.
		if(index < codes.length)
			codes[index] = -1;
		
		return codes;
	}
	
	private static void initKeyMap()
	{
		// Fewer than two entries means no pair exists, so remapping is disabled.
		if(keyPairs == null || keyPairs.length < 2)
		{
			keyMap = null;
			return;
		}
		
		minKey = keyPairs[0];
		maxKey = minKey;
		
		for(int i = 0, key; i < keyPairs.length; i += 2)
		{
			if((key = keyPairs[i]) < minKey)
				minKey = key;
			
			if(key > maxKey)
				maxKey = key;
		}
		
		// For the current pairs the keys span 'b' (98) to 'y' (121), giving a 24-entry table.
		int n = maxKey - minKey + 1;
		
		keyMap = new int[n];
		
		int i;
		
		for(i = 0; i < n; i++)
			keyMap[i] = Integer.MIN_VALUE;
		
		int key;
		int index;
		
		for(i = 0; i < keyPairs.length; i += 2)
		{
			if((index = (key = keyPairs[i])) < minKey || index > maxKey)
				continue;
			
			index -= minKey;
			
			keyMap[index] = keyPairs[i + 1];
		}
	}
}
