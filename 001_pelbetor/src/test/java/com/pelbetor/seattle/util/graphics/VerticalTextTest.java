/*
 * Renders HTML label text as a vertical JPEG and checks the decoded result. The image must be more
 * than twice as tall as wide, contain enough dark pixels to be text, and have a light top-left
 * corner as background.
 */
package com.pelbetor.seattle.util.graphics;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class VerticalTextTest
{
    /** The JPEG reads back as a tall image with dark text on a light background. */
    @Test
    public void writesJpeg() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new VerticalText("<b>Vertical label</b>").getImageAsJpeg(out);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(image.getHeight() > 2 * image.getWidth());
        int dark = 0;
        // Masking with 0xff keeps the blue channel, which here stands in for brightness. A value
        // under 100 counts as a text pixel.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xff) < 100) dark++;
        assertTrue(dark > 20);
        assertTrue((image.getRGB(0, 0) & 0xff) > 200);
    }
}
