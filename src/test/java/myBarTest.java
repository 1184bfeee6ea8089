/*
 * Drives the myBar sketch end to end against a child process that serves a pseudo-terminal at
 * PORT. Each test starts that process and the sketch, sends lines to the sketch, and polls sketch
 * fields until they reach the expected state. It also polls two buffers: the sketch's captured
 * stdout in printed, and the bytes the board receives, which a reader thread copies into heard.
 * playTo chains the protocol steps (start, VV, P-OK, three QQ answers) so later tests begin at a
 * chosen level, and stop restores stdout and tears down the window and the process.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;

/**
 * Plays the board against the real sketch: the board stand-in from stubs/ carries the lines over a
 * pseudo-terminal, and the sketch runs in a real window from the shipped data/.
 */
public class myBarTest {

	/**
	 * Path handed to the board script; start waits for this file to exist before the sketch is
	 * built, and the default data makes the sketch open it.
	 */
	static final String PORT = "/tmp/mybar-board";
	/**
	 * A StringBuffer, because the reader thread appends while test threads read it.
	 */
	final StringBuffer heard = new StringBuffer();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Kept so stop can put the real stdout back after start redirects it.
	 */
	final PrintStream stdout = System.out;
	Process board;
	myBar sketch;

	void start(String... options) throws Exception {
		board = new ProcessBuilder("stubs/board.sh", PORT).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		new Thread(() -> {
			try {
				// Each byte becomes one char, which matches the ASCII lines exchanged. The loop
				// ends at end of stream once stop destroys the process.
				for (int b; (b = board.getInputStream().read()) != -1;) heard.append((char) b);
			} catch (IOException e) { }
		}).start();
		await("the board's port", () -> new File(PORT).exists());
		// Redirected after the port exists and before the sketch is built, so printed holds
		// everything the sketch prints from setup on. Autoflush keeps it current for polling.
		System.setOut(new PrintStream(printed, true));
		sketch = new myBar();
		// PApplet.runSketch takes the sketch name as the last argument, so options such as the
		// --sketch-path from sketchWithPort go in front of it.
		PApplet.runSketch(PApplet.concat(options, new String[] { "myBar" }), sketch);
		// frameCount passes zero only after setup has run, so tests can read the loaded fields.
		await("setup", () -> sketch.frameCount > 0);
	}

	@After
	public void stop() throws Exception {
		System.setOut(stdout);
		if (sketch != null) {
			// The draw thread is stopped before dispose, so no further frame runs while the sketch
			// is torn down.
			sketch.getSurface().stopThread();
			sketch.dispose();
			sketch.getSurface().setVisible(false);
		}
		board.destroy();
		// waitFor lets the process exit before the next test starts another one on the same path.
		board.waitFor();
	}

	/** Sends one line as an Arduino's println does. */
	void send(String line) throws IOException {
		// The CRLF ending matches what println on the board produces.
		board.getOutputStream().write((line + "\r\n").getBytes());
		board.getOutputStream().flush();
	}

	void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 20 s. On timeout, assertTrue fails the test with the label
		// in its message.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the sketch has read every line sent so far. */
	void awaitRead() throws InterruptedException {
		// available() reaching zero only shows that the bytes left the serial buffer. Waiting for
		// two more frames gives draw time to act on them.
		await("the lines to be read", () -> sketch.myPort.available() == 0);
		int frame = sketch.frameCount;
		await("a frame", () -> sketch.frameCount > frame + 1);
	}

