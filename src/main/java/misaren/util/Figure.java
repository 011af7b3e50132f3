package misaren.util;

import misaren.util.foreign.Colormap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Figures for MATLAB-like code snippets
 * 
 * 
 * @see Colormap
 * @see Image
 * @see Tool
 */
public class Figure extends JComponent implements ComponentListener{
	
	/**
	 * img is at data resolution; scaledImg fills the component minus a one-pixel border on each
	 * side.
	 */
	private BufferedImage img, scaledImg;
	private Colormap colormap;
	/**
	 * A 1x1 default means there is always a matrix to read.
	 */
	private float[][] values = {{0}};
	private int[] path = null; 
	private double brighten = 0.0;
	private boolean flipColors = false;
	private boolean axisXY = false;
	
	@Override
	public void paint(Graphics g) {
		// scaledImg is created on the first paint if layout has not done it yet.
		if (scaledImg == null)
			resizeImage();
		
		g.setColor(Color.DARK_GRAY);
		// Two pixels larger than the image, so a one-pixel dark frame shows around it.
		g.fillRect(0, 0, scaledImg.getWidth()+2, scaledImg.getHeight()+2);
		g.drawImage(scaledImg, 1, 1, null);
		
		
		if (path != null && path.length > 0) {
			float scaleW = scaledImg.getWidth()*1.0f / img.getWidth();
			float scaleH = scaledImg.getHeight()*1.0f / img.getHeight();
			// About a seventh of one row's height, at least 1/200 of the image height, and never
			// under 2 px; a row 28 px high gives a dot of 4.
			int dotSize = Math.max(Math.round(scaleH / 7.0f), scaledImg.getHeight()/200);
			dotSize = Math.max(dotSize, 2);
			
			for (int i=0; i<path.length; i++) {
				// path[i] is the row shown in column i; the 0.55 offset moves the dot just past
				// the start of the row.
				int yPos = Math.round( (path[i] + 0.55f) * scaleH ) + 1;
				if (axisXY)
					yPos = scaledImg.getHeight() - yPos;
				
				g.setColor(new Color(0, 192, 255));
				g.drawOval(Math.round(i*scaleW), yPos, dotSize, dotSize);
			}
		}
	}
	
	/**
	 * Figure from BufferedImage
	 * 
	 * @param image BufferedImage to display
	 */
	public Figure(BufferedImage image) {
		// Only img is set here; values keep their default and no colormap is chosen.
		img = image;
		
		addComponentListener(this);
		repaint();
	}
	
	/**
	 * Figure from array of values
	 * 
	 * @param values Values to turn into an image
	 * @param colormap Name of colormap to use
	 */
	public Figure(float[][] values, String colormap) {
		// set colormap
		this.colormap = Colormap.getColormap(colormap); 
		
		// normalize input and compute image
		setValues(values);
		computeImage();
		addComponentListener(this);
	}
	
	/**
	 * Figure from array of values
	 * 
	 * @param values Values to turn into an image
	 */
	public Figure(float[][] values) {
		this(values, "jet");
	}
		
	/**
	 * Figure from array of values
	 * 
	 * @param values Values to turn into an image
	 * @param colormap Name of colormap to use
	 */
	public Figure(double[][] values, String colormap) {
		this(Tool.double2float(values), colormap);
	}
	
	/**
	 * Figure from array of values
	 * 
	 * @param values Values to turn into an image
	 */
	public Figure(double[][] values) {
		this(Tool.double2float(values), "jet");
	}
	
	/**
	 * Figure without values
	 */
	public Figure() {
		this(new float[][]{{0}});
	}
	
	@Override
	public Dimension getPreferredSize() {
		if (scaledImg == null){
			if (img == null)
				return new Dimension(100,100);
			
			// calculate size if images does not have the correct size yet
			resizeImage();
		}
		
		return new Dimension(scaledImg.getWidth()+2, scaledImg.getHeight()+2);
	}

	private void computeImage() {
		// A brighten value under 0.01 in magnitude counts as zero, and the gamma step is skipped.
		if (Math.abs(brighten) < 0.01) {
			img = imagesc(values, colormap, flipColors, axisXY);
			resizeImage();
			return;
		}
		
		int N = values.length;
		int M = values[0].length;
		float[][] tmpValues = new float[N][M];
		double beta, gamma;
		
		// histogram stretch the value matrix
		// beta = 0 -> keep histogram
		// beta > 0 -> gamma < 1
		// beta < 0 -> gamma > 1
		if (flipColors)
			beta = -brighten;
		else
			beta = brighten;
		
		// beta is clamped to [-1, 1]; beta 0.5 gives gamma 0.5, and beta -0.5 gives gamma 2.
		// Flipped colors negate beta, so the shown image still moves the requested way.
		if (beta > 0.0)
			gamma = 1.0 - Math.min(1.0, beta);
		else
			gamma = 1.0 / (1.0 + Math.max(-1.0, beta));
		
		for (int n=0; n<N; n++)
			for (int m=0; m<M; m++)
				tmpValues[n][m] = (float) Math.pow(values[n][m], gamma);
		
		img = imagesc(tmpValues, colormap, flipColors, axisXY);
		
		// calculate size of image
		resizeImage();
	}
	
