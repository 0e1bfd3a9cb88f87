/**
 * Computes a radix-2 fast Fourier transform in place on parallel real and imaginary arrays. It
 * turns each bin into an amplitude scaled by 1/n, and the second transform form also gives a phase
 * in degrees. Both transform methods copy the input into a real array, run complex on it, then
 * post-process every bin.
 */
public class FFT {

	// number of points = data.length
	public static void transform(float[] data, float[] fft) {
		int n = data.length;
		System.arraycopy(data, 0, fft, 0, n);
		float[] im = new float[n];
		complex(1, n, fft, im);
		for (int i = 0; i < n; i++) {
			fft[i] = (float) Math.sqrt(fft[i] * fft[i] + im[i] * im[i]) / n;
		}
	}

	// number of points = re.length
	// amplitude = sqrt(re[i]*re[i]+im[i]*im[i])/n
	// phase = arctan(im[i]/re[i]) in degrees
	public static void transform(float[] data, float[] re, float[] im, float[] amplitude, float[] phase) {
		int n = data.length;
		System.arraycopy(data, 0, re, 0, n);
		// im is read as the imaginary input, so it holds zeros for a real signal.
		complex(1, n, re, im);
		for (int i = 0; i < n; i++) {
			amplitude[i] = (float) Math.sqrt(re[i] * re[i] + im[i] * im[i]) / n;
			if (re[i] != 0 && im[i] != 0) {
				phase[i] = (float) (Math.atan(im[i] / re[i]) * 180 / Math.PI);
			} else {
				phase[i] = 0;
			}
			// atan only spans -90 to 90 degrees, so bins with negative re are shifted by 180
			// degrees into the left half-plane.
			if (re[i] < 0) {
				if (im[i] < 0) {
					phase[i] -= 180;
				} else {
					phase[i] += 180;
				}
			}
		}
	}

	public static void complex(int sign, int n, float[] re, float[] im) {
		// bit-reversal reordering
		for (int i = 0, j = 0; i < n; i++) {
			if (j >= i) {
				float tr = re[j], ti = im[j];
				re[j] = re[i]; im[j] = im[i];
				re[i] = tr; im[i] = ti;
			}
			// Steps j as a bit-reversed counter when n is a power of two; n=8 gives j =
			// 0,4,2,6,1,5,3,7.
			for (int k = n / 2; k >= 1; k /= 2) {
				if (j >= k) j -= k;
				else        { j += k; break; }
			}
		}

		int mmax = 1;
		int istep = 2 * mmax;
		// Each stage doubles the span mmax, so n=8 runs three stages with mmax 1, 2, 4.
		while (mmax < n) {
			float wrpi = sign * (float) Math.PI / mmax;
			for (int m = 0; m < mmax; m++) {
				float wpi = wrpi * m;
				float wr = (float) Math.cos(wpi);
				float wi = (float) Math.sin(wpi);
				for (int i = m; i < n; i += istep) {
					int j = i + mmax;
					float tr = wr * re[j] - wi * im[j];
					float ti = wr * im[j] + wi * re[j];
					re[j] = re[i] - tr; im[j] = im[i] - ti;
					re[i] += tr;        im[i] += ti;
				}
			}
			mmax = istep;
			istep = 2 * mmax;
		}
	}

}
