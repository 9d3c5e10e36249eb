/*
 * JUnit tests that boot HelloMIDlet once per class in MicroEmulator's headless runner and drive it
 * through the emulator's key and pointer entry points. They then read the game's board array and
 * canvas fields back. startPhone keeps the shared MIDlet, canvas and display handles. newGame
 * resets the board, cursor and static zoom before each test. Tests often write stones straight
 * into midlet.board and then fire at the cursor so that the computer's reply or a win alert
 * follows. sync and waitFor make the asynchronous event queue and the thinking thread
 * deterministic enough to assert on.
 */
package igs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 每个功能一个测试：在 MicroEmulator 的无界面手机里启动 HelloMIDlet，按键和点击走手机的事件入口。
 */
public class GameTest {

	static HelloMIDlet midlet;
	static BoardCanvas canvas;
	static DisplayAccess phone;
	/**
	 * Counted right after launch, before any newGame clears the board, so start() can check that
	 * the game really opens empty.
	 */
	static int stonesAtStart;

	@BeforeClass
	public static void startPhone() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "igs.HelloMIDlet" });
		midlet = (HelloMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.boardCanvas;
		phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
		stonesAtStart = count(ThinkThread.userSide) + count(ThinkThread.computerSide);
	}

	/** 等上一局的提示和电话的思考结束，清空棋盘，光标回到 (7,7) */
	@Before
	public void newGame() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				// Both conditions are needed because the previous test may leave an Alert showing
				// or the computer still thinking.
				return phone.getCurrent() == canvas && canvas.side == ThinkThread.userSide;
			}
		});
		sync();
		canvas.clearBoard();
		canvas.cursorX = 7;
		canvas.cursorY = 7;
		// perBox is static, so zoom and settings changes would leak into later tests without this
		// reset.
		BoardCanvas.perBox = 6;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			// Fails the test once 20000 ms pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** 等手机的事件队列把之前的按键都处理完 */
	static void sync() throws InterruptedException {
		// A one-element array lets the anonymous Runnable set a flag that the final local still
		// reaches.
		final boolean[] done = { false };
		// callSerially runs the Runnable serialized with event callbacks, so when done[0] flips,
		// the key events queued before it have been handled.
		midlet.display.callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	static void press(int gameAction) throws InterruptedException {
		phone.keyPressed(canvas.getKeyCode(gameAction));
		sync();
	}

	/** 用户在光标处落子，等电话回应 */
	static void play(int x, int y) throws InterruptedException {
		canvas.cursorX = x;
		canvas.cursorY = y;
		press(Canvas.FIRE);
		// side returns to userSide only after the computer has answered.
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.side == ThinkThread.userSide;
			}
		});
	}

	static int count(int side) {
		int n = 0;
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++)
				if (midlet.board[x][y] == side)
					n++;
		return n;
	}

	static String waitForAlert() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return phone.getCurrent() instanceof Alert;
			}
		});
		return ((Alert) phone.getCurrent()).getString();
	}

	@Test
	public void start() {
		assertSame(canvas, phone.getCurrent());
		assertEquals(0, stonesAtStart);
		assertEquals(ThinkThread.userSide, canvas.side);
	}

	@Test
	public void cursor() throws Exception {
		press(Canvas.RIGHT);
		press(Canvas.DOWN);
		assertEquals(8, canvas.cursorX);
		assertEquals(8, canvas.cursorY);
		press(Canvas.LEFT);
		press(Canvas.UP);
		assertEquals(7, canvas.cursorX);
		assertEquals(7, canvas.cursorY);
		for (int i = 0; i < 10; i++) {
			// Ten repeats from (7,7) would reach x=17 and y=-3, but the cursor stops at the board
			// edges, giving (14,0).
			phone.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
			phone.keyRepeated(canvas.getKeyCode(Canvas.UP));
		}
		sync();
		assertEquals(14, canvas.cursorX);
		assertEquals(0, canvas.cursorY);

		// 数字键 2 8 4 6：上下左右
		phone.keyPressed(Canvas.KEY_NUM8);
		phone.keyPressed(Canvas.KEY_NUM8);
		phone.keyPressed(Canvas.KEY_NUM2);
		phone.keyPressed(Canvas.KEY_NUM4);
		phone.keyPressed(Canvas.KEY_NUM4);
		phone.keyPressed(Canvas.KEY_NUM6);
		// From (14,0): two 8s move down to y=2, the 2 moves up to y=1, two 4s move left to x=12
		// and the 6 moves right to x=13.
		sync();
		assertEquals(13, canvas.cursorX);
		assertEquals(1, canvas.cursorY);
	}

	@Test
	public void tap() throws Exception {
		// 棋盘比屏幕小时靠右下角，交叉点 i 画在 (1 + i) * perBox
		int left = canvas.getWidth() - 16 * 6, top = canvas.getHeight() - 16 * 6;
		// 点在格子外（左上的黑底、右边的棋盘边）：光标不动，不落子
		phone.pointerPressed(0, 0);
		// At perBox 6 the last intersection, 14, sits at offset (1+14)*6 = 90, so offset 95 is
		// past it.
		phone.pointerPressed(left + 16 * 6 - 1, top + (1 + 11) * 6);
		sync();
		assertEquals(7, canvas.cursorX);
		assertEquals(7, canvas.cursorY);
		// Offset (18,72) divided by 6 gives (3,12), which maps to intersection (2,11).
		phone.pointerPressed(left + (1 + 2) * 6, top + (1 + 11) * 6);
		waitFor(new Condition() {
			public boolean holds() {
				// A tap is not followed by sync, so this waits for the computer's stone as well as
				// the turn.
				return canvas.side == ThinkThread.userSide && count(ThinkThread.computerSide) == 1;
			}
		});
		assertEquals(ThinkThread.userSide, midlet.board[2][11]);
		assertEquals(1, count(ThinkThread.userSide));
	}

	@Test
	public void play() throws Exception {
		play(7, 7);
		assertEquals(ThinkThread.userSide, midlet.board[7][7]);
		assertEquals(1, count(ThinkThread.computerSide));
		// After replying, the cursor sits on the computer's new stone, next to the user's.
		assertEquals(ThinkThread.computerSide, midlet.board[canvas.cursorX][canvas.cursorY]);
		assertTrue(Math.abs(canvas.cursorX - 7) <= 1 && Math.abs(canvas.cursorY - 7) <= 1);

		press(Canvas.FIRE); // 光标在电话的子上
		// Firing on an occupied point places nothing and leaves the turn with the user.
		assertEquals(1, count(ThinkThread.userSide));
		assertEquals(1, count(ThinkThread.computerSide));
		assertEquals(ThinkThread.userSide, canvas.side);
	}

	@Test
	public void phoneBlocksFourAndPrefersItsOwnFive() throws Exception {
		// 用户在边上连成四个，只有 (4,7) 能挡
		for (int x = 0; x < 3; x++)
			midlet.board[x][7] = ThinkThread.userSide;
		midlet.board[10][10] = ThinkThread.computerSide;
		// (0..3,7) makes four against the left edge, so (4,7) is the only open end.
		play(3, 7);
		assertEquals(ThinkThread.computerSide, midlet.board[4][7]);

		// 用户又连成四个，但电话自己也有四个：先连成五个，不去挡
		for (int y = 0; y < 4; y++)
			midlet.board[14][y] = ThinkThread.computerSide;
		for (int x = 0; x < 3; x++)
			midlet.board[x][12] = ThinkThread.userSide;
		canvas.cursorX = 3;
		canvas.cursorY = 12;
		// The computer already holds (14,0..3), so (14,4) finishes its five rather than blocking
		// at (4,12).
		phone.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		waitFor(new Condition() {
			public boolean holds() {
				return midlet.board[14][4] == ThinkThread.computerSide;
			}
		});
		assertEquals("电话赢了", waitForAlert());
		waitFor(new Condition() { // 提示过后棋盘清空，用户先走
			public boolean holds() {
				return canvas.side == ThinkThread.userSide;
			}
		});
		assertEquals(0, count(ThinkThread.userSide) + count(ThinkThread.computerSide));
	}

	@Test
	public void zoom() throws Exception {
		phone.keyPressed(Canvas.KEY_NUM9);
		sync();
		// Each 9 adds one to perBox. Ten 7s from 7 stop at the lower bound of 1.
		assertEquals(7, BoardCanvas.perBox);
		for (int i = 0; i < 10; i++)
			phone.keyPressed(Canvas.KEY_NUM7);
		sync();
		assertEquals(1, BoardCanvas.perBox);

		// 放大到棋盘比屏幕大，光标在右下角时棋盘卷动，红色光标仍在屏幕上
		canvas.cursorX = 14;
		canvas.cursorY = 14;
		for (int i = 0; i < 19; i++)
			phone.keyPressed(Canvas.KEY_NUM9);
		sync();
		// Nineteen 9s from 1 give 20.
		assertEquals(20, BoardCanvas.perBox);
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image screen = Image.createImage(w, h);
		phone.paint(screen.getGraphics());
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, 0, 0, w, h);
		boolean cursorSeen = false;
		for (int i = 0; i < rgb.length; i++)
			cursorSeen |= (rgb[i] & 0xFFFFFF) == 0xFF0000;
		assertTrue(cursorSeen);
	}

	@Test
	public void settings() throws Exception {
		BoardCanvas.perBox = 11;
		// Pausing writes the settings. Record 1 begins with perBox as a DataOutput int.
		MIDletBridge.getMIDletAccess().pauseApp();
		RecordStore rs = RecordStore.openRecordStore("igsClient", false);
		assertEquals(11, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
		rs.closeRecordStore();
		BoardCanvas.perBox = 6;
		// Reading the record back restores 11 over the 6 set just before.
		midlet.loadSettings();
		assertEquals(11, BoardCanvas.perBox);
	}

	@Test
	public void win() throws Exception {
		for (int x = 0; x < 4; x++)
			midlet.board[x][7] = ThinkThread.userSide;
		canvas.cursorX = 4;
		canvas.cursorY = 7;
		// (0..4,7) completes the user's five.
		phone.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertEquals("你赢了", waitForAlert());
		assertEquals(0, count(ThinkThread.userSide) + count(ThinkThread.computerSide));
		assertEquals(ThinkThread.userSide, canvas.side);
	}

	@Test
	public void toInt() {
		// Only the digits are kept, in order: "game 12a3" gives 123.
		assertEquals(123, HelloMIDlet.toInt("game 12a3"));
	}
}
