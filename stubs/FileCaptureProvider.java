// Stand-in for a microphone, for machines without a sound device: a Java Sound mixer whose
// TargetDataLine plays the WAV file named by the system property capture.file, over and over,
// in real time, converted to the format that the line is opened with.
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileCaptureProvider extends MixerProvider
{
	static final Mixer.Info MIXER = new Mixer.Info("File capture", "stubs", "Plays capture.file as a capture line", "1.0") {};
	static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, new AudioFormat(44100, 16, 1, true, false));

	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { MIXER }; }
	public Mixer getMixer(Mixer.Info info) { return new FileMixer(); }

	static class FileMixer implements Mixer
	{
		public Mixer.Info getMixerInfo() { return MIXER; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[] { LINE }; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
		/**
		 * Returns a new line for any info, whereas a Java Sound mixer throws
		 * IllegalArgumentException for a line it does not support.
		 */
		public Line getLine(Line.Info info) { return new FileLine(); }
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	static class FileLine implements TargetDataLine
	{
		AudioFormat format;
		AudioInputStream in;
		boolean running;

		public void open(AudioFormat format) throws LineUnavailableException
		{
			this.format = format;
			in = openFile();
		}

		AudioInputStream openFile() throws LineUnavailableException
		{
			String name = System.getProperty("capture.file");
			if (name == null)
				throw new LineUnavailableException("no capture line: the system property capture.file names no WAV file");
			try
			{
				return AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
			}
			catch (Exception e)
			{
				throw (LineUnavailableException) new LineUnavailableException("cannot capture from " + name + ": " + e).initCause(e);
			}
		}

		/**
		 * Fills len bytes, starting the file again at its end, and returns no sooner than the
		 * frames would take to record.
		 */
		public int read(byte[] b, int off, int len)
		{
			if (!running || in == null)
				return 0;
			// The stub does not check len against the frame size, whereas TargetDataLine.read
			// throws IllegalArgumentException when len is not a whole number of frames.
			long due = System.nanoTime() + (long) (1e9 * (len / format.getFrameSize()) / format.getFrameRate());
			try
			{
				for (int n = 0, count; n < len; n += Math.max(count, 0))
					if ((count = in.read(b, off + n, len - n)) < 0)
					{
						in.close();
						in = openFile();
					}
				for (long wait; (wait = due - System.nanoTime()) > 0;)
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
			catch (Exception e)
			{
				return 0;
			}
			return len;
		}

		public void start() { running = true; }
		public void stop() { running = false; }
		public void close()
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
			in = null;
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException { open(format); }
		public void open() throws LineUnavailableException { open(LINE.getFormats()[0]); }
		public boolean isOpen() { return in != null; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return AudioSystem.NOT_SPECIFIED; }
		/**
		 * Always 0 in this stub, whereas a real capture line reports how many bytes can be read
		 * without blocking.
		 */
		public int available() { return 0; }
		public void drain() { }
		public void flush() { }
		/**
		 * Positions stay 0 in this stub, whereas a real line counts the frames captured since it
		 * was opened.
		 */
		public int getFramePosition() { return 0; }
		public long getLongFramePosition() { return 0; }
		public long getMicrosecondPosition() { return 0; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return LINE; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
