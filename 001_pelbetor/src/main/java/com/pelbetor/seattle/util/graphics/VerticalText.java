package com.pelbetor.seattle.util.graphics;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates an image with text running vertically on it.
 *
 */
public class VerticalText
{
	//
	//	Private fields
	//
	private String			mText;				// The text string to draw.
	private Color			mBackgroundColor = Color.white;
	private Color			mTextColor = Color.black;
	private int 			mPadding = 5;
	private Font			mFont;
	private int				mWidth;
	private int				mHeight;

	private static Font 	sDefaultFont = new Font("Serif", Font.BOLD, 14);
	private static Debug	debug = Debug.getInstance();

	//
	//	Public methods
	//
	public VerticalText(final String text)
	{
		// HTML tags are stripped only here; setText stores its argument as given.
		mText = StringUtil.removeHTMLTags(text);
		setFont(sDefaultFont);
	}

	/**
	 * Returns the image as a BufferedImage object.
	 *
	 * @return BufferedImage
	 */
	public BufferedImage getBufferedImage()
	{
		// This 1x1 scratch image only supplies a Graphics2D whose font render context can measure
		// the text before the real image size is known.
		BufferedImage 	tempImg = new BufferedImage (1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D 		g = (Graphics2D)tempImg.getGraphics();
		FontRenderContext	frc = g.getFontRenderContext();
		// TextLayout rejects an empty string, so the text must be non-empty when the image is
		// built.
		TextLayout 		tlayout = new TextLayout(mText, getFont(), frc);
		Rectangle2D 	r = tlayout.getBounds();

		// The text is turned a quarter turn, so the text's bound height becomes the image width
		// and its advance becomes the image height. For example, height 11.7, advance 80.4 and
		// padding 5 give a 21 x 90 image, because the casts truncate.
		mWidth = (int)r.getHeight() + 2 * mPadding;
		mHeight = (int)tlayout.getAdvance() + 2 * mPadding;
		BufferedImage image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
		// draw() sizes its background fill from mWidth and mHeight, so they must be set before
		// this call.
		draw((Graphics2D)image.getGraphics());
		return image;
	}

	/**
	 * Streams to the output stream the image as a JPEG image.
	 *
	 * @param out		The OutputStream to write to.
	 */
	public void getImageAsJpeg(final OutputStream out) throws IOException
	{
        JPEGImageEncoder jpegEncoder = JPEGCodec.createJPEGEncoder(out);
        jpegEncoder.encode(getBufferedImage());
	}

	/** Sets the text to draw on the image. */
	public void setText(final String text)
	{
		mText = text;
	}
	
	/** Sets the background color. */
	public void setBackgroundColor(final Color color)
	{
		mBackgroundColor = color;
	}
	public Color getBackgroundColor()
	{
		return mBackgroundColor;
	}
	
	/** Sets the text color. */
	public void setTextColor(final Color color)
	{
		mTextColor = color;
	}
	public Color getTextColor()
	{
		return mTextColor;
	}

	/**
	 * Sets the font.
	 *
	 * @see java.awt.Font
	 */
	public void setFont(final Font font)
	{
		mFont = font;
	}
	public Font getFont()
	{
		return mFont;
	}
	
	/** Sets the padding in pixels between the text and the edge of the image. */
	public void setPadding(final int padding)
	{
		mPadding = padding;
	}
	public int getPadding()
	{
		return mPadding;
	}
	
	//
	//	Private methods
	//
	private void draw(final Graphics2D g)
	{
		Paint 	paint = g.getPaint();
		Font 	oldfont = g.getFont();
		
		// Set the background color.
		g.setPaint(getBackgroundColor());
		g.fillRect(0, 0, mWidth, mHeight);
		
		// Set the font to use.
		g.setFont(getFont());
		
		// Set the text color.
		g.setColor(getTextColor());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Draw it bottom/up
		double x = mWidth - mPadding;
		double y = mHeight - mPadding;
		// The caller's transform is saved so that the translate and rotate do not leak into later
		// drawing on the same Graphics2D.
		AffineTransform transform = g.getTransform();
		// The origin moves to the bottom-right corner inside the padding. After the rotation the
		// baseline runs upward and the glyphs extend to the left of that corner.
		g.translate(x, y);
		// This rotates by a quarter turn counter-clockwise, so the text reads from bottom
		// to top.
		g.rotate(-Math.PI / 2);
		g.drawString(mText, 0, 0);
		g.setTransform(transform);

		// Repair the state of the Graphics2D object.
		g.setPaint(paint);
		g.setFont(oldfont);
	}
}
