/*
 * Exercises FourierAnalyzer end to end, with capture fed by the one-second tone that writeTone
 * creates once for all tests. Each test opens the window through start, which waits for a first
 * image and spectrum. It then acts through mouse events, menu listeners and paint calls, all run
 * on the event dispatch thread, and reads fields or pixel colours of fa.image. After each test,
 * stop pauses capture and disposes the window. The last two tests run the program in a child JVM
 * and judge it by its output and by whether it ends within 30 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program on the capture stand-in from stubs/, which plays a 1000 Hz sine written here.
 */
public class FourierAnalyzerTest
{
	/**
	 * Expected pixel colours for a live curve and for saved overlay data. They are compared
	 * against getRGB with the alpha byte masked off.
	 */
	static final int RED = 0xFF0000, OVERLAY = 0x9696FF;
	static File wav;
	FourierAnalyzer fa;

	@BeforeClass
	public static void writeTone() throws Exception
	{
		wav = File.createTempFile("tone", ".wav");
		wav.deleteOnExit();
		// The tone has 44100 frames of 16-bit signed mono at 44100 Hz, which is one second, or
		// 44.1 samples per period of the 1000 Hz sine at amplitude 10000.
		byte[] b = new byte[2 * 44100];
		for (int i = 0; i < 44100; i++)
		{
			short s = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
			// The low byte goes first because the AudioFormat below is little-endian (bigEndian
			// false).
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat af = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), af, 44100), AudioFileFormat.Type.WAVE, wav);
		// This is set before any FourierAnalyzer exists, so the capture line that the program
		// opens later plays this file.
		System.setProperty("capture.file", wav.getPath());
	}

	void start() throws Exception
	{
		fa = new FourierAnalyzer();
		// Waits for a positive bin spacing as well as an image, because later tests divide by
		// frequency.dres.
		waitFor(() -> fa.image != null && fa.frequency.dres > 0);
	}

	@After
	public void stop() throws Exception
	{
		if (fa == null)
			return;
		// Capture is paused before the window is disposed on the event thread.
		fa.pause = true;
		EventQueue.invokeAndWait(fa::dispose);
		Thread.sleep(300); // lets the capture thread close its line
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 20 ms, in the loop's update clause, and fails with "timed out" once 10
		// seconds pass.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Paints the canvas through the program's own paint and returns its off-screen image. */
	BufferedImage paint() throws Exception
	{
		// The 1x1 graphics only gives paint something to draw on. The test then reads fa.image,
		// which paint fills.
		EventQueue.invokeAndWait(() -> fa.ac.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()));
		return (BufferedImage) fa.image;
	}

	static int count(BufferedImage im, int rgb, int y0, int y1)
	{
		// Counts the pixels in rows y0 to y1 - 1 whose colour without alpha equals rgb.
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < im.getWidth(); x++)
				if ((im.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	void mouse(int id, int x, int modifiers) throws Exception
	{
		// Every event is at y = 10 with a click count of 1. Only a press names BUTTON1; moves and
		// exits carry NOBUTTON.
		EventQueue.invokeAndWait(() -> fa.ac.dispatchEvent(new MouseEvent(fa.ac, id, System.currentTimeMillis(), modifiers, x, 10, 1, false, id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON)));
	}

	void choose(MenuItem item) throws Exception
	{
		// Calls the item's listeners directly with an ACTION_PERFORMED event, as choosing the item
		// from the menu would.
		EventQueue.invokeAndWait(() -> {
			for (ActionListener l : item.getActionListeners())
				l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
		});
	}

	@Test
	public void showsWaveformAndSpectrumPeakAtTheInputFrequency() throws Exception
	{
		start();
		assertEquals("Fourier Analyzer", fa.getTitle());
		assertEquals(600, fa.getWidth());
		assertEquals(500, fa.getHeight());
		float[] spectrum = fa.frequency.data;
		// The search starts at bin 1, skipping the constant term, and stops at half the length.
		// The peak bin times dres must lie within one bin of 1000 Hz.
		int peak = 1;
		for (int k = 1; k < spectrum.length / 2; k++)
			if (spectrum[k] > spectrum[peak])
				peak = k;
		assertEquals(1000, peak * fa.frequency.dres, fa.frequency.dres);
		BufferedImage im = paint();
		// The waveform fills the upper half of the canvas and the spectrum the lower half, and
		// each must show more than 100 red pixels.
		int half = fa.acSize.height / 2;
		assertTrue(count(im, RED, 0, half) > 100);
		assertTrue(count(im, RED, half, im.getHeight()) > 100);
	}

	@Test
	public void pointerReadsBothCurvesUntilItLeaves() throws Exception
	{
		start();
		fa.pause = true;
		Thread.sleep(500); // capture has stopped, so only the pointer repaints
		// Picks the pixel whose frequency is about 1000 Hz, given that the axis starts at 20 Hz
		// with one bin per pixel. With dres = 44100/8192 ≈ 5.38 Hz, x = round(980 / 5.38) = 182.
		int x = Math.round((1000 - 20) / fa.frequency.dres);
		mouse(MouseEvent.MOUSE_MOVED, x, 0);
		assertEquals(1000, fa.frequency.getXValue(x), fa.frequency.dres);
		assertTrue(fa.frequency.getValue(x) > 10 * fa.frequency.getValue(x + 100));
		// On the waveform graph, one pixel is one sample, so pixel x lies at x·1000/44100 ms.
		assertEquals(x * 1000f / 44100, fa.waveform.getXValue(x), 1e-3);
		// A band of six rows just above the middle of the canvas, where white pointer text must
		// appear and later vanish.
		int y = fa.acSize.height / 2 - 12;
		waitFor(() -> count((BufferedImage) fa.image, 0xFFFFFF, y, y + 6) > 0);
		mouse(MouseEvent.MOUSE_EXITED, x, 0);
		waitFor(() -> count((BufferedImage) fa.image, 0xFFFFFF, y, y + 6) == 0);
	}

	@Test
	public void clickPausesAndNextClickResumes() throws Exception
	{
		start();
		mouse(MouseEvent.MOUSE_PRESSED, 10, InputEvent.BUTTON1_DOWN_MASK);
		assertTrue(fa.pause);
		Thread.sleep(500);
		float[] frozen = fa.waveform.data;
		Thread.sleep(500);
		// While paused, waveform.data must still be the same array object after another 500 ms.
		assertSame(frozen, fa.waveform.data);
		mouse(MouseEvent.MOUSE_PRESSED, 10, InputEvent.BUTTON1_DOWN_MASK);
		assertFalse(fa.pause);
		waitFor(() -> fa.waveform.data != frozen);
		mouse(MouseEvent.MOUSE_PRESSED, 10, InputEvent.BUTTON1_DOWN_MASK);
		// Two presses in quick succession, pause then resume, must still leave exactly one capture
		// thread, and that thread must keep delivering data.
		mouse(MouseEvent.MOUSE_PRESSED, 10, InputEvent.BUTTON1_DOWN_MASK); // while capture waits in read
		LongSupplier threads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof FourierAnalyzer.AudioThread).count();
		waitFor(() -> threads.getAsLong() == 1);
		Thread.sleep(500);
		assertEquals(1, threads.getAsLong());
		float[] last = fa.waveform.data;
		waitFor(() -> fa.waveform.data != last); // and it captures
	}

	@Test
	public void waveformMaximumMenu() throws Exception
	{
		start();
		choose(fa.mw20);
		paint();
		// With mw20 selected, the right edge of the waveform reads 20. The default gives one
		// sample, 1000/44100 ms, per pixel.
		assertEquals(20, fa.waveform.getXValue(fa.waveform.width), 1e-3);
		choose(fa.mwdefault);
		paint();
		assertEquals(1000f / 44100, fa.waveform.getXValue(1), 1e-6);
	}

	@Test
	public void frequencyMaximumMenu() throws Exception
	{
		start();
		choose(fa.mf5000);
		paint();
		// With mf5000 selected, the spectrum axis runs from 20 Hz at the left edge to 5000 Hz at
		// the right.
		assertEquals(20, fa.frequency.getXValue(0), 1e-3);
		assertEquals(5000, fa.frequency.getXValue(fa.frequency.width), 1e-2);
		choose(fa.mfdefault);
		paint();
		assertEquals(20 + 44100f / 8192, fa.frequency.getXValue(1), 1e-3);
	}

	@Test
	public void frequencyScaleMenu() throws Exception
	{
		start();
		fa.pause = true;
		Thread.sleep(500);
		choose(fa.mflogscl);
		paint();
		// On the log scale, yscale must be a power of ten spanning at least two decades.
		double decades = Math.log10(fa.frequency.yscale);
		assertTrue(decades >= 2);
		assertEquals(Math.rint(decades), decades, 1e-3);
		choose(fa.mflinear);
		paint();
		float max = 0;
		for (int x = 0; x < fa.frequency.width; x++)
			max = Math.max(max, fa.frequency.getValue(x));
		// On the linear scale, the largest visible value must fill the plot height, which is the
		// graph height less the 36 rows kept for labels.
		assertEquals(max, fa.frequency.yscale * (fa.frequency.height - 36), max * 1e-4);
	}

	@Test
	public void savedDataStaysAsOverlayUntilCleared() throws Exception
	{
		start();
		choose(fa.mosave);
		float[] live = fa.waveform.data;
		// Saving does not stop capture, and the saved curve stays drawn in the overlay colour over
		// the waveform half.
		waitFor(() -> fa.waveform.data != live); // capture goes on
		assertTrue(fa.frequency.boverlay);
		assertTrue(count(paint(), OVERLAY, 0, fa.acSize.height / 2) > 100);
		choose(fa.moclear);
		assertEquals(0, count(paint(), OVERLAY, 0, fa.acSize.height));
	}

	@Test
	public void resizeRedrawsBothGraphs() throws Exception
	{
		start();
		EventQueue.invokeAndWait(() -> fa.setSize(800, 700));
		waitFor(() -> fa.frequency.width > 600); // handleResize sizes it last
		assertEquals(fa.acSize.width, fa.waveform.width);
		// The frequency graph gets the remaining rows, so an odd canvas height gives it the extra
		// row.
		assertEquals(fa.acSize.height - fa.acSize.height / 2, fa.frequency.height);
		assertEquals(fa.acSize.width, paint().getWidth());
	}

	/** Started in a child JVM: closes the window once capture runs. */
	public static class Close
	{
		public static void main(String[] args) throws Exception
		{
			FourierAnalyzer fa = new FourierAnalyzer();
			Thread.sleep(1000);
			// After a second of capture, a WINDOW_CLOSING event is posted on the event thread, as
			// a click on the close box would send.
			EventQueue.invokeLater(() -> fa.dispatchEvent(new WindowEvent(fa, WindowEvent.WINDOW_CLOSING)));
		}
	}

	static String runChild(String... args) throws Exception
	{
		File out = File.createTempFile("child", ".log");
		out.deleteOnExit();
		// The child uses the same java binary and class path as this JVM, followed by the given
		// arguments.
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// A child that has not ended after 30 seconds is killed, and the test fails.
		if (!p.waitFor(30, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail("the program did not end");
		}
		return new String(Files.readAllBytes(out.toPath()));
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception
	{
		String out = runChild("-Dcapture.file=" + wav.getPath(), Close.class.getName());
		// The child must end without printing any exception while closing.
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void withoutCaptureLineTheExceptionIsPrintedAndTheProgramEnds() throws Exception
	{
		// Without capture.file the capture line cannot open. The program must print the
		// LineUnavailableException and still end.
		String out = runChild("FourierAnalyzer");
		assertTrue(out, out.contains("LineUnavailableException"));
	}
}
