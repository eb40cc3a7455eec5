// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, gone from the JDK.
// It writes the image as a JPEG through javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder
{
    void encode(BufferedImage image) throws IOException;
}
