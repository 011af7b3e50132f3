/*
 * Exports value matrices and images as PNG files, adding a .png suffix to the given name; write
 * failures are printed to standard error rather than thrown.
 */
package misaren.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Image {
	/**
	 * Renders through a Figure with the jet colormap, which normalizes the values first.
	 */
	public static void saveMatrix(float[][] values, String filename) {
		Figure myFigure = new Figure(values);
        BufferedImage myImage = myFigure.getImage();
        saveImage(myImage, filename);
	}
	
    public static void saveImage(BufferedImage image, String filename) {
		try {
			ImageIO.write(image, "png", new File(filename + ".png"));
		} catch (IOException ex) {
			System.err.println("An error occured while trying to export figure: " + ex.getMessage());
		}
    }
	
	public static void saveMatrixPlusWP(float[][] values, int[] WP, String filename) {
		int w = values.length;
		int h = values[0].length;
		float max = Tool.max(values);
		float min = Tool.min(values);

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		// produce image from values
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				// Maps values linearly onto 0..255, so 1 in a 0..2 range gives round(127.5) = 128;
				// WP needs an entry for every first-index position.
				int point = Math.round((values[i][j] - min) / (max - min) * 255f);
				int rgb;
				
				// Each column i marks row WP[i]; that pixel keeps green and blue at the grey level
				// and sets red to zero.
				if (WP[i] == j) {
					// warping path in cyan
					rgb = (point << 8) | point;
				} else {
					// greyscale
					rgb = (point << 16) | (point << 8) | point;
				}
				
				img.setRGB(i, j, rgb);
			}
		}

		try {
			ImageIO.write(img, "png", new File(filename + ".png"));
		} catch (IOException ex) {
			System.err.println("An error occured while trying to export figure: " + ex.getMessage());
		}
	}

	public static void plot(float[] data) {
		plot(Tool.float2double(data));
	}
	
	public static void plot(int[] data) {
		plot(Tool.int2double(data));
	}
	
	public static void plot(double[] data) {
		// plotting is not implemented
	}
}
