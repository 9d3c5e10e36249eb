/*
 * Draws a 15x15 five-in-a-row board on a MIDP canvas and turns keys and taps into cursor moves,
 * zoom changes and the user's stone placements. keyPressed is the hub: pointerPressed moves the
 * cursor and then forwards a FIRE key, and keyRepeated forwards arrow repeats. A placement writes
 * into the shared board array and hands the turn to the computer side. It then runs checkWin and
 * starts a ThinkThread on the same array. paint centres the view on the cursor using the static
 * cell size perBox, which HelloMIDlet saves and restores.
 */
package igs;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 棋盘
 */
public class BoardCanvas extends Canvas implements CommandListener {

	private Command gotoMainFormCommand;
	private Command passCommand;
	private Command doneCommand;
	private Command undoCommand;
	private Command resignCommand;

	/**
	 * 棋盘 0:空，1白，2黑
	 */
	byte[][] board;
	/**
	 * 棋子数
	 */
	int stepIndex = 0;
	/** *指向主的引用 */
	HelloMIDlet midlet;
	/**
	 * 棋局名
	 */
	int gameName = 0;
	/**
	 * 行走方 1:白方 2:黑方
	 */
	int side = 0;
	/**
	 * 黑方游戏名
	 */
	String blackName = "";
	/**
	 * 黑方所需时间
	 */
	int blackTime = 0;
	/**
	 * 黑方步数
	 */
	int blackStep = 0;

	/**
	 * 白方游戏名
	 */
	String whiteName = "";
	/**
	 * 白方所需时间
	 */
	int whiteTime = 0;
	/**
	 * 白方步数
	 */
	int whiteStep = 0;
	/**
	 * 棋局信息
	 */
	String gameInfo = "";

	/**
	 * Eight step vectors, one per compass direction, where dxs[i] pairs with dys[i]; opposite
	 * directions both appear, so checkWin scans each line both ways.
	 */
	static final int[] dxs = { 1, 1, 0, -1, -1, -1, 0, 1 };
	static final int[] dys = { 0, 1, 1, 1, 0, -1, -1, -1 };

	public void setSide(int side) {
		this.side = side;
	}

