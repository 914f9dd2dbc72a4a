/*
 * Draws a menu as a translucent box over the game, with a main page, options, a language list,
 * help and an about page. Each key press and each draw first rebuilds the label and action arrays
 * from the canvas's current settings, so a toggled item shows its new text at once. Keys move a
 * wrapping selection or choose an item: page items switch the page here, and any other item leaves
 * a number that the caller collects once through getAction. setStyle must run before layout,
 * because layout fills the box image with the box colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	// The pages of the menu.
	private static final int PAGE_MAIN = 0;
	private static final int PAGE_OPTIONS = 1;
	private static final int PAGE_LANGUAGE = 2;
	private static final int PAGE_HELP = 3;
	private static final int PAGE_ABOUT = 4;
	
	// Items that open a page instead of reporting an action.
	private static final int OPEN_OPTIONS = -2;
	private static final int OPEN_LANGUAGE = -3;
	private static final int OPEN_HELP = -4;
	private static final int OPEN_ABOUT = -5;
	
	private GameCanvas canvas = null;
	private TextRenderer font = null;
	
	// One row of the translucent box, drawn over the whole area.
	private Image boxRow = null;
	private int boxColour, barColour, spacing;
	
	private int x, y, width, height;
	
	/**
	 * gameMenu builds the short pause list; items adds the second main item; langMenu starts on
	 * the language page and stops back from leaving it; langConfigured offers the language item
	 * among the options.
	 */
	private boolean gameMenu, items, langMenu, langConfigured;
	
	private int page = PAGE_MAIN;
	private int selection = 0;
	
	// Where the shown help page starts in the help text.
	private int helpStart = 0;
	
	// The chosen action, until it is read.
	private int action = -1;
	
	// The labels and actions of the current page.
	private String[] labels = new String[6];
	private int[] actions = new int[6];
	private int count = 0;
	
	public final boolean setStyle(TextRenderer font, int boxColour, int barColour, int spacing)
	{
		if(font == null || spacing < 0)
			return false;
		
		this.font = font;
		this.boxColour = boxColour;
		this.barColour = barColour;
		this.spacing = spacing;
		
		return true;
	}
	
	public final boolean layout(GameCanvas canvas, int x, int y, int w, int h, boolean gameMenu, boolean items, boolean langMenu, boolean langConfigured)
	{
		if(canvas == null || w <= 0 || h <= 0)
			return false;
		
		this.canvas = canvas;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.gameMenu = gameMenu;
		this.items = items;
		this.langMenu = langMenu;
		this.langConfigured = langConfigured;
		
		int[] row = new int[w];
		
		for(int i = 0; i < w; i++)
			row[i] = boxColour;
		
		// The last argument keeps the alpha byte of boxColour, so a partly transparent colour lets
		// the game show through the box.
		boxRow = Image.createRGBImage(row, w, 1, true);
		
		page = langMenu ? PAGE_LANGUAGE : PAGE_MAIN;
		selection = 0;
		action = -1;
		
		return true;
	}
	
	private void add(int label, int action)
	{
		add(StringTable.strings[label], action);
	}
	
	private void add(String label, int action)
	{
		labels[count] = label;
		actions[count] = action;
		count++;
	}
	
	// Builds the items of the current page from the game's settings,
	// in the current language.
	private void build()
	{
		count = 0;
		
		if(page == PAGE_LANGUAGE)
		{
			for(int i = 10; i <= 14; i++)
				add(i, i);
		}
		else if(page == PAGE_OPTIONS || gameMenu)
		{
			if(gameMenu)
				add(1, 1);
			
			// Each toggle's label shows the current setting, while its action names the opposite
			// one: with effects on, the label is 2 and choosing it reports 3.
			add(canvas.isEffectsOn() ? 2 : 3, canvas.isEffectsOn() ? 3 : 2);
			add(canvas.isSoundOn() ? 16 : 15, canvas.isSoundOn() ? 15 : 16);
			
			if(gameMenu)
			{
				add(22, 9);
				return;
			}
			
			int difficulty = canvas.getDifficulty();
			// The action moves to the next difficulty: 0 gives 7, 1 gives 8, and 2 wraps to 6.
			add(StringTable.strings[28] + " " + StringTable.strings[29 + difficulty], 6 + (difficulty + 1) % 3);
			
			if(langConfigured)
				add(19, OPEN_LANGUAGE);
			
			// Action 17 is both reported to the caller and, in choose, returns to the main page.
			add(24, 17);
		}
		else
		{
			add(0, 0);
			
			if(items)
				add(1, 1);
			
			add(18, OPEN_OPTIONS);
			add(4, OPEN_HELP);
			add(5, OPEN_ABOUT);
			add(21, 9);
		}
		
		if(selection >= count)
			selection = 0;
	}
	
	private void open(int page)
	{
		this.page = page;
		selection = 0;
		helpStart = 0;
	}
	
	// Goes back a level: from a page to the main menu, from the
	// options' language list to the options; the pause menu continues.
	private void back()
	{
		// In the pause menu, back reports action 1, the same as its first item; on the main page,
		// or on the language page shown at first start, it does nothing.
		if(gameMenu)
			action = 1;
		else if(page == PAGE_OPTIONS)
		{
			action = 17;
			open(PAGE_MAIN);
		}
		else if(page == PAGE_LANGUAGE && !langMenu)
			open(PAGE_OPTIONS);
		else if(page == PAGE_HELP || page == PAGE_ABOUT)
			open(PAGE_MAIN);
	}
	
	private void choose()
	{
		if(page == PAGE_HELP)
		{
			String text = StringTable.strings[39];
			
			// Measure the page shown to find where the next one starts.
			helpStart = font.drawParagraph(null, text, x, y, width, height, helpStart, text.length() - helpStart);
			
			// A returned start of 0 leaves help for the main page.
			if(helpStart == 0)
				open(PAGE_MAIN);
			return;
		}
		
		if(page == PAGE_ABOUT)
		{
			open(PAGE_MAIN);
			return;
		}
		
		int chosen = actions[selection];
		
		if(chosen == OPEN_OPTIONS)
			open(PAGE_OPTIONS);
		else if(chosen == OPEN_LANGUAGE)
			open(PAGE_LANGUAGE);
		else if(chosen == OPEN_HELP)
			open(PAGE_HELP);
		else if(chosen == OPEN_ABOUT)
			open(PAGE_ABOUT);
		else
		{
			// Every other item, including a language, is reported; a language picked from the
			// options goes back to the options page.
			action = chosen;
			
			if(chosen == 17)
				open(PAGE_MAIN);
			else if(page == PAGE_LANGUAGE && !langMenu)
				open(PAGE_OPTIONS);
		}
	}
	
	public final void handleKey(int key)
	{
		if(canvas == null)
			return;
		
		// Rebuilding first makes count and actions match the settings as they are now, even if one
		// changed since the last draw.
		build();
		
		if(key == KeyConfig.getFireKey() || key == KeyConfig.getYesKey() || key == KeyConfig.getSelectKey() || key == KeyConfig.getAltFireKey())
		{
			choose();
			return;
		}
		
		if(key == KeyConfig.getNoKey() || key == KeyConfig.getAltNoKey())
		{
			back();
			return;
		}
		
		// Help and about ignore the arrows, and an empty page would make the modulo below divide
		// by zero.
		if(page == PAGE_HELP || page == PAGE_ABOUT || count == 0)
			return;
		
		int gameAction = canvas.getGameAction(key);
		
		// The selection wraps: with five items, UP from 0 gives (0 + 5 - 1) % 5 = 4.
		if(gameAction == Canvas.UP)
			selection = (selection + count - 1) % count;
		else if(gameAction == Canvas.DOWN)
			selection = (selection + 1) % count;
	}
	
	public final int getAction()
	{
		int chosen = action;
		
		action = -1;
		
		return chosen;
	}
	
	/**
	 * The width and height parameters are the screen's and place only the soft-key labels; the box
	 * uses the fields.
	 */
	public final void draw(Graphics g, int width, int height)
	{
		if(canvas == null)
			return;
		
		build();
		
		for(int row = 0; row < this.height; row++)
			g.drawImage(boxRow, x, y + row, Graphics.TOP | Graphics.LEFT);
		
		int charWidth = font.getCharWidth();
		int lineHeight = font.getCharHeight() + font.getLineSpacing();
		
		if(page == PAGE_HELP)
		{
			String text = StringTable.strings[39];
			
			font.drawParagraph(g, text, x, y, this.width, this.height, helpStart, text.length() - helpStart);
		}
		else if(page == PAGE_ABOUT)
		{
			int top = y + (this.height >> 1) - (lineHeight * 3 >> 1);
			
			for(int i = 0; i < 3; i++)
				font.drawAppInfo(g, StringTable.strings[47 + i], x, top + i * lineHeight, this.width, lineHeight);
		}
		else
		{
			int itemHeight = font.getCharHeight() + spacing;
			// The items are centred as a block: five items of height 20 in a box 200 high start at
			// y + 100 - 50.
			int top = y + (this.height >> 1) - (count * itemHeight >> 1);
			
			g.setColor(barColour & 0xFFFFFF);
			g.fillRect(x, top + selection * itemHeight, this.width, itemHeight);
			
			for(int i = 0; i < count; i++)
			{
				font.drawString(g, labels[i], x + (this.width >> 1) - (labels[i].length() * charWidth >> 1),
								top + i * itemHeight + (spacing >> 1));
			}
		}
		
		String select = StringTable.strings[25];
		String back = StringTable.strings[24];
		int bottom = height - lineHeight;
		
		font.drawString(g, select, 0, bottom);
		font.drawString(g, back, width - back.length() * charWidth, bottom);
	}
}
