/*
 * Shows live microphone input as a waveform in the upper half of a window and its FFT amplitude
 * spectrum in the lower half. An AudioThread reads 16-bit mono samples, trims each block to a
 * power-of-two length, transforms it with FFT and hands both arrays to two Graph objects, then
 * requests a repaint. AudioCanvas draws both graph images and a mouse read-out into an off-screen
 * image and copies it to the screen. Mouse presses either toggle capture or open a popup menu
 * whose items change the graphs' axes, scale and saved overlay.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

public class FourierAnalyzer extends Frame implements ActionListener, ComponentListener, MouseListener, MouseMotionListener, WindowListener
{
	/**
	 * Frames requested per read; with two bytes per frame the read buffer holds 16384 bytes.
	 */
	final int datalength = 8192;
	/**
	 * Bytes per sample; the decoding loop reads this many bytes per frame, matching the 16-bit
	 * format opened in AudioThread.
	 */
	final int framesize = 2;
	final int samplingfreq = 44100;
	/**
	 * Read by the capture thread on each loop pass and flipped by mouse presses on the event
	 * thread, hence volatile.
	 */
	volatile boolean pause = false;
	// The one thread that may capture; a thread that a newer one replaces leaves its loop.
	volatile AudioThread capture;
	/**
	 * Mouse x on the canvas, or -1 when the pointer is outside and no read-out is drawn.
	 */
	int xmouse = -1;

	AudioCanvas ac;
	Dimension acSize;
	/**
	 * Off-screen buffer the size of the canvas; null until the canvas first has a non-zero size.
	 */
	Image image;

	Graph waveform;
	Graph frequency;

	PopupMenu popup;
	MenuItem mwdefault, mw10, mw20, mw50;
	MenuItem mfdefault, mf2000, mf5000, mf10000, mflinear, mflogscl;
	MenuItem mosave, moclear;

	public static void main(String[] args)
	{
		new FourierAnalyzer();
	}

	public FourierAnalyzer()
	{
		super("Fourier Analyzer");

		add(popup = new PopupMenu());
		popup.add(mwdefault = new MenuItem("Set Waveform Maximum to Default"));
		popup.add(mw10 = new MenuItem("Set Waveform Maximum to 10 ms"));
		popup.add(mw20 = new MenuItem("Set Waveform Maximum to 20 ms"));
		popup.add(mw50 = new MenuItem("Set Waveform Maximum to 50 ms"));
		popup.add(mfdefault = new MenuItem("Set Frequency Maximum to Default"));
		popup.add(mf2000 = new MenuItem("Set Frequency Maximum to 2000 Hz"));
		popup.add(mf5000 = new MenuItem("Set Frequency Maximum to 5000 Hz"));
		popup.add(mf10000 = new MenuItem("Set Frequency Maximum to 10000 Hz"));
		popup.add(mflinear = new MenuItem("Set Frequency Scale to Linear"));
		popup.add(mflogscl = new MenuItem("Set Frequency Scale to Logarithmic (dB)"));
		popup.add(mosave = new MenuItem("Save Data"));
		popup.add(moclear = new MenuItem("Clear Saved Data"));

		mwdefault.addActionListener(this);
		mw10.addActionListener(this);
		mw20.addActionListener(this);
		mw50.addActionListener(this);
		mfdefault.addActionListener(this);
		mf2000.addActionListener(this);
		mf5000.addActionListener(this);
		mf10000.addActionListener(this);
		mflinear.addActionListener(this);
		mflogscl.addActionListener(this);
		mosave.addActionListener(this);
		moclear.addActionListener(this);

		add(ac = new AudioCanvas(this));
		ac.setBackground(Color.black);
		ac.setForeground(Color.white);
		ac.addComponentListener(this);
		ac.addMouseListener(this);
		ac.addMouseMotionListener(this);
		addWindowListener(this);

		waveform = new Graph(this);
		waveform.setXAxis(0, 0, true, true, false, true, "ms");
		// The y range spans a signed 16-bit sample: 256^2/2 = 32768, so -32768 to 32768.
		waveform.setYAxis(-(float) Math.pow(256, framesize) / 2, (float) Math.pow(256, framesize) / 2, true, true, false, false, "");
		frequency = new Graph(this);
		frequency.setXAxis(20, 20, true, true, false, true, "Hz");
		frequency.setYAxis(0, 0, true, true, false, false, "");

		setSize(600, 500);
		// If the canvas is still 0 by 0 here, image stays null and painting is skipped until
		// componentResized runs.
		handleResize();
		// The first capture thread starts only after the window is shown; capture is still null,
		// so it has no predecessor to wait for.
		show();

		(capture = new AudioThread(this)).start();
	}

	public void handleResize()
	{
		acSize = ac.getSize();
		if (acSize.width > 0 && acSize.height > 0)
		{
			// A new image is made on each non-empty resize so the buffer matches the canvas.
			image = createImage(acSize.width, acSize.height);
			waveform.setSize(acSize.width, acSize.height / 2);
			// The frequency graph takes the remainder, so a height of 451 splits into 225 and 226
			// rows.
			frequency.setSize(acSize.width, acSize.height - acSize.height / 2);
		}
	}

	public void update(Graphics g)
	{
		ac.repaint();
	}

	public void paint(Graphics g)
	{
		ac.repaint();
	}

	public void actionPerformed(ActionEvent e)
	{
		// The menu labels show that (0, 0) and (20, 20) select the default maximum.
		if (e.getSource() == mwdefault)
			waveform.setXMinMax(0, 0);
		else if (e.getSource() == mw10)
			waveform.setXMinMax(0, 10);
		else if (e.getSource() == mw20)
			waveform.setXMinMax(0, 20);
		else if (e.getSource() == mw50)
			waveform.setXMinMax(0, 50);
		else if (e.getSource() == mfdefault)
			frequency.setXMinMax(20, 20);
		else if (e.getSource() == mf2000)
			frequency.setXMinMax(20, 2000);
		else if (e.getSource() == mf5000)
			frequency.setXMinMax(20, 5000);
		else if (e.getSource() == mf10000)
			frequency.setXMinMax(20, 10000);
		else if (e.getSource() == mflinear)
			frequency.setYLogScale(false);
		else if (e.getSource() == mflogscl)
			frequency.setYLogScale(true);
		else if (e.getSource() == mosave)
		{
			waveform.saveOverlay();
			frequency.saveOverlay();
		}
		else if (e.getSource() == moclear)
		{
			waveform.hideOverlay();
			frequency.hideOverlay();
		}
		// Repaints so the change shows even while capture is paused and no new data arrives.
		ac.repaint();
	}

	public void componentShown(ComponentEvent e)
	{
		ac.repaint();
	}

	public void componentResized(ComponentEvent e)
	{
		handleResize();
		ac.repaint(50); // schedule at least 1 repaint due to resize
	}

	public void componentHidden(ComponentEvent e)
	{
	} // nothing

	public void componentMoved(ComponentEvent e)
	{
	} // nothing

	public void mouseDragged(MouseEvent e)
	{
		mouseMoved(e);
	}

	public void mouseExited(MouseEvent e)
	{
		xmouse = -1;
		ac.repaint(50); // clears the read-out, also while capture is paused
	}

	public void mouseMoved(MouseEvent e)
	{
		xmouse = e.getX();
		ac.repaint(50); // schedule repaint on mouse move or drag
	}

	public void mouseClicked(MouseEvent e)
	{
	} // nothing

	public void mouseEntered(MouseEvent e)
	{
	} // nothing

	public void mousePressed(MouseEvent e)
	{ // handle popup menu, start and stop
		// A button-3 press also opens the menu, and the return keeps it from toggling capture.
		if (e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
		{
			popup.show(e.getComponent(), e.getX(), e.getY());
			return;
		}
		// Any other press toggles capture; resuming starts a new AudioThread, which waits until the
		// old one, perhaps still blocked in read, has left its loop and closed its line.
		pause = !pause;
		// Pausing needs nothing more here: the running thread sees pause after its current read
		// returns and closes its line.
		if (!pause)
			(capture = new AudioThread(this)).start();
	}

	public void mouseReleased(MouseEvent e)
	{
	} // nothing

	static class AudioThread extends Thread
	{
		byte[] temp;
		float[] wdata, fdata;

		private final FourierAnalyzer analyzer;
		Thread previous;

		AudioThread(FourierAnalyzer analyzer)
		{
			this.analyzer = analyzer;
			// The constructor runs before the caller assigns capture, so this reads the thread
			// being replaced, or null for the first one.
			previous = analyzer.capture;

			// Room for datalength frames of framesize bytes: 8192 * 2 = 16384 bytes.
			temp = new byte[analyzer.framesize * analyzer.datalength];
		}

		public void run()
		{
			try
			{
				// The old line is closed before this one opens; then the old thread is let go.
				if (previous != null)
					previous.join();
				previous = null;
				// 44100 Hz, 16-bit, one channel, signed, little-endian, the byte order the
				// decoding below relies on.
				AudioFormat af = new AudioFormat(analyzer.samplingfreq, 16, 1, true, false);
				TargetDataLine tdl = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, af));
				tdl.open(af);
				tdl.start();
				// Runs until a click sets pause or a newer thread takes over; the line is then
				// stopped and closed, and the next click starts a new thread that opens its own line.
				while (!analyzer.pause && analyzer.capture == this)
				{
					int count = tdl.read(temp, 0, temp.length);
					if (count > 0)
					{
						int n = 1;
						// Finds the largest power of two not above the frame count, which
						// FFT.complex relies on: 16384 bytes give 8192 frames and n = 8192, while
						// 3000 bytes give 1500 frames and n = 1024.
						for (int len = count / analyzer.framesize; len >= n * 2; n *= 2)
							;
						wdata = new float[n];
						for (int k = 0; k < analyzer.framesize; k++)
						{
							// Byte k of a frame weighs 256^k: 1 for the low byte, 256 for the high
							// byte.
							float b = (float) Math.pow(256, k);
							for (int i = 0; i < n; i++)
							{
								// little-endian: only the most significant byte carries the sign
								byte raw = temp[i * analyzer.framesize + k];
								// For example, bytes 0x34 then 0xFF give 52 + (-1) * 256 = -204.
								wdata[i] += (k < analyzer.framesize - 1 ? raw & 0xFF : raw) * b;
							}
						}
						fdata = new float[n];
						FFT.transform(wdata, fdata);
						// Samples are 1000/44100, about 0.0227 ms, apart on the time axis.
						analyzer.waveform.setData(wdata, 0, 1000f / analyzer.samplingfreq);
						// Bins are samplingfreq / n apart, e.g. 44100 / 8192, about 5.38 Hz.
						analyzer.frequency.setData(fdata, 0, (float) analyzer.samplingfreq / n);
						analyzer.ac.repaint();
					}
				}
				// Reached once the loop ends, so the next thread's join returns only after this
				// line is closed.
				tdl.stop();
				tdl.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, such as no capture line being available, ends the whole program
				// after printing the trace.
				System.exit(0);
			}
		}
	}

	public void windowClosing(WindowEvent e)
	{							 // handle closing
		// Exiting also ends any capture thread, which is not a daemon and would otherwise keep the
		// JVM running.
		dispose();
		System.exit(0);
	}

	public void windowClosed(WindowEvent e)
	{
	} // nothing

	public void windowOpened(WindowEvent e)
	{
	} // nothing

	public void windowIconified(WindowEvent e)
	{
	} // nothing

	public void windowDeiconified(WindowEvent e)
	{
	} // nothing

	public void windowActivated(WindowEvent e)
	{
	} // nothing

	public void windowDeactivated(WindowEvent e)
	{
	} // nothing

	static class AudioCanvas extends Canvas
	{
		private final FourierAnalyzer analyzer;

		AudioCanvas(FourierAnalyzer analyzer)
		{
			this.analyzer = analyzer;
		}

		/**
		 * Skips the default clearing, since paint covers the whole area from the off-screen image.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		public void paint(Graphics g)
		{
			if (analyzer.image == null)
				return; // frame not ready
			// Everything is drawn into the off-screen image first and copied to the screen in one
			// drawImage at the end.
			Graphics ig = analyzer.image.getGraphics();
			ig.setColor(getBackground());
			ig.fillRect(0, 0, analyzer.acSize.width, analyzer.acSize.height);
			ig.drawImage(analyzer.waveform.getImage(), 0, 0, this);
			// The frequency graph starts at half the canvas height, matching the split in
			// handleResize.
			ig.drawImage(analyzer.frequency.getImage(), 0, analyzer.acSize.height / 2, this);
			ig.setColor(getForeground());
			if (analyzer.xmouse != -1)
			{
				// Each read-out sits just above the bottom of its graph; time is rounded to two
				// decimals, amplitude to a whole number, frequency to whole hertz and magnitude to
				// three decimals.
				ig.drawString("time: " + Math.round(analyzer.waveform.getXValue(analyzer.xmouse) * 100) / 100f + " ms, " + "amplitude: " + Math.round(analyzer.waveform.getValue(analyzer.xmouse)), 0, analyzer.acSize.height / 2 - 5);
				ig.drawString("frequency: " + Math.round(analyzer.frequency.getXValue(analyzer.xmouse)) + " Hz, " + "magnitude: " + Math.round(analyzer.frequency.getValue(analyzer.xmouse) * 1000) / 1000f, 0, analyzer.acSize.height - 5);
				// A small X, 7 pixels across, marks the graph point under the mouse.
				int wpoint = analyzer.waveform.getCoordinate(analyzer.xmouse);
				ig.drawLine(analyzer.xmouse - 3, wpoint - 3, analyzer.xmouse + 3, wpoint + 3);
				ig.drawLine(analyzer.xmouse - 3, wpoint + 3, analyzer.xmouse + 3, wpoint - 3);
				// Offset by half the height because the frequency image is drawn in the lower
				// half.
				int fpoint = analyzer.frequency.getCoordinate(analyzer.xmouse) + analyzer.acSize.height / 2;
				ig.drawLine(analyzer.xmouse - 3, fpoint - 3, analyzer.xmouse + 3, fpoint + 3);
				ig.drawLine(analyzer.xmouse - 3, fpoint + 3, analyzer.xmouse + 3, fpoint - 3);
			}
			g.drawImage(analyzer.image, 0, 0, this);
		}
	}
}
