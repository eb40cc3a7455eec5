// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, gone from the JDK.
// Its encoder hands on to javax.imageio's JPEG writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class JPEGCodec
{
    public static JPEGImageEncoder createJPEGEncoder(final OutputStream out)
    {
        return new JPEGImageEncoder()
        {
            public void encode(BufferedImage image) throws IOException
            {
                if (!ImageIO.write(image, "jpeg", out))
                {
                    throw new IOException("No JPEG writer for the image");
                }
            }
        };
    }
}
