/*
 * Checks FFT against dft, a direct transform in double precision summed term by term over the 16
 * samples of DATA. The first two tests run the real signal forward (sign 1, zero imaginary input),
 * comparing amplitudes scaled by 1/N as well as raw parts and phase. The last test runs both signs
 * on complex input.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * FFT against a plain DFT, X[k] = sum of x[j] * exp(sign * 2 pi i jk / n).
 */
public class FFTTest
{
	static final float[] DATA = { 3, -1, 4, 1, -5, 9, 2, -6, 5, 3, -5, 8, 9, -7, 9, 3 };
	static final int N = DATA.length;

	/**
	 * Bin k accumulates (re[j] + i·im[j])·(cos a + i·sin a). The real parts go into x[0] and the
	 * imaginary parts into x[1].
	 */
	static double[][] dft(int sign, float[] re, float[] im)
	{
		double[][] x = new double[2][N];
		for (int k = 0; k < N; k++)
			for (int j = 0; j < N; j++)
			{
				double a = sign * 2 * Math.PI * j * k / N;
				x[0][k] += re[j] * Math.cos(a) - im[j] * Math.sin(a);
				x[1][k] += re[j] * Math.sin(a) + im[j] * Math.cos(a);
			}
		return x;
	}

	@Test
	public void amplitudeSpectrumIsMagnitudeOverN()
	{
		float[] fft = new float[N];
		FFT.transform(DATA, fft);
		double[][] x = dft(1, DATA, new float[N]);
		for (int k = 0; k < N; k++)
			assertEquals(Math.hypot(x[0][k], x[1][k]) / N, fft[k], 1e-4);
	}

	@Test
	public void complexSpectrumGivesPartsAmplitudeAndPhaseInDegrees()
	{
		float[] re = new float[N], im = new float[N], amplitude = new float[N], phase = new float[N];
		FFT.transform(DATA, re, im, amplitude, phase);
		double[][] x = dft(1, DATA, new float[N]);
		for (int k = 0; k < N; k++)
		{
			assertEquals(x[0][k], re[k], 1e-3);
			assertEquals(x[1][k], im[k], 1e-3);
			assertEquals(Math.hypot(x[0][k], x[1][k]) / N, amplitude[k], 1e-4);
			// every quadrant occurs; -180 and 180 are the same angle
			assertEquals(0, Math.IEEEremainder(phase[k] - Math.toDegrees(Math.atan2(x[1][k], x[0][k])), 360), 1e-2);
		}
	}

	@Test
	public void complexIsTheUnscaledTransformInTheDirectionOfSign()
	{
		for (int sign = -1; sign <= 1; sign += 2)
		{
			float[] re = DATA.clone(), im = new float[N];
			// Using the reversed samples as the imaginary part makes the input truly complex, so
			// the check covers both inputs and not only the real-signal case.
			for (int j = 0; j < N; j++)
				im[j] = DATA[N - 1 - j];
			double[][] x = dft(sign, re, im);
			FFT.complex(sign, N, re, im);
			for (int k = 0; k < N; k++)
			{
				assertEquals(x[0][k], re[k], 1e-3);
				assertEquals(x[1][k], im[k], 1e-3);
			}
		}
	}
}
