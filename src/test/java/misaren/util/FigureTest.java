/*
 * Saves a 20×10 image through Image.saveImage, which adds ".png" to the given name, then reads it
 * back and checks that a Figure around it prefers a size two pixels larger each way, 22×12.
 */
package misaren.util;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FigureTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void showsAPlotSavedAsPng() throws Exception {
		String name = new File(dir.getRoot(), "plot").getPath();
		Image.saveImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), name);

		Figure figure = new Figure(ImageIO.read(new File(name + ".png")));
		assertEquals(new Dimension(22, 12), figure.getPreferredSize());
	}
}
