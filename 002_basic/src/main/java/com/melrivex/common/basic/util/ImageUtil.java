package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Utility for images
 */
public class ImageUtil {

    private static final Set<String> extensions = new HashSet<String>();

    static {
        extensions.add("gif");
        extensions.add("png");
        extensions.add("jpg");
        extensions.add("jpeg");
        extensions.add("bmp");
    }

    public static boolean isImageFileExtension(String extension) {
        return (extension != null && extensions.contains(extension.toLowerCase()));
    }

    /**
     * Transforms image to byte array
     *
     * @param image  the image to be transformed
     * @param format image format
     * @return transformed byte array
     */
    public static byte[] toBytes(RenderedImage image, String format) {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, format, out)) {
                throw new PlainSystemException("no image writer for " + format);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(out);
        }
    }

    /**
     * Zoom out image to fit the given size, keeping its aspect ratio
     * 
     * @param originImage the image to be zoomed
     * @param maxWidth maximum width of scaled image, ignored when not positive
     * @param maxHeight maximum height of scaled image, ignored when not positive
     * @return the zoomed image as jpg bytes
     */
    public static byte[] zoomOutByRatio(BufferedImage originImage, int maxWidth, int maxHeight) {
        int originW = originImage.getWidth();
        int originH = originImage.getHeight();
        if (originW <= 0 || originH <= 0) {
            throw new PlainSystemException("invalid source image");
        }
        // At least one limit must be positive; a non-positive one leaves that side unlimited.
        if (maxWidth <= 0 && maxHeight <= 0) {
            throw new PlainSystemException("invalid zoom size");
        }
        double ratio;
        if (maxWidth <= 0) {
            ratio = (double)maxHeight / originH;
        } else if (maxHeight <= 0) {
            ratio = (double)maxWidth / originW;
        } else {
            ratio = Math.min((double)maxWidth / originW, (double)maxHeight / originH);
        }

        BufferedImage zoomedImage = originImage;
        // Images are only shrunk; a ratio of 1 or more keeps the original size.
        ratio = Math.min(ratio, 1);
        // An image with alpha is redrawn at its size too, because jpg takes no alpha.
        if (ratio < 1 || originImage.getColorModel().hasAlpha()) {
            // Rounding may give 0 for very thin images, so each side is at least 1 pixel.
            int zoomW = Math.max(1, (int)Math.round(ratio * originW));
            int zoomH = Math.max(1, (int)Math.round(ratio * originH));
            Image image = originImage.getScaledInstance(zoomW, zoomH, Image.SCALE_SMOOTH);
            // An RGB image without alpha is used because the result is written as jpg.
            zoomedImage = new BufferedImage(zoomW, zoomH, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = zoomedImage.getGraphics();
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();
        }
        return toBytes(zoomedImage, "jpg");
    }

    public static void main(String[] args) throws Exception {
        String path = "L:/workspace/QS-201-quicksilver/WebRoot/quicksilver/image/other/Scenario1.jpg";

        BufferedImage image = ImageIO.read(new File(path));
        byte[] bytes = ImageUtil.zoomOutByRatio(image, 200, 200);
        FileUtil.writeBinaryFile("L:/test/a.jpg", bytes);
    }

}
