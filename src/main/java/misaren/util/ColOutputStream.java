package misaren.util;

import java.awt.Color;
import java.io.OutputStream;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Output stream that appends what is written to a text pane in one colour. Several streams may
 * share a pane; their text then interleaves in the order it was written.
 */
public class ColOutputStream extends OutputStream {
	
	private final JTextPane pane;
	private final SimpleAttributeSet colour = new SimpleAttributeSet();
	
	public ColOutputStream(JTextPane pane, Color colour) {
		this.pane = pane;
		// One attribute set is built here and shared by every insert.
		StyleConstants.setForeground(this.colour, colour);
	}

	@Override
	public void write(int b) {
		write(new byte[] {(byte) b}, 0, 1);
	}
	
	@Override
	public void write(byte[] b, int off, int len) {
		StyledDocument doc = pane.getStyledDocument();
		try {
			// Text always goes at the document end, which keeps several streams in write order;
			// bytes decode with the platform default charset.
			doc.insertString(doc.getLength(), new String(b, off, len), colour);
		} catch (BadLocationException ex) {
			// write declares no IOException, so a failed insert is only reported on System.err.
			System.err.println(ex.getMessage());
		}
	}
}