	/**
	 * Only the 15x15 corner is cleared, so a larger array passed in keeps its outer cells
	 * untouched.
	 */
	public void clearBoard() {

		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++)
				board[x][y] = 0;
		stepIndex = 0;

	}

	/**
	 * The array is shared with the caller and wiped here, so any stones already in it are lost.
	 */
	public BoardCanvas(byte[][] board, HelloMIDlet midlet) {
		this.board = board;
		this.midlet = midlet;
		clearBoard();
	}

	/**
	 * 检查以 (cursorX, cursorY) 为中心的八个方向上是否已有五子相连
	 */
	public void checkWin(byte[][] board, int cursorX, int cursorY) {

		// For each direction this builds a 12-cell string starting 6 steps behind the cursor. For
		// example, cursor (7,7) with direction (1,0) covers x = 1..12 on row 7, and a run of five
		// M or W in any string ends the game.
		try {
			StringBuffer sb = new StringBuffer();
			boolean blackIsWin = false;
			boolean whiteIsWin = false;
			byte computerSide = ThinkThread.computerSide;

			for (int i = 0; i < dxs.length; i++) {
				final int sx = dxs[i];
				final int sy = dys[i];

				sb.delete(0, sb.length());

				// M:电脑子 W:玩家子 .:空 X:棋盘外
				for (int x = cursorX - 6 * sx, y = cursorY - 6 * sy, j = 0; j < 12; j++, x += sx, y += sy) {
					char c;
					if (x < 0 || x >= 15 || y < 0 || y >= 15)
						c = 'X';
					else if (board[x][y] == 0)
						c = '.';
					else if (board[x][y] == computerSide)
						c = 'M';
					else if (board[x][y] == (3 - computerSide))
						c = 'W';
					else
						c = 'X';
					sb.append(c);
				}
				final String line = sb.toString();
				// Because of the else, a string with five computer stones never also flags the
				// user. Five computer stones set whiteIsWin and five user stones set blackIsWin,
				// whatever values the two sides hold.
				if (line.indexOf("MMMMM") >= 0) {
					whiteIsWin = true;
				} else if (line.indexOf("WWWWW") >= 0) {
					blackIsWin = true;
				}
			}

			// After either result the board is wiped and the turn goes back to the user.
			if (whiteIsWin) {
				midlet.alarm("电话赢了", AlertType.INFO, 1000);
				clearBoard();
				side = ThinkThread.userSide;
			}
			if (blackIsWin) {
				midlet.alarm("你赢了", AlertType.INFO, 1000);
				clearBoard();
				side = ThinkThread.userSide;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public void commandAction(Command command, Displayable disp) {
	}

	public void paint(Graphics g) {
		int y, x;
		// 背影
		g.setColor(blackColor);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		// The min keeps any gap from opening at the top-left, and the max stops the far edge
		// pulling inside the screen. With width 176, perBox 20 and cursorX 7: min(88-140,0) = -52,
		// then max(-52,176-320) = -52. When the board is narrower than the screen, the max wins
		// and the board sits against the right or bottom edge.
		int left = Math.min(g.getClipWidth() / 2 - cursorX * perBox, 0);
		int top = Math.min(g.getClipHeight() / 2 - cursorY * perBox, 0);
		left = Math.max(left, g.getClipWidth() - 16 * perBox);
		top = Math.max(top, g.getClipHeight() - 16 * perBox);

		g.translate(left, top);
		int startX = 0;
		int startY = 0;
		int endX = 15;
		int endY = 15;

		g.setColor(boardColor);
		g.fillRect(0, 0, 16 * perBox, 16 * perBox);

		// 画棋盘
		g.setColor(blackColor);
		// Lines fall at multiples of perBox from 1 to 15, leaving a one-cell margin inside the
		// 16-cell fill.
		for (int i = startX; i < endX; i++)
			g.drawLine((1 + i) * perBox, perBox, (1 + i) * perBox, 15 * perBox);
		for (int i = startY; i < endY; i++)
			g.drawLine(perBox, (1 + i) * perBox, 15 * perBox, (1 + i) * perBox);
		// 画下子
		for (x = startX; x < endX; x++) {
			for (y = startY; y < endY; y++) {
				switch (board[x][y]) {
				case 1:
					g.setColor(whiteColor);
					// Each stone is a circle perBox-1 wide whose box starts half a cell before the
					// intersection at (x+1)*perBox, which centres it there.
					g.fillArc(x * perBox + (perBox + 1) / 2, y * perBox + (perBox + 1) / 2, perBox - 1, perBox - 1, 0,
							360);
					g.setColor(borderColor);
					g.drawArc(x * perBox + (perBox + 1) / 2, y * perBox + (perBox + 1) / 2, perBox - 1, perBox - 1, 0,
							360);
					break;
				case 2:
					g.setColor(blackColor);
					g.fillArc(x * perBox + (perBox + 1) / 2, y * perBox + (perBox + 1) / 2, perBox - 1, perBox - 1, 0,
							360);
					g.setColor(borderColor);
					g.drawArc(x * perBox + (perBox + 1) / 2, y * perBox + (perBox + 1) / 2, perBox - 1, perBox - 1, 0,
							360);
					break;
				}
			}
		}

		x = cursorX;
		y = cursorY;
		// 画光标
		g.setColor(255, 0, 0);
		// The cursor is a cell-sized square with both diagonals, centred on the same intersection
		// a stone would use.
		g.drawRect(x * perBox + perBox / 2, y * perBox + perBox / 2, perBox,
				perBox);
		g.drawLine(x * perBox + perBox / 2, y * perBox + perBox / 2, x * perBox
				+ perBox * 3 / 2, y * perBox + perBox * 3 / 2);
		g.drawLine(x * perBox + perBox * 3 / 2, y * perBox + perBox / 2, x * perBox
				+ perBox / 2, y * perBox + perBox * 3 / 2);
		
		g.translate(-left, -top);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		g.setFont(font);
		// 信息画在光标对面的角上
		int startDrawX = 0;
		int startDrawY = 0;
		int anchor = 0;
		// Text is anchored to the corner away from the cursor: a cursor in the first ten columns
		// puts it on the right edge, otherwise on the left, and rows work the same way.
		if (cursorX < 10) {
			anchor |= Graphics.RIGHT;
			startDrawX = g.getClipWidth();
		} else {
			anchor |= Graphics.LEFT;
		}
		if (cursorY < 10) {
			anchor |= Graphics.BOTTOM;
			startDrawY = g.getClipHeight();
		} else {
			anchor |= Graphics.TOP;
		}
		g.translate(startDrawX, startDrawY);
		
		// Drawing the text in black at four one-pixel offsets and then in red on top gives an
		// outline that reads over any background.
		g.setColor(blackColor);
		g.drawString(gameInfo, 1, 0, anchor);
		g.drawString(gameInfo, 0, 1, anchor);
		g.drawString(gameInfo, -1, 0, anchor);
		g.drawString(gameInfo, 0, -1, anchor);
		g.setColor(255, 0, 0);
		g.drawString(gameInfo, 0, 0, anchor);
	}

	/**
	 * Only arrow repeats are forwarded, so holding 7, 9 or FIRE does not repeat zoom or placement.
	 */
	protected void keyRepeated(int keyCode) {
		switch (this.getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.DOWN:
		case Canvas.RIGHT:
		case Canvas.LEFT:
			this.keyPressed(keyCode);
		}
	}

	int cursorX = 0;
	int cursorY = 0;

	/**
	 * These are the same clamped offsets as paint, computed from getWidth/getHeight, so the tap
	 * maps onto the cell currently shown.
	 */
	protected void pointerPressed(int x, int y) {
		int left = Math.min(getWidth() / 2 - cursorX * perBox, 0);
		int top = Math.min(getHeight() / 2 - cursorY * perBox, 0);
		left = Math.max(left, getWidth() - 16 * perBox);
		top = Math.max(top, getHeight() - 16 * perBox);

		// 点在棋盘格子外：不动
		if (x < left || y < top || x - left - perBox / 2 >= 15 * perBox || y - top - perBox / 2 >= 15 * perBox)
			return;
		// Subtracting half a cell makes a tap pick the nearest intersection. For example, with
		// perBox 6 and left 0, x = 40 gives (40-0-3)/6 = 6.
		cursorX = (x - left - perBox / 2) / perBox;
		cursorY = (y - top - perBox / 2) / perBox;
		repaint();
		// A tap counts as moving the cursor and then pressing FIRE.
		keyPressed(getKeyCode(Canvas.FIRE));
	}

	protected void keyPressed(int keyCode) {
		// Keys with no game action fall back to their raw code, so both arrows and number keys
		// 2/4/6/8 move the cursor, clamped to 0..14.
		switch (this.getGameAction(keyCode) == 0 ? keyCode : this.getGameAction(keyCode)) {
		case Canvas.UP:
		case KEY_NUM2:
			if (cursorY > 0)
				cursorY--;
			break;
		case Canvas.DOWN:
		case KEY_NUM8:
			if (cursorY < 14)
				cursorY++;
			break;

		case Canvas.LEFT:
		case KEY_NUM4:
			if (cursorX > 0)
				cursorX--;
			break;
		case Canvas.RIGHT:
		case KEY_NUM6:
			if (cursorX < 14)
				cursorX++;
			break;

		case Canvas.FIRE:
			// A stone is placed only on the user's turn and on an empty cell. side flips before
			// the win check, which may set it back.
			if (side == ThinkThread.userSide && board[cursorX][cursorY] == 0) {
				board[cursorX][cursorY] = ThinkThread.userSide;
				side = ThinkThread.computerSide;
				repaint();
				checkWin(board, cursorX, cursorY);
				// A new ThinkThread is started on the same board for every placement.
				ThinkThread t = new ThinkThread(board, this);
				t.start();
			}
			break;
		}

		// Zoom works on the raw key code, apart from the first switch: 7 shrinks perBox down to a
		// floor of 1, and 9 grows it with no upper limit.
		switch (keyCode) {
		case KEY_NUM7:
			if (perBox > 1)
				perBox--;
			break;
		case KEY_NUM9:
			perBox++;
			break;
		}
		repaint();
	}

	/*
	 * 每格宽度（像素）
	 */
	public static int perBox = 6;
	// 棋盘颜色及黑白子颜色
	static final int borderColor = 0x400000; // 边框颜色
	static final int whiteColor = 0xFFFFFF; // 白子颜色
	static final int blackColor = 0x000000; // 黑子颜色
	static final int boardColor = 0xF9A902; // 游戏板颜色
}