	private void resizeImage() {
		int w = img.getWidth();
		int h = img.getHeight();
		int W = w;
		int H = h;
		
		// Before layout the component is 0x0, so the image keeps its data size.
		if (getWidth()*getHeight() > 0) {
			W = getWidth() - 2;
			H = getHeight()- 2;
		}
		
		// scale image
		scaledImg = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);    
        AffineTransform at = new AffineTransform();
        at.scale( W*1.0f / w, H*1.0f / h);
        // Nearest neighbour keeps each matrix cell a sharp block instead of blending cells.
        AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        scaledImg.createGraphics().drawImage(img, scaleOp, 0, 0);
        
        // Validation lets the layout pick up the new preferred size.
        validate();
		repaint();
	}
	
	/**
	 * Set to true in order to flip background and
	 * foreground. E.g. in waveforms.
	 */
	final public void flipColors(boolean flip) {
		flipColors = flip;
		computeImage();
	}
	
	/**
	 * Force (0,0) to be in the bottom-left corner
	 */
	final public void setAxisXY() {
		axisXY = true;
		computeImage();
	}
	
	/**
	 * Force (0,0) to be in the top-left corner
	 */
	final public void setAxisIJ() {
		axisXY = false;
		computeImage();
	}
	
	/**
	 * Brighten or darken image
	 * Uses histogram stretch. param controls the gamma
	 * @param beta &gt;0 for brighter, &lt;0 for darker
	 */
	final public void setBrighten(double beta) {
		brighten = beta;
		computeImage();
	}
	
	/**
	 * Normalize input values and calculate image
	 * 
	 * @param values Values to turn into an image
	 */
	final public void setValues(float[][] values) {
		this.values = Tool.normalizeMatrix(values);
		computeImage();
	}
	
	/**
	 * The path is drawn over the image in paint, not baked into img.
	 */
	final public void setPath(int[] path) {
		this.path = path;
		computeImage();
	}
	
	final public void deletePath() {
		setPath(null);
	}

	public float[][] getValues() {
		return values;
	}
	
	public int[] getPath() {
		return path;
	}
	
	public BufferedImage getImage() {
		return img;
	}
	
	/**
	 * Create an image object from values (imagesc is MATLAB speech)
	 * 
	 * @param values - Values to turn into a colormapped image
	 * @return image
	 */
	static public BufferedImage imagesc(float[][] values, Colormap colormap, boolean flipColors, boolean axisXY) {
		// fix image dimensions
		int W = values.length;
		// The first index is x and the second is y, so values[w] becomes image column w.
		int H = values[0].length;
		float max = Tool.max(values);
		float min = Tool.min(values);

		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);

		// produce image from values
		for (int w = 0; w < W; w++) {
			for (int h = 0; h < H; h++) {
				double point = (values[w][h] - min) / (max - min);
				if (flipColors)
					point = 1.0 - point;
				Color color = colormap.get(point);
				img.setRGB(w, h, color.getRGB());
			}
		}
		
		// flip along axis for (0,0) in bottom left
		if (axisXY) {
			// Mirroring y and shifting by the height puts row 0 at the bottom.
			AffineTransform tx = AffineTransform.getScaleInstance(1.0, -1.0);
			tx.translate(0, -img.getHeight());
			AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			img = op.filter(img, null);
		}
		
		return img;
	}
	
	static public void windowFigure(float[][] values, String colormap, String title) {
		windowFigure(new Figure(values, colormap), title);
	}
	
	static public void windowFigure(Figure figure, String title) {
		JFrame test = new JFrame("Figure: " + title);
		test.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
	    c.anchor = GridBagConstraints.CENTER;
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = 1.0;
	    c.weighty = 1.0;
		test.add(figure, c);
		
		test.pack();
		test.setVisible(true);
		// DISPOSE_ON_CLOSE closes only this window and leaves the JVM running.
		test.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	public static void main(String[] argv) {
		try {
			BufferedImage testImage = ImageIO.read(new File("plot.png"));
			windowFigure(new Figure(testImage), "test");
		
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// update image size
		// component has new size now
		resizeImage();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}
}
