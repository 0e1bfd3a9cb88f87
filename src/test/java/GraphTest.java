import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Graph on a container that draws into plain images; the plot area is 100 pixels high above the
 * 36 kept for labels.
 */
public class GraphTest
{
	static Graph graph(int width)
	{
		Graph g = new Graph(new Container()
		{
			public Image createImage(int w, int h)
			{
				return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			}
		});
		g.setSize(width, 136);
		g.setXAxis(0, 0, false, false, false, false, "");
		g.setYAxis(0, 100, false, false, false, false, "");
		return g;
	}

	static float[] flat(float v)
	{
		float[] d = new float[300];
		java.util.Arrays.fill(d, v);
		return d;
	}

	static int rgb(Graph g, int x, int y)
	{
		return ((BufferedImage) g.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void xRangeAutomaticOrSetAndInterpolatedReadout()
	{
		Graph g = graph(100);
		g.setData(new float[] { 0, 10, 20, 30, 40 }, 0, 0.5f);
		g.getImage();
		assertEquals(1.5f, g.getXValue(3), 1e-6); // one sample per pixel
		assertEquals(30, g.getValue(3), 1e-4);
		g.setXMinMax(0, 25);
		g.getImage();
		assertEquals(25, g.getXValue(100), 1e-4);
		assertEquals(15, g.getValue(3), 1e-4); // halfway between 10 and 20
		assertEquals(85, g.getCoordinate(3));
		assertEquals(0, g.getValue(20), 0); // past the data
	}

	@Test
	public void gridAndLabelsFallOnRoundValues()
	{
		Graph g = graph(200);
		g.setXAxis(0, 100, true, true, false, true, "ms");
		g.setData(flat(50), 0, 1);
		assertEquals(0xFFFFFF, rgb(g, 100, 10)); // major line at 50 ms
		assertEquals(Color.darkGray.getRGB() & 0xFFFFFF, rgb(g, 20, 10)); // minor line at 10 ms
		boolean label = false;
		for (int x = 100; x < 130; x++)
			label |= rgb(g, x, 110) == 0xFFFFFF;
		assertTrue(label);
	}

	@Test(timeout = 10000)
	public void logYScaleSpansWholeDecades()
	{
		Graph g = graph(100);
		g.setYAxis(0, 0, true, true, true, false, "");
		float[] d = new float[101];
		for (int i = 0; i < d.length; i++)
			d[i] = 5 * i + 5; // 5 at x=0 up to 500 at x=99
		g.setData(d, 0, 1);
		g.getImage();
		assertEquals(1000, g.yscale, 1e-2); // from 1 to 1000
		assertEquals(67, g.getCoordinate(1)); // 10 lies two thirds down
		g.setData(new float[101], 0, 1); // silence gives no decade to start from, yet drawing ends
		g.getImage();
	}

	@Test
	public void overlayIsDrawnUntilHidden()
	{
		Graph g = graph(100);
		g.setData(flat(30), 0, 1);
		g.saveOverlay();
		g.setData(flat(70), 0, 1);
		assertEquals(0x9696FF, rgb(g, 50, 70));
		assertEquals(0xFF0000, rgb(g, 50, 30));
		g.hideOverlay();
		assertEquals(0, rgb(g, 50, 70));
	}

	@Test
	public void colorsAreThoseSet()
	{
		Graph g = graph(100);
		g.setData(flat(70), 0, 1);
		g.setColors(Color.white, Color.blue, Color.green, Color.gray, Color.gray, Color.gray);
		assertEquals(0xFFFFFF, rgb(g, 50, 50));
		assertEquals(0x0000FF, rgb(g, 50, 30));
	}
}