	int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
		// number of matches. For example, "letsgame\nletsgame\n" splits into three pieces, giving
		// 2.
		return text.split(part, -1).length - 1;
	}

	/**
	 * Each early return leaves the sketch at that level, with every earlier step confirmed.
	 */
	void playTo(int level) throws Exception {
		start();
		await("letsgame", () -> heard.indexOf("letsgame\n") >= 0);
		send("start");
		await("the game", () -> sketch.game);
		if (level == 0) return;
		send("VV,100,100,100,100,100,100,");
		await("level 1", () -> sketch.level == 1);
		if (level == 1) return;
		send("P-OK");
		await("SH parameters", () -> sketch.shParamsSetFlag);
		for (String answer : new String[] { "QQ:1", "QQ:0", "QQ:1" }) send(answer);
		await("level 2", () -> sketch.level == 2);
	}

	String sketchWithPort(String port) throws IOException {
		// Builds a temporary sketch folder with a copy of the shipped data/ in which com.txt is
		// replaced by a single port line, for example port = "/tmp/mybar-no-board";.
		Path dir = Files.createTempDirectory("mybar"), data = Files.createDirectory(dir.resolve("data"));
		for (File file : new File("data").listFiles()) Files.copy(file.toPath(), data.resolve(file.getName()));
		Files.write(data.resolve("com.txt"), ("port = \"" + port + "\";\n").getBytes());
		return "--sketch-path=" + dir;
	}

	boolean shows(int color) {
		PImage frame = sketch.get();
		// True if any one pixel of the current frame has exactly this color.
		return Arrays.stream(frame.pixels).anyMatch(p -> p == color);
	}

	@Test
	public void startReadsThePortAndLoadsTheData() throws Exception {
		start();
		assertEquals(PORT, sketch.portName);
		assertTrue(printed.toString().startsWith(PORT + "\n"));
		assertEquals(sketch.displayWidth, sketch.width);
		assertNotNull(sketch.font);
		assertTrue(sketch.background.width > 0);
		assertNotNull(sketch.fullReactorMusic);
		assertEquals("PLEASE WAIT, LOADING...", sketch.questions[3]);
	}

	@Test
	public void anEmptyPortAsksForTheBoard() throws Exception {
		start(sketchWithPort(""));
		await("frames", () -> sketch.frameCount > 5);
		assertNull(sketch.myPort);
		assertFalse(sketch.game);
		await("the message", () -> shows(sketch.color(255)));
		// Nothing reached the board, so no handshake is sent without a port.
		assertEquals("", heard.toString());
	}

	@Test
	public void aPortWithNoBoardAsksForTheBoard() throws Exception {
		start(sketchWithPort("/tmp/mybar-no-board"));
		await("the message", () -> sketch.frameCount > 5 && shows(sketch.color(255)));
		assertNull(sketch.myPort);
		assertTrue(printed.toString().contains("Error opening serial port /tmp/mybar-no-board"));
	}

	@Test
	public void handshakeRepeatsUntilTheBoardSaysStart() throws Exception {
		start();
		await("letsgame", () -> heard.indexOf("letsgame\n") >= 0);
		send("hello");
		// A line other than start makes the sketch send letsgame again.
		await("letsgame again", () -> count(heard.toString(), "letsgame\n") == 2);
		assertFalse(sketch.game);
		send("start");
		await("the game", () -> sketch.game);
		assertEquals(0, sketch.level);
		// once the game runs, a digit no longer selects a port
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '3', '3'));
		// Waiting for the printed 3 shows the key was handled before portSelected is checked.
		await("the key", () -> printed.toString().endsWith("3\n"));
		assertEquals(-1, sketch.portSelected);
	}

	@Test
	public void levelZeroWaitsForAllReactorsAtFullPower() throws Exception {
		playTo(0);
		send("VV,100,50,100,100,100,7,");
		await("the values", () -> sketch.values[1] == 50);
		assertArrayEquals(new int[] { 100, 50, 100, 100, 100, 7 }, Arrays.copyOf(sketch.values, 6));
		assertFalse(sketch.delay);
		// a short VV line and a line of another kind are ignored
		send("VV,1");
		send("XX,100,100,100,100,100,100,");
		awaitRead();
		// The ignored lines left values[5] at 7 and the level at 0.
		assertEquals(7, sketch.values[5]);
		assertEquals(0, sketch.level);
		long sent = System.currentTimeMillis();
		send("VV,100,100,100,100,100,100,");
		await("level 1", () -> sketch.level == 1);
		// The level changes at least 2 s after the full-power line.
		assertTrue(System.currentTimeMillis() - sent >= 2000);
		assertTrue(sketch.fullReactorMusic.isPlaying());
		await("next", () -> heard.toString().endsWith("next"));
	}

	@Test
	public void levelOneConfirmsTheShParameters() throws Exception {
		playTo(1);
		awaitRead();
		assertFalse(sketch.shParamsSetFlag);
		send("P-OK");
		await("SH parameters", () -> sketch.shParamsSetFlag);
		await("the second next", () -> count(heard.toString(), "next") == 2);
	}

	@Test
	public void levelOneAsksThreeQuestions() throws Exception {
		playTo(1);
		send("P-OK");
		await("SH parameters", () -> sketch.shParamsSetFlag);
		send("QQ:1");
		send("QQ:0");
		await("two answers", () -> sketch.questCount == 2);
		long sent = System.currentTimeMillis();
		// no colon counts as NO; a fourth answer changes nothing
		send("QQ");
		send("QQ:1");
		awaitRead();
		assertEquals(1, sketch.level);
		assertArrayEquals(new String[] { "LOAD \"X4544\" PROTOCOL?  YES", "INITIATE EXTRA X-RAY PROTECTION?  NO",
				"BLOCK MODULE #102-4?  NO", "PLEASE WAIT, LOADING..." }, sketch.questions);
		assertEquals(3, sketch.questCount);
		PImage before = sketch.background;
		await("level 2 over its background", () -> sketch.level == 2 && sketch.background != before);
		assertTrue(System.currentTimeMillis() - sent >= 2000);
		assertTrue(printed.toString().contains("level1 passed\n"));
	}

	@Test
	public void levelTwoRunsThreeStepsThenShutsDown() throws Exception {
		playTo(2);
		BooleanSupplier[] steps = { () -> sketch.level2step == 1, () -> sketch.level2step == 2, () -> sketch.level == 3 };
		long step = System.currentTimeMillis();
		for (BooleanSupplier next : steps) {
			await("the next step", next);
			// Each step, including the shutdown into level 3, comes at least 2.9 s after the one
			// before it.
			assertTrue(System.currentTimeMillis() - step >= 2900);
			step = System.currentTimeMillis();
		}
		assertEquals(3, sketch.level);
		// Red text appears, and the corner pixel at (2, 2) shows the gray background.
		await("red text on gray", () -> shows(sketch.color(255, 0, 26)) && sketch.get(2, 2) == sketch.color(53, 53, 54));
		Thread.sleep(500);
		// Still level 3 half a second later, so level 3 is where the sequence stops.
		assertEquals(3, sketch.level);
	}

	@Test
	public void digitKeysSelectAPortBeforeTheGame() throws Exception {
		start(sketchWithPort(""));
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '5', '5'));
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'a', 'A'));
		// The non-digit 'a' prints -1 but leaves the earlier selection of 5 in place.
		await("the keys", () -> printed.toString().endsWith("5\n-1\n"));
		assertEquals(5, sketch.portSelected);
	}
}
