/*
 * Owns the display, the shared board array and the single BoardCanvas, and shows the canvas on
 * start. The cell size BoardCanvas.perBox is kept in record 1 of the "igsClient" record store. It
 * is loaded in the constructor and saved on pause and destroy. alarm shows a timed alert and
 * blocks the calling thread for that long.
 */
package igs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class HelloMIDlet extends MIDlet {

	public Display display;
	volatile byte[][] board;
	BoardCanvas boardCanvas;

	Image icon;
	OutputStream os;
	public boolean stopped = false;

	public void loadSettings() {
		try {
			// Any failure, including a new store with no record 1, is printed and leaves perBox at
			// its default.
			RecordStore rs = RecordStore.openRecordStore("igsClient", true);
			byte[] buf = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);
			BoardCanvas.perBox = dis.readInt();
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public HelloMIDlet() {
		display = Display.getDisplay(this);

		// A 19x19 array is allocated, though the canvas reads and writes only 15x15 of it.
		board = new byte[19][];
		for (int x = 0; x < 19; x++)
			board[x] = new byte[19];
		try {
			icon = Image.createImage("/icons/Icon.png");
		} catch (IOException ex) {
		}

		boardCanvas = new BoardCanvas(board, this);
		// The user moves first.
		boardCanvas.side = ThinkThread.userSide;
		loadSettings();
	}

	void alarm(String message, AlertType alrt) {
		alarm(message, alrt, 1000);
	}

	void alarm(String message, AlertType alrt, int wait) {
		Alert alert = new Alert("注意");
		alert.setString(message);
		alert.setType(alrt);
		alert.setTimeout(wait);
		alrt.playSound(display);
		display.setCurrent(alert);
		try {
			// The caller is held until the alert's timeout has passed.
			Thread.currentThread().sleep(wait);
		} catch (Exception e) {
		}
	}

	public void playSound() {
		try {
			Manager.playTone(60, 50, 100);
		} catch (Exception ex) {
			AlertType.INFO.playSound(display);
		}
		try {
			Thread.currentThread().sleep(60);
		} catch (Exception e) {
		}
	}

	public void startApp() {
		playSound();
		display.setCurrent(boardCanvas);
	}

	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("igsClient", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(BoardCanvas.perBox);
			byte[] buf = baos.toByteArray();
			try {
				// Updating record 1 fails in a store that lacks it, and adding creates it instead;
				// the first record added to a store gets ID 1, which loadSettings reads.
				rs.setRecord(1, buf, 0, buf.length);
			} catch (InvalidRecordIDException ex) {
				rs.addRecord(buf, 0, buf.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void pauseApp() {
		saveSettings();
	}

	/**
	 * Keeps only the decimal digits and joins them, so "g12-3" gives 123 and a string with no
	 * digits gives 0.
	 */
	public static int toInt(Object gameName) {
		String s = gameName.toString();
		int r = 0;
		final int len = s.length();
		for (int i = 0; i < len; ++i) {
			final char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				r = r * 10 + (c - '0');
			}
		}
		return r;
	}

	public void destroyApp(boolean unconditional) {
		saveSettings();
	}

}
